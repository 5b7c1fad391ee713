/*
 * Turns a material's colors into a lookup table of shaded colors. When a texture map is present,
 * init picks up to 256 colors from it with setPal, rewrites every texel as its nearest palette
 * index with getPal, then fills tab with one row per light level. Without a map, tab has one color
 * per light level. pal and the random seed are static, so each init overwrites the palette left by
 * any other material. app must be set before any Material is built, because the constructor reads
 * app.g.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

class Material {
  static ADGview app;
  static Render g;

  String name;
  String path;
  String text;

  int map[];
  int tab[];

  boolean alpha=false;
  boolean big=false;
  int transp=0;

  int bitRGB=8;
  int U;
  int V;
  int Um;
  int Vm;
  Dimension d=new Dimension(0,0);

  Color ambient   =new Color(0x101010);
  Color diffuse   =new Color(0x808080);
  Color specular  =new Color(0xffffff);

  int self=0;
  int reflect=0;
  Model3D model;

  int rgb[]=null;

  static int randomseed=1234;
 
  /**
   * Linear congruential step on the shared static seed; the int product wraps on overflow, and the
   * shift and mask keep the result non-negative, so the modulo in setPal always gives a valid
   * index.
   */
  int mtlrand() {
    randomseed=(randomseed*1103515245+12345);
    return (randomseed>>14)&0x7fffffff;
  }

  static int pal[]=null;
  static final int epal=8;

  /**
   * Makes at most len/4 random draws and keeps a color only if its summed channel difference from
   * every kept color is at least epal. Slots never filled stay 0, and an fpal shorter than 4
   * leaves the whole palette black.
   */
  void setPal(int fpal[],int palsize) {
    pal=new int[palsize];
    int len=fpal.length;
    int col=0;
    int rand=0;
    while(col<palsize && rand<len/4) {
      rand++;
      int c=fpal[mtlrand()%len];
      c&=0xffffff;
      int r=(c>>16)&0xff;
      int gg=(c>>8)&0xff;
      int b=c&0xff;
      boolean found=true;
      int erc=epal;
      for(int i=0;i<col;i++) {
      	erc=Math.abs(((pal[i]>>16)&0xff)-r)
           +Math.abs(((pal[i]>>8)&0xff)-gg)
           +Math.abs(((pal[i])&0xff)-b);
	if(erc<epal){
	  found=false;
	  break;
	}
      }
      if(found) {
        pal[col++]=c;
      }
    }
  }

  /**
   * Nearest entry by summed absolute channel difference, returning early once that difference is
   * under epal. Example: 0x102030 against entry 0x102838 scores 0+8+8=16, so scanning goes on;
   * ties keep the earlier index.
   */
  int getPal(int col){
    int er=16777215,erc;
    int c=col;
    int r=(c>>16)&0xff;
    int gg=(c>>8)&0xff;
    int b=c&0xff;
    col=0;
    for(int i=0;i<pal.length;i++) {
      erc=Math.abs(((pal[i]>>16)&0xff)-r)
 	+Math.abs(((pal[i]>>8)&0xff)-gg)
 	+Math.abs(((pal[i])&0xff)-b);
      if(erc>=er)continue;
      er=erc;
      col=i;
      if(er<epal)return col;
    }
    return col;
  }

  Material(String name,Model3D model) {
    this.name=name;
    this.model=model;
    g=app.g;
  }

  void init() {
    bitRGB=8;

    if (map!=null){
      // big is false only for a 256x256 map; Vm is the height mask shifted left by U.
      big=d.width!=256 || d.height!=256;
      U=Render.getBit(d.width);
      V=Render.getBit(d.height);
      Um=Render.nbit[U];
      Vm=Render.nbit[V]<<U;
    }

    int colRGB=1<<bitRGB;
    int level=256;
    int nMAT=colRGB*level;
    int maxint=255*255;
    pal=null;

    boolean okMAP=map!=null;

    // The first init saves the untouched texels in rgb; later calls copy them back before the text
    // is stamped again, so labels never pile up on already quantized indices.
    if(okMAP && name.equals("CUPPIC")){
      if(rgb!=null)
        System.arraycopy(rgb,0,map,0,rgb.length);
      else{
 	rgb=new int[map.length];
        System.arraycopy(map,0,rgb,0,map.length);
      }
      if(app.mtlText!=null){
        text=app.mtlText;
        setText(text);
      }
    }

    if(okMAP && alpha) {
      // near-black pixels become transparent
      for(int i=0;i<map.length;i++) {
        if((map[i]&0xf0f0f0)==0) map[i]=0;
      }
    }

    // Both returns leave map as raw RGB and build neither palette nor tab.
    if((Render.mode & Render.SELF)>0)return;
    if(okMAP && self>0) return;

    if(okMAP){
      setPal(map,colRGB);
      // replace each pixel by its palette index
      for(int i=0;i<map.length;i++) map[i]=getPal(map[i]);
    }

    if(okMAP){
      tab=new int[nMAT];
    }else{	// only light/shadow
      tab=new int[level];
    }

    // light color
    Color srcambient   =model.ambient;
    Color srcdiffuse   =model.diffuse;
    Color srcspecular  =model.specular;

    Color dstdiffuse  =diffuse;
    Color dstspecular =specular;
    Color dstambient= new Color(
        ambient.getRed()  *srcambient.getRed()  /255,
        ambient.getGreen()*srcambient.getGreen()/255,
        ambient.getBlue() *srcambient.getBlue() /255
    );

    // Rows are light levels k from 0 to 255, each colMAT wide, so entry i at level k sits at
    // i+k*colMAT: 256*256 entries with a map, 256 without.
    int colMAT=1;
    if(okMAP)colMAT=1<<bitRGB;

    if(!okMAP && self>0) {
      int c=dstdiffuse.getRGB()&0xfffffe;
      for(int i=0;i<256;i++)tab[i]=c;
      return;
    }

    for(int k=0;k<level;k++) {
      float kk=.1f+.88f*(k/256f);
      float kk1=1-kk;

      float spec=((kk*kk)*(kk*kk) + (kk1*kk1)*(kk1*kk1))*(.6f+.4f*(float)Math.sin(28.26*kk));

      // The maxint scaling cancels in the final division, so each channel simply gains spec times
      // the specular channel.
      int rs=(int)(maxint*(spec*dstspecular.getRed()));
      int gs=(int)(maxint*(spec*dstspecular.getGreen()));
      int bs=(int)(maxint*(spec*dstspecular.getBlue()));

      // At k=255 the diffuse weight is 65025 and ambient only counts once, so a red of 200 gives
      // about 200*65041/65025, still 200 before specular; at k=0 only ambient*256 remains.
      int kd=k*255;
      int ka=256-k;

      int rd=kd+dstambient.getRed()*ka;
      int gd=kd+dstambient.getGreen()*ka;
      int bd=kd+dstambient.getBlue()*ka;

      // The blue low bit is always cleared; MAGN mode also clears the two lowest red and green
      // bits.
      int mask=(Render.mode & Render.MAGN)>0?0xfcfcfe:0xfffffe;

      for(int i=0;i<colMAT;i++) {
	int r=255,gr=255,b=255;
        if(pal!=null) {
	  int c=pal[i];
          r=(c>>16)&0xff;
          gr=(c>>8)&0xff;
          b=(c>>0)&0xff;
        }else{
    	  r=dstdiffuse.getRed();
    	  gr=dstdiffuse.getGreen();
    	  b=dstdiffuse.getBlue();
	}
        int rr=(r*rd+rs)/maxint;
        if(rr>255)rr=255;
        int grr=(gr*gd+gs)/maxint;
        if(grr>255)grr=255;
        int br=(b*bd+bs)/maxint;
        if(br>255)br=255;
        int col=(rr<<16)|(grr<<8)|br;
	col&=mask;
        tab[i+k*colMAT]=col;
      }
    }
  }

  boolean setText(String text){
    int bord=2;
    Graphics ag=app.getGraphics();
    Font font=ag.getFont();
    ag.dispose();
    font=new Font("Helvetica",Font.BOLD,60);
    Image tmp=app.createImage(1,1);
    Graphics g=tmp.getGraphics();
    g.setFont(font);
    FontMetrics metrics=g.getFontMetrics();
    // Text is measured on a 1x1 scratch image, then the box is clipped to the map size, so the
    // stamp loop stays inside the map.
    int w=metrics.stringWidth(text)+2*bord;
    int h=metrics.getHeight()+2*bord;
    int x=bord;
    int y=metrics.getAscent()-bord+1;
    if(w>d.width)w=d.width;
    if(h>d.height)h=d.height;
    g.dispose();
    Image image=app.createImage(w,h);
    g=image.getGraphics();
    g.setFont(font);
    g.setColor(Color.black);
    g.fillRect(0,0,w,h);
    g.setColor(Color.white);
    g.drawString(text, x, y);
    g.dispose();

    ADGload gload=new ADGload(image);
    Dimension size=gload.getSize();
    if(size==null)gload=null;
    else{
      gload.load();
    }

    int tmap[]=null;
    if(gload!=null){
      tmap=gload.mem;
    }

    if(tmap==null) {
      System.err.println("Can't create text :  "+text+" material "+name);
     return false;
    }

    int shadow=0x080808;
    int color=0xff8000;
    boolean below=false;
    // Each pixel becomes its brightest channel, and anything under 128 becomes 0, leaving a hard
    // on/off mask.
    for(int i=0;i<tmap.length;i++){
      int c=tmap[i];
      c&=0xffffff;
      tmap[i]=c;
      if(c==0);
      else{
	int ic=c&0xff;
	ic=Math.max(ic,(c>>8)&0xff);
	ic=Math.max(ic,(c>>16)&0xff);
	if(ic<128)ic=0;
	tmap[i]=ic;
      }
    }

    // display in the map
    int xx=(d.width-w)/2;
    // Horizontally centered, placed four fifths down the spare height: a 200x60 box on a 256x256
    // map starts at column 28, row 156.
    int yy=(d.height-h)*4/5;
    int index=yy*d.width+xx;

    for(int i=h-1;i>=0;i--){
      for(int j=w-1;j>=0;j--){
	int ii=i*w+j;
	int jj=i*d.width+j+index;
	int c=tmap[ii];
	if(c==0)continue;
        // An empty pixel to the right of a lit one gets the dark shadow color; below is false, so
        // no downward shadow is drawn.
        if(j<w-1 && tmap[ii+1]==0)map[jj+1]=shadow;
        if(below){
          if(tmap[ii+w]==0)map[jj+d.width]=shadow;
          if(tmap[ii+w+1]==0)map[jj+d.width+1]=shadow;
        }
	map[jj]=color;
      }
    }
    return true;
  }

}
