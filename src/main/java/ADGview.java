import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ADGview extends Applet implements Runnable, ImageProducer {

	private String className = "ADGview";
	private static int defX = 400, defY = 300;	
	private static boolean infoBack = true;	
	public  String masterName;
	public  String slaveName;
	public  String mtlText;

	private ImageConsumer consumer;

	public Render g = null;

	private Thread thread = null;
	public Dimension d ;

	private FilterFloat	averTime = null;
	private long time = 0;	
	
	// ImageProducer variables
	private final int mr = 0x00ff0000;
	private final int mg = 0x0000ff00;
	private final int mb = 0x000000ff;
	private final int ma = 0x00000000;

	public DirectColorModel colorModel = new DirectColorModel(32, mr, mg, mb, ma);

	private int     pitch = 0;
	private int[] 	scr = null;
	private int[] 	gnd = null;
	private String	sRendMode = null;
	private int 	iRendMode = Render.mode;
	public String dataPath = "";

	public  Rectangle unionRect		 = new Rectangle();
	private Rectangle appRect		 = new Rectangle();
	private Rectangle infoRect		 = new Rectangle();

	private static Graphics screen;
	private static Image		imageScreen;
	
	private Point mouse = new Point(0, 0);	
	
	public boolean mouseOut = false;
	public boolean pickEnable = false;	
	public boolean pickChange = false;
	public ADGlink	pickLink	= null; 
	public ADGport	pickPort	= null; 
	public Node		pickNode	= null; 

	private int 	mx=0,my=0;

	private float posx=0, posy=0, posf=0, px0=0, py0=0, vx=0, vy=0, vf=0, kx=.2f, ky=.5f;
	private int   stop=0,wait=180;
	private float velz = 0;
	private boolean drag;
	public  boolean pressed;
	private boolean FovMode=false;

	public float	Sens   = 1.0f, CSens  = 0.1f;
	private float	XSens  = 1.f  ,YSens  = 1.f  ,FSens  = .1f;
	private float	XVelMin= 0    ,XVelMax = 3.f , YVelMin= 0   ,YVelMax = 3.f;

	private int		border = 0, progWidth=0;

	private Timer timer;					// time trigger
	private long  period; 					// timer period
	private boolean	redraw	= true;
	private boolean standAlone = false;

	private boolean wasGround = false;
	private boolean dragmode = true;
						
	private boolean reload = false;
	public boolean loaded = false;
	public  boolean wasOut = false;	

	public boolean panel=false;
	public float rotz=0;

	public String regId		= null;	
	public String regOwner  = null;
	public String regProduct= null;
	public boolean regApp = true;
	public boolean regDat = true;
	private boolean registered = true;

	public int cash = 3;
	public int debug 	   = 0;
	public float  rate    = 0;

	public float  progress  = 0;
	public float  pMin = 0, pMax = 1;
	
	public Range r360 = new Range(0,360);
	public Range r180 = new Range(0,180);
	public Range r001 = new Range(0,1);
	public Range rFOV = new Range(1,179);
							  
	boolean isBackColor = true;
	Color BackColor  = new Color(0xffffff),
		  InfoColor  = new Color(0xd0d0d0),
		  TitleColor = new Color(0xe6e6e6),
		  TitleShadow= new Color(0xa0a0a0),
		  LinkColor  = new Color(0xff2000),
		  LinkShadow = new Color(0x646464);

	String status = "";

	Cursor cursor;
	Cursor cursorZoom = new Cursor(Cursor.S_RESIZE_CURSOR),
		   cursorMove = new Cursor(Cursor.MOVE_CURSOR),
		   cursorHand = new Cursor(Cursor.HAND_CURSOR),
		   cursorWait = new Cursor(Cursor.WAIT_CURSOR),
		  cursorMain  = new Cursor(Cursor.DEFAULT_CURSOR),
		  cursorWell  = new Cursor(Cursor.DEFAULT_CURSOR);

	private AudioClip sndClick, sndSelect;

	String gndName, gndString, infoString, ref;

	String deftarget = "ADGview_link";

	public  ADGport port;
	public	Hashtable links;
	public  ADGlink link = new ADGlink();
	private Point linkPos = new Point(0,0);

	Choice choice;

	private String licenze = "Non-Commercial License ", www = "www.sample-studio.example",
				   linkHome = "http://www.sample-studio.example",
				   linkLec  = "http://www.sample-studio.example/licenses/non-commercial.html";	

	int[]  strBuf=null;
	String strStr="";
	Rectangle strRect=null;

	float tarX, tarY, tarF;
	int	  tarCntX, tarMaxX = 200;
	int	  tarCntY, tarMaxY = 100;
	int	  tarCntF, tarMaxF = 50;

	/**
	 * Silent with debug 0. Above 1 it also paints over the screen.
	 */
	public void trace(String s)
	{
		if (debug==0)
			return;

		System.out.println(s);

		if (standAlone) return;

		showStatus(s);

		if (debug>1) {
			screen.setColor(Color.gray);
			screen.fillRect(0,0,d.width,d.height);
			screen.setColor(Color.white);
			screen.drawString(s,10,20);
		}
	}

	boolean checkIcon(int x, int y, boolean press) {

		String	s = null;
		pickPort = ADGport.checkIcon(x,y,press);

		if (pickLink != null) {
			ADGport p = ADGport.get(pickLink);
			if (p != null)
				s= p.info; else s=pickLink.url;
		} else if (pickPort != null && pickPort.visible) {
			if (pickPort.model == null) {
				pickLink = pickPort.getVisibleLink();
				ADGport p = ADGport.get(pickLink);
				if (p != null)		s=p.info; else
				if (pickLink!= null) s=pickLink.url;
			} else s = pickNode != null? pickNode.name : port.info;
		}

		if (s == null)
			pickLink=null;	

		setCursor(s != null? cursorHand : cursorMain);

		showStatus(s!=null? s : "");
		return (s==null)? false : true;
	}

	public boolean mouseEnter(Event evt, int mx, int my) {
		this.mouseOut = false;
		this.mx = (int)(mx - vx/2);
		this.my = (int)(my - vy/2);
		return true;
	}

	synchronized void renderFrame() {

		// The shadow pass renders only the current port, then clears g.shad and Render.m0 before
		// all ports render.
		if ((Render.mode & Render.SHAD) > 0) {
			g.shad = true;
			port.raster();						// activate rasterizer
			if (!wasGround) fillGround();
			port.render();
			g.shad = false;
			Render.m0 = null;
		}

		ADGport.rasterAll();					// activate rasterizer
		if (!wasGround) fillGround();

		ADGport.renderAll();

		if (border>0 || port.scaleRect != null) {
			g.setColor(Color.white);
			g.drawRect(port.window);
		}

		// Picks are recomputed each frame. With PICKO and a link table, a node without a link is
		// not pickable.
		pickLink=null;
		if (port.model != null && port.model.pick != null) {
			pickLink=port.model.pick.link;
			if ((Render.mode & Render.PICKO) > 0) {
				pickNode = port.model.pick;
				if (links != null && pickLink==null)
					pickNode=null;
			}
		} else pickNode=null;

		if (pickNode != null) {
			pickNode = port.model.getDummy(pickNode);
			port.model.setMark(pickNode);
		}
	}

	float getF(String name, float def) {
		String s = getPar(name);
		return s==null? def : Float.valueOf(s).floatValue();
	}

	/**
	 * A missing or malformed token reads as 0.
	 */
	float getF(StringTokenizer x) {
		try {
			return Float.valueOf(x.nextToken()).floatValue();
		} catch (Exception e) {
			return 0;
		}
	}
	Range getRange(StringTokenizer x) {
		try {
			return x.hasMoreTokens()? new Range(getF(x),getF(x)) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean Message(String cmd, float value) {

		// VEL commands add to a velocity and cancel that axis's easing. ROTX, ROTY and FOV start
		// easing toward a target given as a fraction; FOV 0.5 without a range aims at 90. ADD
		// commands add to the fraction of the current target, not of the current position. Unknown
		// commands return false.
		if (cmd.equals("VELX"))
			{  tarCntX=0; vx+=value; } else
	    if (cmd.equals("VELY"))
			{  tarCntY=0; vy+=value; } else
	    if (cmd.equals("VELF"))
			{  tarCntF=0; vf+=value; } else 
		if (cmd.equals("ADDX"))
			Message("ROTX", value + (port.rangeX==null? tarX/360 : port.rangeX.getWeight(tarX))); else
		if (cmd.equals("ADDY"))
			Message("ROTY", value + (port.rangeY==null? tarY/360 : port.rangeY.getWeight(tarY))); else
		if (cmd.equals("ADDF"))
			Message("FOV",  value + (port.rangeF==null? tarF/180 : port.rangeF.getWeight(tarF))); else
		if (cmd.equals("STOP"))
			{  tarCntF = tarCntY = tarCntX = 0; vx=vy=vf=0; } else
	    if (cmd.equals("ROTX"))
			{  tarCntX=tarMaxX; tarX=port.rangeX==null? Range.near360(360*value,posx) : port.rangeX.getFloat(value); } else
	    if (cmd.equals("ROTY"))
			{  tarCntY=tarMaxY; tarY=port.rangeY==null? Range.near360(360*value,posy) : port.rangeY.getFloat(value); } else
	    if (cmd.equals("FOV"))
			{  tarCntF=tarMaxF; tarF=port.rangeF==null? 180*value : port.rangeF.get(value); } else return false;
		return true;
	}

	int getH(String name, int def) {
		String s = getPar(name);
		return s==null? def : Integer.decode(s).intValue();
	}

	synchronized void flipFrame()
	{
		redraw = false;

		if (!wasGround) fillGround();
		// An empty rectangle skips the blit and resetRect.
		unionRect = unionRect.intersection(appRect);

		if (unionRect.isEmpty())
			return;	// nothing to blit
		
		if ((Render.mode & Render.BLUR) > 0) {
			filterFrame(unionRect, d);	// blurring
			filterFrame(unionRect, d);	// blurring
		}
		draw(unionRect);		    		// drawing
		g.resetRect(unionRect);
	}
					
	public void setDubl(boolean dubl)		
	{
		if (!dubl) {
			g.scr	= scr;
			g.gnd	= null;
			g.dubl	= dubl;
			return;
		}

		if (g.dubl) return; 

		g.dubl  = dubl;

		Rectangle r = port.window;
		// g.gnd is twice the port window in each direction plus a spare row, and every background
		// pixel fills a 2x2 block. Calling again while doubled keeps the existing buffer. Turning
		// it off restores g.scr and drops g.gnd.
		int w =  r.width << 1, h = r.height << 1;

	    g.gnd = new int[w*(h+1)];
		int x,y;

		for (y=0; y<r.height; y++)
			for (x=0; x<r.width; x++) {
				int i = (w*y+x)*2;
				int c = gnd[pitch*(r.y+y)+r.x+x];
				g.gnd[i] = g.gnd[i+1] = g.gnd[i+w] = g.gnd[i+w+1] = c;
		}
	}

	String getS(String name, String def) 
	{
		String s = getPar(name);
		return s==null? def : s;
	}

	String getS(StringTokenizer x) 
	{
		try {
			return x.nextToken();
		} catch (Exception e) {
			return null;
		}
	}

	public static void main(String argv[]) 
	{
		FrameWnd wnd = new FrameWnd("ADGview");

		wnd.addNotify();

		wnd.resize(wnd.insets().left + wnd.insets().right  + defX,	
				   wnd.insets().top + wnd.insets().bottom  + defY);
		
		ADGview gview = new ADGview();
		wnd.add("Center", gview);
		gview.standAlone = true;
				
		gview.init();
		gview.start();	
		wnd.show();
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
	}

	
	synchronized void fillGround()
	{
		// Set first so renderFrame and flipFrame skip a second fill; beginFrame clears it each
		// frame.
		wasGround = true;

		unionRect = unionRect.intersection(appRect);

		if (unionRect.isEmpty())
			return;

		Rectangle gr = unionRect.intersection(port.window);

		// Unless the port window covers the whole dirty rectangle, its rows are also copied from
		// gnd into scr.
		boolean full = (gr.width==unionRect.width && gr.height==unionRect.height);

		// In single resolution with GRND set, that copy always runs.
		if (!g.dubl && (Render.mode & Render.GRND) > 0)
			full = false;

		g.fillGround(gr, port.window);

		if (full)
			return;

		int w = unionRect.width,
			h = unionRect.height,
			i = pitch*unionRect.y+unionRect.x;

		while (h-->0) {
			System.arraycopy(gnd, i, scr, i, w);
			i += pitch;
		}
	}

	public int[] getPixels(String name, Dimension d)
	{
		Image image = null;
		URL urlImage = null;
		String msg = "";

		if (isSpace(name)) {
			String s = nospace(name);
			if (s != "" && existFile(s))
				name = s;
		}

		if (image == null) try {
			urlImage = new URL(getCodeBase(),name);
			trace("getPixels "+urlImage);
			image = getImage(urlImage);
		} catch (Exception e) {
			msg = e.toString();
			System.out.println("getPixels: "+msg);
			image = null;
		}

		if (image == null) try {
			image = Toolkit.getDefaultToolkit().getImage(name);
		} catch (Exception e) {
			msg = e.toString();
			image = null;
		}

		if (image == null) {
			screen.setColor(Color.red);
			System.out.println("Can't open FILE: "+urlImage+"");
			screen.drawString("Can't open FILE: "+urlImage+"",3,20);
			System.out.println(msg);
			screen.drawString(msg,3,30);
			return null;
		}

		ADGload load = new ADGload(image);

		Dimension imgSize = load.getSize();

		if (imgSize==null) {
			System.err.println("Can't load file :  "+name);
			return null;
		}

		load.load();
		boolean scaled  = false;
		boolean correct = false;

		int w = imgSize.width, h = imgSize.height;

		if (d.width>0 && d.height>0) {
		   	correct=true;
			scaled = (w!=d.width || h!=d.height);
			w = d.width;  
			h = d.height;
		}

		if (w==0 || h==0)
			return null;

		int lu=0, lv=0;

		// Auto sizing picks power-of-two sides whose area is closest to the image area. For
		// 300x200 (area 60000), au1=256 and av1=128. The errors for 1, 2 and 4 times 32768 are
		// 27232, 5536 and 71072, so k=2. Doubling the height costs 44+56=100 against 212+72=284
		// for the width, so the result is 256x256.
		if (d.width==0 || d.height==0) {			// auto size to powers of 2

			int size = w*h, au, av;

			for (au=1; au<w; au<<=1);
			int au1 = au>>1;
			for (av=1; av<h; av<<=1);
			int av1 = av>>1;

			int e1 = Math.abs(au1*av1*1-size),
				e2 = Math.abs(au1*av1*2-size),
				e4 = Math.abs(au1*av1*4-size);

			int e = e1, k = 1;

			if (e > e2) { e = e2; k = 2; }
			if (e > e4) { e = e4; k = 4; }

			switch(k) {
			case 2:

				if (Math.abs(au1-w)+Math.abs(av1*2-h)
			   	  < Math.abs(au1*2-w)+Math.abs(av1-h))
					av1 *= 2;
				else au1 *= 2;
				break;

			case 4:

				av1 *= 2;
				au1 *= 2;
				break;
			}

			scaled = (w != au1 || h != av1);

			w  = au1;
			h  = av1;

			 // Sides under 256 are doubled up to 256, and lu and lv count the doublings, so a
			 // 64-pixel side gives 2. Only these counters change here; w and h keep the chosen
			 // size.
			 if (au1<256)	
			for (lu=0;au1<256;au1*=2,lu++);
			 if (av1<256)
			for (lv=0;av1<256;av1*=2,lv++);
		}

		d.width  = w;
		d.height = h;

		// With DMAP the image is always magnified at least 2x in each direction.
		if ((Render.mode & Render.DMAP) > 0) {
			if (lu==0) lu++;
			if (lv==0) lv++;
		}

		int[] pixels = load.mem;
		
		if (scaled)
		{
			pixels = new int[w*h+w+1];

			if (pixels == null)
				return null;

			g.scale(pixels, d, load.mem, imgSize);
		}
	
		if (lu > 0 || lv > 0) {

			int ku=1<<lu, kv=1<<lv;
			// The masks clear the low lu (or lv) bits of every channel and the whole top byte.
			// Each channel is then a multiple of ku, so the packed weighted sum shifts down
			// exactly and no remainder leaks into the channel below. For kv=2 the mask is
			// 0xfefefe.
			int mu= ~(ku-1 | (ku-1)<<8 |(ku-1)<<16 | 0xff000000);
			int mv= ~(kv-1 | (kv-1)<<8 |(kv-1)<<16 | 0xff000000);

			// The result holds ku*kv pixels per source pixel, plus the same spare row and pixel
			// the unmagnified buffer gets.
			int u = w*ku, v = h*kv;
			int[] q = pixels;
			pixels = new int[u*v+u+1];

			// bilinear magnification by ku x kv
			for (int y=0; y<h; y++)
				for (int x=0; x<w; x++) {
					
					// At the last column and row the neighbour offsets are zero, so edge pixels
					// interpolate with themselves.
					int r = x+y*w, dx = x<w-1?1: 0, dy=y<h-1?w: 0;

					int c00 = mv & q[r], c01 = mv & q[r+dx],
						c10 = mv & q[r+dy], c11 = mv & q[r+dy + dx];

					for (int i=0; i<kv; i++) {
						int c0 = mu & ((c00*(kv-i) + c10*i) >> lv),
							c1 = mu & ((c01*(kv-i) + c11*i) >> lv);
						int o = (x<<lu) + ((y<<lv) + i)*u;
						for (int j=0; j<ku; j++)
							pixels[j+o] = (c0*(ku-j) + c1*j) >> lu;
					}
				}

			w = d.width  = u;
			h = d.height = v;
		}

		// Repeats the last row into the spare row, so code that reads one row down at the bottom
		// stays inside the array.
		for (int i=w*h; i<w*h+w; i++)
			pixels[i] = pixels[i-w];

		// Bit 0 of every pixel becomes 1 when a size was requested and 0 when it was chosen
		// automatically. For auto-sized images MAGN also clears the two low bits of red and green.
		// The alpha byte always ends up zero.
		int mask = (Render.mode & Render.MAGN) != 0 && !correct? 0xfcfcfe : 0xfffffe;

		int bred = correct? 1 : 0;						  

		for (int i=0; i<pixels.length; i++)
			pixels[i] = (pixels[i] & mask) | bred;

		return pixels;
	}
	
	public String getAppletInfo()
	{
		return "Name: ADGview\r\n" +
		       "Author: Alex Sample, Sample Studio\r\n" +
		       "Created with Microsoft Visual J++ Version 1.1.8";
	}

	public void showStatus(String s)
	{
		if (s == null)
			return;

		if (status.equals(s))
			return;

		status = s;
		if (!standAlone)
			super.showStatus(s);
	}
				
	public void setSize(Dimension d)
	{
		appRect.x = appRect.y = 0;
		appRect.width = d.width;
		appRect.height = d.height;
		
		Render.copyRect(unionRect, appRect);

		if (loaded && port != null) {
			Render.copyRect(port.rect, appRect);
			ADGport.setChanged();
		}
	}
		
	public synchronized void addConsumer(ImageConsumer ic)
	{
		// Only one consumer is kept, and a new one replaces the last. removeConsumer does nothing.
		consumer = ic;
		consumer.setDimensions(d.width, d.height);
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
						| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
		consumer.setColorModel(colorModel);
	}

	public void setCursor(Cursor cursor) {
		if (!standAlone)
			if (this.cursor != cursor)
				super.setCursor(this.cursor = cursor);
	}

	int random(int limit)			
	{
		return (int)(Math.random()*limit);
	}

	public String nospace(String name)
	{
		String s = "";

		for (int i=0; i<name.length(); i++) 
			if (name.charAt(i) == 0x20)
				s=s+"%20"; else s=s+name.charAt(i);
		return s;
	}
		
	public boolean mouseExit(java.awt.Event e, int x, int y) {
		this.mouseOut = true;
		return true;
	}

	public synchronized boolean mouseUp(java.awt.Event e, int x, int y) {

		// A release more than 10 pixels (x plus y) from the press point is a drag, not a click.
		boolean trig = (Math.abs(pmx-x)+Math.abs(pmy-y) > 10);

		if (!trig && (Render.mode & Render.PICKO) == 0)
			if (pickEnable && pickNode !=null ||
				!FovMode && checkIcon(x,y,true)) 
			{
				pickChange	= true;
				if (pickLink!= null) {
					// Links to a known port reload inside the viewer; other links open in the
					// browser.
					if (ADGport.get(pickLink) != null) {
						link   = new ADGlink(pickLink);
						reload = true;
					} else showDocument(pickLink.url, pickLink.target);
				}
				play(pickLink == null? sndClick : sndSelect); 
			}

		pressed = false;
		drag	= false;
		if (dragmode) mouseMove(e, x, y);
		showDocument(ref, deftarget);
		return false;
	}

	public synchronized void adg(String s) {
		ADGmess(s);
		for (ADGport p = ADGport.first(); ADGport.hasMore(); p = ADGport.next())
			if (!p.loaded()) p.reset();
		reload=true;
	} 

	public InputStream checkFile(String name)
	{
		InputStream f = null;

		if (name == "")
			return null;

		String msg = "";

		if (standAlone)
			try {
				f = new FileInputStream(name);
				trace("file "+name);
			} catch (Exception e) {
				msg = e.toString();
				f = null;
			} else try {
				URL url = new URL(getCodeBase(), name);
				trace("openFile: "+url);
				f =url.openStream();
			} catch (Exception e) {
				msg = e.toString();
				f = null;
			}

		if (f == null)
			System.out.println("openFile: "+msg);

		return f;
	}

	public void destroy() {
		ADGport.unactivateAll();
		ADGport.ports = null;
		System.gc();
	}

	private void filterFrame(Rectangle r, Dimension d) {				

		if (r.isEmpty())  return;

		// When the rectangle spans the full width or height, its last column or row is left out so
		// reads do not run past the edge. scr has a spare row for reads below.
		int w = r.width,  wd = w-1;
		if (w  < d.width) wd++;

		int h = r.height, hd = h-1;
		if (h  < d.height) hd++;

		int i = pitch*h, m, j;
		// Each pixel becomes the mean of itself and its right, lower and lower-right neighbours.
		// Masking with 0xfc per channel lets four values add without carrying into the next byte,
		// and the shift divides by four. Working in place in scan order holds because a pixel only
		// reads pixels not yet rewritten.
		for (int y=0; y<hd; y++) {
				for (j=pitch*(r.y+y)+r.x, i=j, m=i+wd; i<m; i++) {
				scr[i] = ((scr[i] & 0xfcfcfc) + (scr[i+1] & 0xfcfcfc) + 
						  (scr[i+pitch] & 0xfcfcfc) + (scr[i+1+pitch] & 0xfcfcfc)) >> 2;
			}
		}
	}

	synchronized void beginFrame()
	{
		// Buffers are rebuilt on a forced redraw or a size change. A zero size returns before the
		// port window is updated.
		boolean update = !(d!=null && d.width == size().width && d.height == size().height);

		if (redraw || update) {

			d = new Dimension(size());

			setSize(d);

			g.setSize(d);
			
			if (d.width  == 0)				return;
			if (d.height == 0)				return;
			
			pitch = d.width;
			scr = new int[d.width*(d.height+1)];

			if (gnd==null)
				loadGround();	

			imageScreen = createImage(this);		
			setDubl((Render.mode & Render.DUBL) > 0 && loaded);

			update();
			show();
		}

		port.setWindow();
		wasGround = false;

		g.setWind(port.window);
	}
		
	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
	}
	
	public boolean action      (java.awt.Event e, Object arg) 
	{
		if (!standAlone) 
			return false;

		String s = choice.getSelectedItem();

		if (s != null) {
			port.url = s;
			reload=true;
		}

		return true;
	}

	int pmx=-1,pmy=-1;
	boolean pickDown=false;
	int prevtime = 0;

	public boolean mouseDown(java.awt.Event e, int mx, int my) 
	{
		pmx = mx; this.mx=mx;
		pmy = my; this.my=my;

		prevtime = (int)System.currentTimeMillis();

		pressed = true;

		// Modifiers above 2 mean META or ALT is set (shift is 1, control 2). AWT reports the right
		// and middle buttons that way, so those buttons zoom.
		FovMode = (e.modifiers>2);

		boolean pick = !pickEnable || pickNode==null;

		pick = FovMode? pick : (pick && !checkIcon(mx,my,true));

		if (dragmode) {
			// A press outside the port window returns before drag is set.
			if (!port.window.inside(mx,my)) return false;					
			if ((Render.mode & Render.PICKO) > 0)
				pickChange=true;
			if (pick)
						setCursor(FovMode? cursorZoom : cursorMove);

			mouseEnter(e,mx,my); 
			tarCntF = tarCntY = tarCntX = 0; 
		}

		drag=true;
		return false;
	}

	/**
	 * Rows of gr are r.width long, starting at offset. In alpha mode zero pixels are left out.
	 */
	void fillImg(int[] gr, Rectangle r, boolean alpha, int offset)
	{
		if (gr == null) return;
		int x,y;

		if (!alpha) for (y=0; y<r.height; y++)
			System.arraycopy(gr, offset+r.width*y, scr, pitch*(r.y+y)+r.x, r.width);
		else  for (y=0; y<r.height; y++) {
			  int c, i = (r.y+y)*pitch + r.x, o = offset + y*r.width;
			  for (x=0; x<r.width;x++)  
				if ((c=gr[o+x]) != 0) 
					scr[i+x] = c; 
			}
	} 

	public void run()
	{
		if (ADGport.ports==null)
			 init();

		checkLink();

		// A timer exists only for TRACK with a positive Timer period.
		if ((Render.mode & Render.TRACK) > 0 && period>0 && timer==null)
		timer = new Timer(period);

		redraw = true;
		repaint();

		if (port == null) {
			error("Can't find ADG file");
			return;	
		}

		beginFrame();					
		flipFrame();

		ADGport.initAll();
		reload=true;

		while(true) 
		try {

			// Reload switches to the link's port and resets it when its URL changed. It reloads
			// the background when its name changed, then reactivates ports and loads their data.
			if (reload) {

				if (ADGport.get(link) != null)
					port = ADGport.get(link);

				if (port.url!=null && !port.url.equals(link.url)) {

					link.url	= port.url;
					port.reset();
					port.setActive(true);
					ADGport t = ADGport.get("title"); 

					if (t!=null)
						{ t.reset(); t.window.x=14; t.window.y=235; t.window.width=380; t.window.height=28;
					}
				}
	
				if (port.gndName!=null && !port.gndName.equals(gndName)) {
					gndName	= port.gndName;
					loadGround();
				}
	
				// loaded stays false while loading, so mouse handlers show the wait cursor.
				reload = false;
				loaded = false;
	
				posf=0; posx=0; posy=0;
					
				if (port.model == null)
				update(screen);
	
				ADGport.unactivateAll();
	
				port = ADGport.find(link);
				port.setWindow(pickPort);
	
				port.setActive(true);
				port.setLinkActive();

				ADGport.setActive();

				ADGport.loadActive();
				checkRegistr();

				System.gc();
				redraw = true;
	
				if (port.rangeF != null)
					posf = port.rangeF.max;

			if (port.url.equals("band/band.adg") && port.rangeX != null)
					posx = port.rangeX.max;

				setCursor(cursorMain);

				if (timer != null)
					timer.start();

				trace("Applet "+className);

				loaded=true;
			}

			checkLink();
			
			if (standAlone || isActive()) {
				beginFrame();
				getControl();
				renderFrame();
				showInfo(null);
				flipFrame();
			} 

			// 4 ms between frames once loaded, 200 ms while loading.
			Thread.sleep((loaded)? 4 : 200);
		} catch (InterruptedException e) {
			stop();
		}
	}

	public void init() 
	{
		if (standAlone)
			resize (defX,defY);
			
		d = new Dimension(size());

		g = new Render();

		port = ADGport.def;
		port.window	 = new Rectangle(d);
	
		link.url   = getS	("Data", null);
		deftarget  = getS	("Target",deftarget);
		gndString  = getS	("Info", null);
		ref		   = getS	("Ref",  	null);
		
		period     = (long)	getF("Timer",	 0.f);
		rate 	   = 		getF("Rate",	 1.f);
		cash 	   = (int)	getF("Cash", cash);
		debug 	   = (int)	getF("Debug",	 0.f);
		border	   = (int)	getF("Border",	 0.f);

		gndName	   =		getS("Background", null);	
		XSens	   =		getF("SenseX", XSens);
		YSens	   =		getF("SenseY", YSens);
		FSens	   =		getF("SenseF", FSens);

		masterName	= getS	("Master",null);
		slaveName	= getS	("Slave",null);
	
		dragmode	= getB	("Drag",dragmode);
		panel		= getB	("Panel", panel);

	    // The panel layout is used only at exactly 504x304.
	    if (panel && (d.width!= 504 || d.height != 304)) panel=false;

		String ii= "190,286,200,13", iip= " 14,286,380,13";

		if (panel) {
			ADGmess("port.Main.window=14,13,380,210;");
			ADGmess("port.slider1: window=408, 94, 91,14; url=slider.jpg; slider=VELY; slider.sens=-0.03;");
			ADGmess("port.slider2: window=408,149, 91,14; url=slider.jpg; slider=VELX; slider.sens= 0.03;");
			ADGmess("port.slider3: window=408,204, 91,14; url=slider.jpg; slider=ADDF; slider.sens=-0.03;");
			String tt = getS	("title",null);
			if (tt!=null) {
				ADGmess("port.title:   window= 14,235,380,28; text="+tt); 
			}
		} else {	
				ii=null;
				iip="0,"+(d.height-17)+","+d.width+",13";
		}

		// info and infp share the bottom line, and checkRegistr activates exactly one of them.
		if (ii!=null) ADGmess("port.info: window="+ii+"; text="+www+";link="+linkHome);
		if (iip!=null)ADGmess("port.infp: window="+iip+"; text="+licenze+www+";link="+linkLec);
		

		checkADG("data");
		checkADG("mode");
		checkADG("info");
		checkADG("rangeX");
		checkADG("rangeY");
		checkADG("rangeF");
		checkADG("window");
		
		g.selectColor = getH("SelectColor", 0xffff);
		TitleColor    = new Color(getH("TitleColor",TitleColor.hashCode()));
		TitleShadow   = new Color(getH("TitleShadow",TitleShadow.hashCode()));
		InfoColor     = new Color(getH("InfoColor",InfoColor.hashCode()));
		int rgb = getH("BackColor", -1);
		// -1 means unset. The colour is then black but is still used without a panel.
		isBackColor   = rgb != -1;
		BackColor     = new Color(isBackColor? rgb : 0);
		isBackColor |= !panel;

		String url= "";

		if (!standAlone) try {
			if ((url=getPar("SoundClick")) != null)
				sndClick = getAudioClip(getDocumentBase(),url);
			if ((url=getPar("SoundSelect")) != null)
				sndSelect= getAudioClip(getDocumentBase(),url);
		} catch (Exception e) {
			error("Failed to load audio");
		}
				

		String s = getPar("ADG");
		if (s != null) ADGmess(s);

		// With no port defined, a default "Main" port is created.
		if (ADGport.isEmpty())	 port = ADGport.put("Main");
		ADGport.initAll();

		port = ADGport.find(link);
		if (port != null)
			port.setActive(true);


		if (d.width==0 || d.height==0) {
			d.width=defX;d.height=defY;
		}

		progWidth = d.width;

		if (panel) progWidth = (int)(progWidth*0.8);

		setSize(d);
		screen = getGraphics();	
	 	screen.setColor(Color.black);
		screen.fillRect(0,0,d.width,d.height);
	}
	
	synchronized void storeGround(Rectangle rect)
	{
		Rectangle r = (rect==null? port.window : rect);

		if (r.isEmpty())		return;		

		for (int j,y=0; y<r.height; y++) {
			j=pitch*(r.y+y)+r.x;
			System.arraycopy(scr,j,gnd,j,r.width);
		}
	}

	public void error(String msg)
	{
		System.err.println(msg);

		if (!standAlone)
			showStatus(msg);

		screen.setColor(Color.red);
		screen.drawString(msg,3,20);
	}

	public boolean mouseMove(java.awt.Event e, int mx, int my) 
	{
		wasOut=true;
		this.mouseOut = false;
		mouse.x = mx;
		mouse.y = my;

		if (!loaded) {
			setCursor(cursorWait);
			return false;
		}

		if (dragmode && !drag) {
			checkIcon(mx,my,false);
			return false;
		}

		stop	= wait;

		int time = (int)System.currentTimeMillis();
		// T rescales movement to a rate per 100 ms, so 20 pixels in 10 ms count as 200. If the
		// clock did not advance, T is 1.
		float T  = (time > prevtime? 100/((float)(time-prevtime)) : 1); 
		prevtime = time;

		AddVel (T*(mx - this.mx), T*(my - this.my), kx, ky);

		this.mx=mx; this.my=my;

		float kk= FovMode? 1 : 0.4f;

		AddPos ( vx*kk, vy*kk, true);	

		if (standAlone)
			return false;

		if (ref==null) {
			setCursor(FovMode? cursorZoom : cursorMove);
		} else {
			showStatus(ref);
			setCursor(cursorHand);
		}
	
		return false;
	}

	/**
	 * Standalone parameters come from className plus ".html". The scan skips to the first word
	 * "param", then to the requested name, then to "value". It returns the next string token, or a
	 * number as text such as "400.0". The file is reopened on every call, and a missing file gives
	 * null.
	 */
	String getPar(String name)
	{
		if (!standAlone)
			return getParameter(name);

		InputStream f = null;

		try {
			f = new FileInputStream(className+".html");
		} catch (Exception e) {
			return null;
		}

		String a=null;

		StreamTokenizer st = new StreamTokenizer(
			new BufferedInputStream(f, 4000));
		st.eolIsSignificant(true);
		st.commentChar('!');
		st.quoteChar('"');

		while (st.ttype != StreamTokenizer.TT_EOF && 
	      	  (st.ttype != StreamTokenizer.TT_WORD || !st.sval.equals("param")))
			try {
				st.nextToken();
			} catch (Exception e) {}

		while (st.ttype != StreamTokenizer.TT_EOF && 
	      	  (st.ttype != StreamTokenizer.TT_WORD || !st.sval.equals(name)))
			try {
				st.nextToken();
			} catch (Exception e) {}

		while (st.ttype != StreamTokenizer.TT_EOF && 
	      	  (st.ttype != StreamTokenizer.TT_WORD || !st.sval.equals("value")))
			try {
				st.nextToken();
			} catch (Exception e) {}

		while (st.ttype != StreamTokenizer.TT_EOF)  {
			try {
				st.nextToken();
			} catch (Exception e) {}
			if (st.sval != null)
				{ a = st.sval; break; }
			else 
			if (st.ttype == StreamTokenizer.TT_NUMBER)
				{ a = ""+st.nval; break; }
		}

		if (a != null)
			trace("Param "+name+"="+a);

		try {
			f.close();
		} catch (Exception e) {}

		f = null;
		st = null;

		return a;
	}

	
	public void stop()
	{
		if (thread != null) {
			thread.stop();
			thread = null;
		}
	}

	protected boolean checkADG(String name, String key) 
	{
		String s = getPar(name);

		if (s == null)
			return false;

		ADGmess("port.Main."+key+"="+s);
		
		return true;
	}

	protected boolean checkADG(String name) 
	{
		return checkADG(name, name);
	}
	

	synchronized void getControl()
	{
		if (port.model == null)
			return;

		if ((Render.mode & Render.TRACK) > 0) {

			Model3D m = port.model;

			if (timer != null)
				m.nframe = rate*timer.clock();
			else {
				m.nframe+= m.trackdir;

				if ((Render.mode & Render.LOOP)==0) {
					// Without a timer the frame index bounces between 0 and qframe-2. With LOOP it
					// keeps moving in its current direction.
					if (m.nframe >= m.qframe-2) m.trackdir=-1;
					if (m.nframe <= 0)			m.trackdir= 1;
				}
			}
		}

		vx = limit(vx, XVelMin, XVelMax);
		vy = limit(vy, YVelMin, YVelMax);

		AddPos(vx, vy, !pressed);

		float dr=0;

		if (port.rangeF != null) {

			if (posf < port.rangeF.min) { posf = port.rangeF.min; vf=0; }
			if (posf > port.rangeF.max) { posf = port.rangeF.max; vf=0; }

			// AddPos keeps posf within -44..134, so the field of view stays within 1..179.
			port.model.curcam.fov = 45+posf;

			// The further posf sits below rangeF.max, the further posx and posy may pass their
			// ranges. dr is half that gap, so max 30 and posf 10 give 10.
			dr = (port.rangeF.max - posf)/2;
		}

		if (port.rangeX != null) {

			if (posx < port.rangeX.min - dr) { posx = port.rangeX.min - dr; vx=0; }
			if (posx > port.rangeX.max + dr) { posx = port.rangeX.max + dr; vx=0; }
		}

		if (port.rangeY != null) {

			// The vertical margin is scaled by the window's aspect, so 10 becomes 5 in a 400x200
			// window.
			dr = dr*port.window.height/port.window.width;

			if (posy < port.rangeY.min - dr) { posy = port.rangeY.min - dr; vy=0; }
			if (posy > port.rangeY.max + dr) { posy = port.rangeY.max + dr; vy=0; }
		}

		Node n = port.model.curnode;

		n.rot.set(posy, rotz, posx);

		n.dm.pos(new Vector3D(0,0,0));
		n.mov.add(n.dm.mul(new Vector3D(0,velz,0)));

		ADGport.controlAll(Range.get360(posx), posy);

		// After a pick change the camera takes the rotation of the newly selected node, but only
		// when there is no link table. The axis order matches n.rot.set above.
		if (pickChange) {
			pickChange=false;
			if (links == null && port.model.setNode(pickNode)) {
				posy	= port.model.curnode.rot.x;
				rotz	= port.model.curnode.rot.y;
				posx	= port.model.curnode.rot.z;
			}
		}
		pickEnable = (Render.mode & Render.PICK) > 0 && !mouseOut && dragmode && !drag && !FovMode;

		if (pickEnable && (Render.mode & Render.PICKO) > 0) 
			setCursor( pickNode!=null ? cursorHand : cursorMain);
	}

	boolean getB(String name, boolean def) {
		String s = getPar(name);
		// True when the integer part is above 0, so "0.5" is false.
		return (s==null)? def : Float.valueOf(s).intValue() > 0;
	}
	
	public  void filterMem(int pic[], Dimension s)
	{
		int w  = s.width, wd = w-1;		
		int h  = s.height, hd = h-1;
		int mask = 0xfcfcfc;

		// 2x2 box filter, wrapping at the right and bottom edges
		for (int j=0, y=0; y<h; y++, j+=w) {
			// On the last row dy jumps back to row 0, and on the last column dx jumps back to
			// column 0, so the filter wraps at both edges. Addition binds tighter than the shift,
			// so the whole four-term sum is divided by four.
			int dy = y>=hd? w-w*h : w;
			for (int x=0; x<w; x++) {
				int i = j+x, dx = x>=wd? 1-w : 1;
				pic[i] = (pic[i]&mask) + (pic[i+dx]&mask) + (pic[i+dy]&mask) + (pic[i+dx+dy]&mask) >> 2;
			}
		}
	}

	private void AddVel(float vx, float vy, float kx, float ky) 
	{
		// Exponential smoothing keeps (1-k) of the stored velocity and takes k of the scaled
		// input; k=1 replaces it outright. In FovMode vertical input uses FSens and ignores Sens.
		this.vx = this.vx*(1-kx) + kx*vx*XSens*Sens;
		this.vy = this.vy*(1-ky) + ky*vy*(FovMode? FSens : YSens*Sens);
	}

	public void checkLink() {
		return;
	}

	void drawString(String s, int x, int y, Color color) {

		Rectangle r = strRect;

		// The text bitmap is rebuilt only for a different String object or a missing buffer; a
		// move only recomputes the rectangle.
		boolean draw = strStr != s  || strBuf==null,
			    move = r==null || r.x!=x || r.y!=y;

		if (move || draw) {
			strRect = r = getStringRect(s, x, y);
			if (r==null) return;
		}

		if (draw) {

			strStr = s;

			int w = r.width,h = r.height, dx=1, dy=11;
			Image image = createImage(w, h);
			Graphics g = image.getGraphics();
			g.setColor(Color.black);
			g.fillRect(0,0, w, h);
			g.setColor(Color.white);

			// White drawn at the nine offsets around the origin makes a one-pixel halo, with the
			// coloured text on top.
			g.drawString(s,dx-1,dy-1);
			g.drawString(s,dx,dy-1);
			g.drawString(s,dx+1,dy-1);
			g.drawString(s,dx-1,dy);
			g.drawString(s,dx,dy);
			g.drawString(s,dx+1,dy);
			g.drawString(s,dx-1,dy+1);
			g.drawString(s,dx,dy+1);
			g.drawString(s,dx+1,dy+1);
			g.setColor(color);
			g.drawString(s,dx,dy);
			strBuf = new int[w*h];
			PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, strBuf, 0, w);
			try {
				pg.grabPixels();
			} catch (InterruptedException f) {
				System.err.println("drawString:interrupted waiting for pixels!");
				return;
			}
	
			if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
				System.err.println("drawString aborted or errored");
				return;
			}

			// Dropping the alpha byte turns the black background into 0, which the copy below
			// skips as transparent.
			for (int i=0; i<strBuf.length; i++) strBuf[i] &= 0xffffff;
		}

		int c;

		for (y=0; y<r.height; y++) {
			int i = (r.y+y)*d.width + r.x, j= y*r.width;
			for (x=0; x<r.width;x++)  
				if ((c=strBuf[j+x]) != 0) 
					scr[i+x] = c;
		}
	}
 
	
	/**
	 * Parses "key=value;" pairs. Keys split on spaces, commas, periods and colons into command,
	 * port name and key, then link or slider sub-keys; values split on commas. A key containing
	 * ':' becomes the prefix for later keys without one, so "port.s1: window=1,2,3,4; url=a.jpg"
	 * sets url on port s1 too. A missing '=' or ';' runs to the end of the string.
	 */
	public void ADGmess(String s) {

		String curPort = "";

		try {
			int i, j=0;
		
			StringTokenizer x;

			int ln=s.length();
			ADGport p = ADGport.def;

			// A pair that runs out of tokens is skipped; any other exception ends the whole
			// message.
			while(j<ln) 
			try {
				i = s.indexOf('=',j); if (i<0) i = ln; String a = s.substring(j,i);				
										  j = i + 1;
				i = s.indexOf(';',j); if (i<0) i = ln; String b = s.substring(j,i);				
									      j = i + 1;

				i = a.indexOf(':');
				if (i<0) a = curPort+a; else curPort=a.substring(0, i+1);

				x = new StringTokenizer(a," ,.:");

				StringTokenizer	y = new StringTokenizer(b,",");		// get parameter list

				String cmd=getS(x), name = getS(x), key = getS(x);

				if (cmd.equals("port")) {
					p = ADGport.put(name);

					if (key==null)
						p.url = getS(y); else
					if (key.equals("url"))
						p.url = getS(y); else
					if (key.equals("data"))
						p.url = getS(y); else
					if (key.equals("info"))
						p.info = getS(y); else
					if (key.equals("text"))
						p.text = getS(y); else
					if (key.equals("rangeX")) {
						p.rangeX = getRange(y);
					} else
					if (key.equals("rangeY")) {
						p.rangeY = getRange(y);
					} else
					if (key.equals("rangeF")) {
						p.rangeF = getRange(y);
					} else
					if (key.equals("background")) {
						p.gndName 			= getS(y);
					}
					else
					if (key.equals("backcolor"))
						p.gndColor			= getI(y);			
					else
					if (key.equals("window")) 
						p.window = new Rectangle(getI	(y),getI(y),getI(y),getI(y));
					else
					if (key.equals("mode")) {
						// Flags start from the port's current mode. Each name found sets its bit,
						// or clears it when preceded by '-'.
						iRendMode = p.renderMode;
						if ((sRendMode = getS(y)) != null) {
	
						setMode("POINT" ,	// -> point mode rendering 
							Render.POINT);
						setMode("GRND"  ,
							Render.GRND);
						setMode("WIRE"  ,	
							Render.WIRE);
						setMode("FLAT"  ,	
							Render.FLAT);
						setMode("TEXT"  ,	
							Render.TEXT);
						setMode("ZBUF"  ,	
							Render.ZBUF);
						setMode("RECT"  ,	
							Render.RECT);
						setMode("REFL"  ,	
							Render.REFL);
						setMode("SHAD"  ,	
							Render.SHAD);
						setMode("SELF"  ,	
							Render.SELF);
						setMode("INFO"  ,	
							Render.INFO);
						setMode("TRACK" ,	
							Render.TRACK);
						setMode("FILT"  ,	
							Render.FILT);
						setMode("MAGN"  ,	
							Render.MAGN);
						setMode("DUBL"  ,	
							Render.DUBL);
						setMode("CORR"  ,	
							Render.CORR);
						setMode("PICK"  ,	
							Render.PICK);
						setMode("PICKE" ,	
							Render.PICKE);
						setMode("PICKO" ,	
							Render.PICKO);
						setMode("PROG" ,	
							Render.PROG);
						setMode("LOOP" ,	
							Render.LOOP);
						setMode("DMAP" ,	
							Render.DMAP);
						setMode("BLUR" ,	
							Render.BLUR);
						}
						p.renderMode = iRendMode;
					} else
					if (key.equals("link")) {
						String obj = getS(x), atr=getS(x);
						// Link attributes without an object name go to the entry keyed by a single
						// space.
						if (obj==null) obj=" ";
						if (p.links == null) 
							p.links = new Hashtable();

						ADGlink link= (ADGlink)p.links.get(obj);

						if (link==null)
							p.links.put(obj, link=new ADGlink());
							
						if (atr==null) link.url= getS(y); else
						if (atr.equals("url"))
							link.url = getS(y); else
						if (atr.equals("target"))
							link.target = getS(y); else
						if (atr.equals("object"))
							link.object = getS(y); else
						if (atr.equals("rangeX"))
							link.angle = getRange(y); else
						if (atr.equals("frame"))
							link.frame = getI(y); else
						if (atr.equals("sound") && !standAlone) 
							link.sound = getAudioClip(getDocumentBase(),getS(y)); 
					}
					else
					if (key.equals("slider"))
					{
						String atr= getS(x);

						if (p.slider == null) p.slider = new Slider();
						Slider slider = p.slider;

					if (atr==null)  slider.send= getS(y); else
					if (atr.equals("send"))  slider.send= getS(y);else
				 	if (atr.equals("sens"))  slider.sens= getF(y);
					}
				}
			} catch (NoSuchElementException e) {};
		} catch (Exception e) {};
	}

	
	public void  Progress(float part) 
	{
		progress = part;

		if (part < 0) 	part = 0;
		if (part > 1) 	part = 1;

		// part is clamped to 0..1 and mapped into pMin..pMax, so 0.5 with 0.5..1 gives 0.75.
		// progress keeps the raw value. Nothing is drawn without PROG or when pMin >= pMax.
		part =	pMin + part*(pMax - pMin);
		
		if (screen == null || (Render.mode & Render.PROG) == 0)
			return;

		if (pMin >= pMax)
			return;

		FontMetrics fm = screen.getFontMetrics();
			
		int x=10, y=size().height - 40;
		int lx = (int)(part*(progWidth - 2*x)), 
			ly = 4;
					 
		if (lx < 0) return;
		screen.setColor(InfoColor);
		screen.drawString("Loading data...",x, y);
		screen.setColor(Color.red);
		screen.fillRect(x,y+fm.getAscent()+2,lx,ly); 
	}

	public Point getMousePos()
	{
		Point p = new Point(mouse.x,mouse.y);

		if (p.x < 0) p.x = 0; else	
		if (p.x >= d.width ) p.x = d.width-1;			 

		if (p.y < 0) p.y = 0; else	
		if (p.y >= d.height) p.y = d.height-1;			 

		return p;
	}

	protected void checkRegistr() {
		boolean reg = regApp && regDat;

		ADGport p = null;
		p = ADGport.get("info"); if (p != null) p.active =  reg;
		p = ADGport.get("infp"); if (p != null) p.active = !reg;
	}

	public void play(AudioClip sound)
	{
		if (sound == null) return;
		sound.play();
	}

	public void update()
	{
		update(unionRect);
	}

	public void update(Rectangle r)
	{
		if (screen == null)
			return;

		if (imageScreen == null)
			return;

		Graphics g = screen.create(r.x, r.y, r.width, r.height);
		g.drawImage(imageScreen,0,0,null);
		g.dispose();
	}


	/**
	 * Clamps x to plus or minus b and lifts smaller magnitudes to a. limit(5,0,3)=3 and
	 * limit(-0.5,1,3)=-1. With a=0 only the clamp applies; zero input with a>0 returns +a.
	 */
	private float limit(float x, float a, float b) {
		if (x<-b) return -b;
		if (x> b) return  b;
		if (Math.abs(x) > a) 
			return x;
		return x<0? -a : a; 
	}

	public synchronized void update(Graphics g) {
		if (d == null)
			return;
		if (port == null)
			{ error("Can't find ADG file"); return; }

		setSize(d);
		beginFrame();
		flipFrame();
	}

	public void Drag(int x, int y)
	{
		posx = x;
		posy = y;
		posf = y;
		dragmode = true;
	}
	
	public boolean existFile(String name) {

		boolean file = false;

		try {
			// The name is always space-encoded. For a missing file, close throws and the result
			// stays false.
			InputStream f = checkFile(nospace(name));
			file = f!=null;
			f.close();
			f    = null;
		} catch (Exception e) {}

		return file;
	}

	
	public void start() {	
		if (thread == null) {
			thread = new Thread(this,"Thread"+Math.random());
			thread.start();
		}
	}

	public void scaleFrame(Rectangle r, Rectangle r0)
	{				
		if (r.isEmpty()) return;
		// g.scr is the double-resolution buffer with row pitch gp. i starts at the odd row
		// matching r's top relative to r0, and x starts one column further, so each output pixel
		// is built from a source pixel and its eight neighbours.
		int w = r.width, h = r.height, gp = g.pitch,
			m = w*2,
			i = gp*(r.y - r0.y)*2 + (r.x - r0.x)*2 + gp;

		for (int y=0; y<h; y++) {
			int j = pitch*(r.y+y)+r.x;
			if (y == h-1) gp = 0;		// last row: sample within the row
			int last = i+m-1;
			for (int x=i+1; x<i+m; x+=2) {
				int x1 = x<last? x+1 : last;
				// diag averages the four corners and then averages that with the centre, and cross
				// averages the four edge neighbours. The output is their mean: centre 1/4, each
				// edge 1/8, each corner 1/16. Masking with 0xfcfcff leaves two empty low bits in
				// red and green for the carry from the channel below. 0xfefeff clears each low bit
				// before a halving add.
				int diag  = ((0xfcfcff & g.scr[x-1-gp]) + (0xfcfcff & g.scr[x1-gp]) +
							 (0xfcfcff & g.scr[x-1+gp]) + (0xfcfcff & g.scr[x1+gp]) >> 2 & 0xfefeff)
							+ (0xfefeff & g.scr[x]) >> 1 & 0xfefeff;
				int cross = (0xfcfcff & g.scr[x-1]) + (0xfcfcff & g.scr[x1]) +
							(0xfcfcff & g.scr[x-gp]) + (0xfcfcff & g.scr[x+gp]) >> 2 & 0xfefeff;
				scr[j++] = diag + cross >> 1;
			}
			// Advances two source rows per output row.
			i += gp << 1;
		}
	}

	public InputStream openFile(String name) {
		InputStream s = checkFile(nospace(name));
		if (s == null)
			s = checkFile(name);
		return s;
	}

	public boolean keyDown(int key)
	  {
		if (loaded && port.model != null)
		switch(key) {
		 case  32:	vx=vy=vf=velz=0; break;
		 case  33:	
		 case Event.PGUP: vf -= FSens; break;
		 case  34:	
		 case Event.PGDN: vf += FSens; break;
		 case  37:
		 case Event.LEFT: vx += XSens*Sens; break;
		 case  38:
		 case Event.UP: vy += YSens*Sens; break;
		 case  39:
		 case Event.RIGHT: vx -= XSens*Sens; break;
		 case  40:
		 case Event.DOWN: vy -= YSens*Sens; break;
		 case 43:
		 case 61:
		 case 187:  velz+= 1; break; 
		 case 45:
		 case 95:
		 case 189:  velz-= 1; break; 
		 case 67:				   
		 case 99:  Render.mode ^= Render.CORR; break;
		 case  70:	
		 case 102:	Render.mode ^= Render.FILT; break;
		 case  77:	
		 case 109:	Render.mode ^= Render.MAGN; break;
		 case 82:
		 case 114:  port.model.reset();
					velz=0; posx=0; posy=0; break;
		 case  84: 	
		 case 116:	Render.mode ^= Render.TEXT; break;
		 case  90: 	
		 case 122:	Render.mode ^= Render.ZBUF; break;
		} else return false; return true;
	}
	public boolean keyDown(Event e, int key) { return keyDown(key); }

	/**
	 * Returns null when the origin is outside the applet. Otherwise the box is the text size plus
	 * 2, cut at the right and bottom edges.
	 */
	Rectangle getStringRect(String s, int x, int y) {
			if (x >= d.width) return null;
			if (y >= d.height) return null;

			Rectangle r = new Rectangle();
			FontMetrics fm = screen.getFontMetrics();
			r.x	= x;
			r.y = y;
			r.width  = fm.stringWidth(s)+2;
			r.height = fm.getHeight()+2;

			if (r.x + r.width  >= d.width)
				r.width  = d.width  - r.x;
			if (r.y + r.height >= d.height)
				r.height = d.height - r.y;
			return r;
	}


	public synchronized void loadGround() {

		Rectangle r = port.window;
		Dimension d = new Dimension(r.getSize());

		// When the port window has the applet's size, the port background becomes the applet
		// background directly. Otherwise a full-size buffer is made (panel.jpg in panel mode), and
		// the port background is copied into its window region.
		boolean same = d.width == this.d.width && d.height ==  this.d.height;

		g.	gnd = null;
		gnd = null;

								// prepare or load background

		if (!same) {				// size are different
			if (panel) 
				gnd = getPixels("panel.jpg",this.d);
			if (gnd == null) 
			    gnd = new int[this.d.width*(this.d.height+1)];
		}
		
		if ((Render.mode & Render.GRND) == 0) 
			return;

		if (g.gnd == null && gndName!=null)			// load PORT background
			g.gnd = getPixels(gndName, d);

		if (g.gnd == null && this.isBackColor) {	// generate PORT background
			g.gnd = new int[d.width*(d.height+1)];
			// Bit 0 is set as getPixels does for sized images, which also keeps black non-zero.
			int color = BackColor.getRGB() & 0x00ffffff | 1;

			for (int i=0; i<g.gnd.length; i++)
				g.gnd[i] = color;		
		}
	
		if (same) 
			this.gnd = g.gnd; else
		if (g.gnd != null)
			for (int y=0; y<r.height; y++)
					System.arraycopy(g.gnd, y*r.width, this.gnd, this.pitch*(r.y+y)+r.x, r.width);
		g.gnd	 = null;
	}

	
	void draw(Rectangle r)
	{
		if (consumer == null)
			return;

		// The pixels of r go to the consumer's top-left corner, and update(r) draws that image at
		// r.x,r.y, so only r is refreshed.
		consumer.setPixels(0, 0, r.width, r.height, colorModel, scr, d.width*r.y+r.x, d.width);
		consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);

		update(r);
	}

	public ADGview()
	{
		// Each new instance replaces the static app references.
		ADGload.app  = this;
		ADGport.app  = this;
		Slider.app   = this;
		Model3D.app  = this;
		Material.app = this;
	}

	public synchronized void paint(Graphics g)
	{
		if (d == null)		return;
		if (d.width  == 0)	return;
		if (d.height == 0)	return;

		setSize(d);
		update(screen);
	}

	public boolean showDocument(String url, String target)
	{
		if (url == null)
			return false;

		if (standAlone)
			return false;

		try {
			URL u = new URL(getCodeBase(), url);
			// A null target falls back to deftarget.
			getAppletContext().showDocument(u, target==null? deftarget : target);
			return true;
		} catch (Exception e) {
			showInfo("Can't upen URL..."+url);
			return false;
		}
	}

	protected void setMode(String name, int bit)
	{
		int i = sRendMode.indexOf(name);

		if (i >= 0) {
			if (i > 0 && sRendMode.charAt(i-1) == '-')	// "-NAME" clears the flag
				iRendMode &= ~bit;
			else iRendMode |= bit;
		}
	}

	/**
	 * Reads and clears the flag.
	 */
	public boolean WasOut()
	{
		boolean was = wasOut;
		wasOut = false;
		return was;
	}

	private void AddPos(float dx, float dy, boolean damp)
	{
		float df = vf;

		if (FovMode) {				// vertical motion drives the field of view
			df = dy;
			dy = 0;
		}

		if (tarCntX > 0) {
			// X eases with k=t(1-t), which peaks at 0.25 halfway and falls to 0 on the last step.
			// Y and F use k=t*t, which reaches 1 on the last step, so the position lands on the
			// target. A drag, STOP or a VEL command zeroes the counters.
			float t = 1 - (float)--tarCntX/tarMaxX, k = t*(1-t);
			vx  *= 1-k;
			posx = posx*(1-k) + tarX*k;
		}

		if (tarCntY > 0) {
			float t = 1 - (float)--tarCntY/tarMaxY, k = t*t;
			vy  *= 1-k;
			posy = posy*(1-k) + tarY*k;
		}

		if (tarCntF > 0) {
			float t = 1 - (float)--tarCntF/tarMaxF, k = t*t;
			vf  *= 1-k;
			posf = posf*(1-k) + tarF*k;
		}

		// Damping removes 2% of each velocity per call.
		if (damp) {
			vx = (float)(vx*0.98);
			vy = (float)(vy*0.98);
			vf = (float)(vf*0.98);
		}

		posx += dx;
		posy += dy;
		posf += df;

		if (posf < -44) posf = -44;
		if (posf > 134) posf = 134;
	}

	public synchronized void showInfo(String info)
	{
		if (screen == null)
			return;

		if (!loaded) {
			Progress(progress);
			if (debug == 0)
				return;
		}

		if (info != null) {
			if ((Render.mode & Render.INFO) == 0) {
				if (!standAlone)
					showStatus(info);
			} else {
				infoString = info;
				trace(infoString);
				update(screen);
			}
		} else if (port.model != null) {
			if ((Render.mode & Render.INFO) == 0)
				infoString = gndString;
			else {
				long now = System.currentTimeMillis();

				if (averTime == null) {
					averTime = new FilterFloat(100);
					time = now;
				}

				long t = (long)averTime.get(now - time);
				time = now;

				infoString = ""+d.width+"*"+d.height+" Faces "+g.qface+" Verts "+g.qvert+
							 " Length "+g.pixDat+"  Frame time "+t+"ms";

				if ((Render.mode & Render.RECT) > 0) {
					showStatus(infoString);
					infoString = null;
				}
			}
		}

		if (infoString == null)
			return;

		int x = 10, y = size().height - 20;

		if (port != null && port.window != null) {
			x = port.window.x + 10;
			y = port.window.y + port.window.height - 20;
		}

		boolean below = y > port.window.y + port.window.height;

		if (!below && infoBack) {
			drawString(infoString, x, y, regApp && regDat? InfoColor : new Color(8,8,8));
			infoRect = strRect;
			return;
		}

		if (below) {
			Rectangle r = getStringRect(infoString, x, y);
			if (gnd != null)
				draw(r);
			else {
				screen.setColor(BackColor);
				screen.fillRect(r.x, r.y, r.width, r.height);
			}
		}

		screen.setColor(regApp && regDat? InfoColor : Color.red);
		screen.drawString(infoString, 10, size().height - 15);
	}

	public void setProgress(float pMin, float pMax)
	{
		this.pMin = pMin;
		this.pMax = pMax;
		Progress(0);
	}

	// derives a 17-character code from the string
	protected String password(String s)
	{
		// Spaces are ignored, and h stays below 0x12345678.
		int h = 1, ln = s.length();

		for (int i=0; i<ln; i++)
			if (s.charAt(i) != ' ') {
				int v = h*(s.charAt(i)+1);
				if (v < 0) v = -v;
				h = v % 0x12345678;
			}

		char[] c = new char[17];
		int i = 0;

		// The pattern repeats every six characters: a letter A-J, a letter B-K, three digits, then
		// '-'.
		do {
			int v = h % 10;
			switch (i % 6) {
			case 0: v += 'A'; h /= 2; break;
			case 1: v += 'B'; h /= 3; break;
			case 2: v += '0'; h /= 4; break;
			case 3: v += '0'; h /= 5; break;
			case 4: v += '0'; h /= 6; break;
			case 5: v  = '-'; break;
			}
			c[i] = (char)v;
		} while (++i < 17);

		return new String(c);
	}

	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return true;
	}

	public synchronized void removeConsumer(ImageConsumer ic)
	{
	}

	int getI(StringTokenizer x) {
		try {
			return (int)Float.valueOf(x.nextToken()).floatValue();
		} catch (Exception e) {
			return 0;
		}
	}

	public void show()
	{
		if (!standAlone) {
			super.show();
			return;
		}

		if (choice != null)
			choice.move(size().width - choice.size().width - 3, 3);

		super.show();
	}

	public boolean mouseDrag(java.awt.Event e, int mx, int my) 
	{
		pressed = true;

		if (dragmode)
			return mouseMove(e, mx, my);

		stop = wait;

		AddVel(mx - this.mx, my - this.my, 1, 1);

		this.mx = mx;
		this.my = my;

		AddPos(vx, vy, true);
		return true;
	}

	public boolean setText(String mtlText)
	{
		this.mtlText = mtlText;
		return true;
	}

	public boolean isSpace(String name)
	{
		boolean space = false;

		for (int i=0; i<name.length(); i++)
			if (name.charAt(i) == ' ') {
				space = true;
				break;
			}
		return space;
	}
}
