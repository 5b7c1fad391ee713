/*
 * Holds one scene node's mesh, animation tracks and matrices, and turns them into drawn output
 * through the shared Render. init() runs a fixed chain: it clamps material indices, builds face
 * planes, splits vertices by smoothing group, fills keyframe gaps and builds the edge table.
 * setFrame and setHide then pose the node for a frame. raster() marks visible faces and projects
 * the vertices they use into point and zz; render() computes intensities and hands those buffers
 * to g for drawing, and contour() draws outline edges from the same visibility counts. The static
 * proj coefficients are shared by all nodes and rewritten by each raster call.
 */
import java.awt.Rectangle;

class Node
{
    /**
     * NON marks a face corner not yet reassigned during initSmooth; it is the largest 16-bit
     * value, the same width edge keys use per vertex index.
     */
    static final int NON        = 65535;
    static final int NULL       = 0;
    static final int DUMMY      = 1; // dummy
    static final int CAMERA     = 2; // target camera
    static final int OBJECT     = 3; // object
    static final int LIGHT      = 4; // target light
    static final int TARGET     = 5; // camera target

    /**
     * Lock flags occupy bits 16 to 24, above the low HIDDEN bit, so both can share one int.
     */
    static final int LOCK_POSX  = (1<<16);//1x
    static final int LOCK_POSY  = (1<<17);//2x
    static final int LOCK_POSZ  = (1<<18);//4x
    static final int LOCK_ROTX  = (1<<19);//8x
    static final int LOCK_ROTY  = (1<<20);//10 x
    static final int LOCK_ROTZ  = (1<<21);//20 x
    static final int LOCK_SCLX  = (1<<22);//40 x
    static final int LOCK_SCLY  = (1<<23);//80 x
    static final int LOCK_SCLZ  = (1<<24);//100 x
    static final int LOCK_POS   = (LOCK_POSX|LOCK_POSY|LOCK_POSZ);
    static final int LOCK_ROT   = (LOCK_ROTX|LOCK_ROTY|LOCK_ROTZ);
    static final int LOCK_SCL   = (LOCK_SCLX|LOCK_SCLY|LOCK_SCLZ);
    static final int LOCK       = (LOCK_POS|LOCK_ROT|LOCK_SCL);
    static final int HIDDEN     = 1;


    // platform independent data

    String        name;// node name
    int        type;// node type
    int        state;// node state
    int        flags;// link and level flags
    int        Nnode;// reserved
    int        Nprnt;// reserved
    int        Nneib;// reserved
    int        Nchil;//qnty of childrens
    int        Ntar;//resrved
    int        qface;// quantity of faces
    int        qvert;// quantity of vertices
    int        qedge;// quantity of edges
    Face[]        face;// faces array (v1,v2,v3,mtl,norm)
    Vector3D[]    vert;// vertices array
    float[]        uu,vv;// texture coords array
    /**
     * Negative entries mean "same as the previous frame" until initHide fills them in.
     */
    int[]        hide;// hide flags for all frames
    Track        trot;// rotation three state track
    Track        tmov;// move three state track
    Track        tscl;// scale three state track
    float		  range_in=0;// range inner radius
    float		  range_out=0;// range outer radius
    float		  mult=1;// light mult
    float        dist;// distance from camera
    float        fov   = 48;
    // platform dependent data

    int        qvnor;// quantity of normals
    Vector3D[]    vnor;// normals array
    Vector2D[]    point;// map of points, built with raster()
    byte[]        smooth;//smoothing array
    float[]        zz; // points projections
    int[]        ii;//intensity array for normals
    /**
     * Per vertex, the number of visible faces using it, rebuilt by every raster; a vertex with a
     * zero count is not projected.
     */
    int[]        fvert;//real vertex counter array
    /**
     * Per edge, the number of visible faces using it; an edge counted exactly once is drawn by
     * contour.
     */
    int[]        fedge;//real edge counter array
    /**
     * Each edge is packed as the first vertex index in the high 16 bits and the second in the low
     * 16 bits; entry 0 is a zero sentinel.
     */
    int[]        iedge;//edge array
    int 		  nedge;//quantity of edges
    boolean        hidden;//node hidden state
    int        smoothed;//node smoothing state
    int        reflected;//node reflection state

//dynamic matrices
    Vector3D        pivot  = new Vector3D(0);//pivot point
    Vector3D        mov    = new Vector3D(0);//move vector
    Vector3D        rot    = new Vector3D(0);//rotation vector
    Vector3D        scl    = new Vector3D(1);//scale vecor
    /**
     * Rebuilt by initTrack from lm's decomposition; setFrame copies it and applies track values,
     * and does nothing while it is null.
     */
    Matrix3D        im;//init matrix
    Matrix3D        lm    = new Matrix3D(1);//local matrix
    Matrix3D        gm    = new Matrix3D(1);//position/model matrix
    Matrix3D        dm    = new Matrix3D(1);//dummy matrix
    Matrix3D        mati = new Matrix3D(1);//inverse model matrix
//other variables
    Rectangle       rect = new Rectangle();//node area
    VertList[]    vlist;//vlist
    float        sign;

    /**
     * Shared by all nodes: raster rewrites these projection coefficients from the current node's
     * gm and the screen scale on each call.
     */
    static float proj00,proj10,proj20;
    static float proj01,proj11,proj21;
    static float proj02,proj12,proj22;
    static float proj03,proj13,proj23;


    Model3D        model;
    Render         g;
    ADGlink           link = null;

/**
 * The normal is (v1−v3)×(v2−v3), normalized, and d is that normal dotted with v3, so a point p
 * lies in front when n·p > d; raster's visibility test relies on this.
 */
void initNorm() {
  if(vert==null)return;
  if(face==null) return;


  for (int i=0; i<qface; i++)  {
   Face F=face[i];

   Vector3D u= new Vector3D(vert[F.v1]);
   u.sub(vert[F.v3]);
   Vector3D v= new Vector3D(vert[F.v2]);
    v.sub(vert[F.v3]);
    F.n  = new Vector3D(u);
    F.n .vec(v);
    F.n .norm();
    F.d  = F.n.mul(vert[F.v3]);
  }
}
//////////////// node initialization ///////////////////////

void initRefl() {

  if(vert==null)return;
  if(face==null)return;
  if(vnor==null)return;

  // Reflection is enabled if at least one face's material has a nonzero reflect; uu and vv are
  // then allocated to hold the per-vertex coordinates that render writes.
  boolean f=false;
 for (int i=0; i<qface; i++)
  if(model.mtl[face[i].mtl] .reflect!=0){
f=true;
break;
} 
if(!f) return;
reflected=255;
if(uu==null) uu=new float[qvert];
if(vv==null) vv=new float[qvert];
    return;
  }
/**
 * Builds, for each vertex, a linked list of the faces that use it; entries are pushed on the
 * front, so each list runs in reverse face order.
 */
boolean creatVertList()
{
  vlist=new VertList[qvert];
  if (vlist==null) return false;
  for (int i=0; i<qface; i++)  {
    if (!putVertList(face[i].v1, i)) return false;
    if (!putVertList(face[i].v2, i)) return false;
    if (!putVertList(face[i].v3, i)) return false;
  }
  return true;
}

void initEdge() {
  if(vert==null)return;
  if(face==null)return;
  // Edges are built only in pick mode; otherwise iedge and fedge stay null and contour draws
  // nothing.
  if((Render.mode& Render.PICK)==0) return;


  // Each face adds at most three new edges, plus slot 0 for the sentinel; the array is trimmed to
  // nedge afterwards.
  iedge=new int[qface*3+1];
  nedge=0;
  iedge[nedge++]=0;
  for (int i=0; i<qface; i++)  {
    Face F=face[i];
    F.e1=addEdge(F.v1,F.v2);
    F.e2=addEdge(F.v2,F.v3);
    F.e3=addEdge(F.v3,F.v1);
  }
  fedge=new int[nedge];
  int ii[]=iedge;
  iedge=new int[nedge];
  for(int i=0;i<nedge;i++) iedge[i]=ii[i];
   ii=null;
}


/**
 * Averages the three corners of every face, so a vertex shared by several faces weighs more; for
 * example, two faces sum six points and scale by 0.33333333/2.
 */
void setPivot() {
  pivot=new Vector3D(0);


  if(vert==null)return;
  if(face==null)return;
  if(qface==0) return;

 for (int i=0; i<qface; i++)  {
   Face F=face[i];
    pivot.add(vert[F.v1]);
    pivot.add(vert[F.v2]);
    pivot.add(vert[F.v3]);
  }

  pivot.mul(0.33333333f/qface);
}

public String toString()
{
  return " "+name+" faces "+qface+ (uu==null?"":" textured")+(hidden?" hidden":"");
}
Node (String name, Model3D model)
{
  this.model =model;
  g= model.g;
  this.name=name;
}

/**
 * Smoothing is dropped only when every face's material has a nonzero self; a single face with self
 * equal to zero keeps it.
 */
void initSelf() {
  if(vert==null)return;
  if(face==null)return;
  if(smooth!=null || smoothed!=0)
  for (int i=0; i<qface; i++){
    if(model.mtl[face[i].mtl].self==0)
    return;
  }
  smoothed=0;
  smooth=null;
}


////////////////// node transformatio ///////////////////////

void raster() {
  int i,k;
  // Inverse of the model matrix, so its position is the eye in object coordinates, which the
  // visibility test compares with the face planes.
  mati.set(gm);
  mati.inv();
  Vector3D eye=mati.pos();

  // init zbuffer and map of points

  if (point==null) {
    point=new Vector2D[qvert];
    fvert=new int[qvert];
    for (i=0; i<qvert; i++)  point[i]=new Vector2D();
  }
  // The counts are reset each frame because the loop below only increments them.
  if(fvert!=null) for(i=0;i<fvert.length;i++) fvert[i]=0;
  if(fedge!=null) for(i=0;i<fedge.length;i++) fedge[i]=0;

  	// Depth values are kept only when a z-buffer exists or correction mode is on.
  	if(g.zbuf==null && (Render.mode &Render.CORR)==0)
	zz=null;else
  if( zz==null)   zz=new float[qvert];


 	// The x and y rows come from gm rows 0 and 2, scaled by the screen factors, while depth uses
 	// row 1.
 	proj00 = (g.scrSx*gm.m00);
 	proj10 = (g.scrSy*gm.m20);
 	proj20 =  gm.m10; 
 	proj01 = (g.scrSx*gm.m01);
 	proj11 = (g.scrSy*gm.m21);
 	proj21 =  gm.m11;  
 	proj02 = (g.scrSx*gm.m02);
 	proj12 = (g.scrSy*gm.m22);
 	proj22 =  gm.m12; 
 	proj03 = (g.scrSx*gm.m03);
 	proj13 = (g.scrSy*gm.m23);
 	proj23 =  gm.m13;
 	if(g.shad) proj03+=6.88128E09F;
 	if( (Render.mode & Render.RECT)>0) g.resetRect(rect);


  // A face is visible when eye·n > d, meaning the eye is on the front side of its plane; each
  // visible face bumps the counts of its vertices and edges.
  for (k=0; k<qface; k++)  {
    Face F=face[k];
    if (eye.mul(F.n) > F.d) {
      F.visible=true;
      fvert[F.v1]++;
      fvert[F.v2]++;
      fvert[F.v3]++;
      if(fedge!=null){
      	fedge[F.e1]++; 
      	fedge[F.e2]++; 
      	fedge[F.e3]++; 
      }
    } else F.visible=false;
  }



  int x,y;

  for (k=0; k<qvert; k++) if(fvert[k]>0){
      g.qvert++;
      Vector3D  vk=vert[k];
      Vector2D  pk=point[k];

      float  iz=proj20*vk.x + proj21*vk.y + proj22*vk.z+proj23 ; //proj vertex
      // Vertices at depth 10 or closer are dropped: point becomes null and zz gets 1.
      if (iz<=10) {

        point[k]=null;
        if(zz!=null)zz[k]= 1;
      } else {
        	if(point[k]==null)  pk=point[k]=new Vector2D();


        	// From here on iz is inverse depth, so zmax tracks the nearest vertex.
        	iz = 1/iz;

        	if(zz!=null) {
        		zz[k]=  iz;
        		if(iz>g.zmax) g.zmax=iz;
        	}

        	// Perspective divide: with scrDx 160, an x numerator of 400 and depth 20, x = 160 +
        	// 400/20 = 180.
        	x = (int) (g.scrDx + ((proj00*vk.x +proj01*vk.y +proj02*vk.z + proj03))*iz);
        	y =(int) (g.scrDy + ((proj10*vk.x +proj11*vk.y +proj12*vk.z + proj13))*iz);

	        if(g.shad) x-= 0x640;

        pk.x=x;
        pk.y=y;
        if( (Render.mode & Render.RECT)>0){

            // The bounding rectangle uses coordinates shifted right by 4 (divided by 16), clamped
            // to 0..xlim and 0..ylim.
            if((x=x >>4)<0) x=0;
            if(x>g.xlim) x=g.xlim;


            if((y=y >>4)<0) y=0;
            if(y>g.ylim) y=g.ylim;


             rect.add(x,y);
           }
         }
  }




  if((Render.mode & Render.RECT)==0) return;


  // The rectangle is offset by the screen origin; in double mode it is halved and moved to the
  // window origin before being merged into g.rect.
  rect.x+=g.scrX;
  rect.y+=g.scrY;
  if(g.dubl){
    rect.x=(rect.x>>1)+g.wind.x;
    rect.y=(rect.y>>1)+g.wind.y;
    rect.width=rect.width>>1;
    rect.height=rect.height>>1;
  }
  g.rect.add(rect);
}

void contour()
{
  // Draws only edges with a visible-face count of exactly one and a nonzero key, in selectColor,
  // then restores g.col; it uses the fedge and point values raster filled this frame.
  if(iedge==null) return;
  if(fedge==null) return;
  int color=g.col;
  g.col=g.selectColor;

  for (int i=0; i<iedge.length; i++)       {
    int d=iedge[i];
    if(fedge[i]==1 && d!=0){
      int i1= iedge[i]>>16 & 0xffff;
      int i2= iedge[i] & 0xffff;
      g.qedge++;
      g.drawLine(point[i1],point[i2]);
    }
  }
  g.col=color;
}
/**
 * Rebuilds lm from im, applying the tracks' values at the frame in rotation, position, scale
 * order; does nothing without frames or before initTrack has set im.
 */
void setFrame(float frame)
{
  if(model.qframe<=0) return;
  if(im==null) return;
  lm=new Matrix3D(im);
  if(trot!=null) lm.rot(trot.get(frame));
  if(tmov!=null) lm.pos(tmov.get(frame));
  if(tscl!=null) lm.scale(tscl.get(frame));
}
/* others */

boolean putVertList(int v, int fac) {
  VertList VL=new VertList();
  if(VL==null)return false;
  // Pushes face fac onto the front of vertex v's list.
  VL.face=fac;
  VL.next=vlist[v];
  vlist[v]=VL;
  return true;
}

/**
 * Material indices greater than qmtl are lowered to qmtl before any other step looks up model.mtl.
 */
void initMtl()
{

  if(vert==null)return;
  if(face==null)return;
  for (int i=0; i<qface; i++)
   if (face[i].mtl>model.qmtl) face[i].mtl=model.qmtl;
}

/**
 * Fills null keyframe slots by linear interpolation between the nearest set keys, and slot 0 gets
 * dv if it is empty. Example: keys A at frame 0 and B at frame 4 give frame 1 = A + (B−A)·1/4. If
 * the trailing slots are empty, the last one takes the previous key's value, so that gap is filled
 * with a constant.
 */
void initVectors(Vector3D[] v0, Vector3D dv)
{

  if (v0==null) return;
  Vector3D v1=new Vector3D(dv);
  int i=0;
  int i0=i;
  if(v0[i]==null) v0[i]=v1; else v1=v0[i];
  for (i=1;i<model.qframe;i++) {
    for (;i<model.qframe && v0[i]==null;++i) ;
    if ( i==model.qframe) {
      --i;
      if (v0[i]==null) v0[i]=v0[i0];
      dv=new Vector3D(v0[i]);
    } else  dv=new Vector3D(v0[i]);
    dv.sub(v0[i0]);
    for (int j=i0+1; j<i; ++j)
	    v0[j]=new Vector3D(v0[i0]).add(new Vector3D(dv).
				     mul((float)(j-i0)/(i-i0)));
    i0=i;
  }
}
/**
 * Negative entries take the last non-negative value before them, and leading negatives become 0;
 * for example, {1,-1,-1,0,-1} becomes {1,1,1,0,0}.
 */
void initHide() {
  int hold=0;
  if(model.qframe<=0)return;
  if(hide==null) return;
  for (int i=0; i<model.qframe; i++)
    if (hide[i]<0) hide[i]=hold; else hold=hide[i];
}

/**
 * Makes one vertex copy per smoothing group meeting at each vertex, and a new copy for every face
 * in group 0. It rewrites face indices to point at the copies and accumulates face normals into
 * vnor. getNorNum must count copies the same way, because qvnor sizes the new arrays.
 */
void initSmooth() {

  if(vert==null)return;
  if(face==null)return;
  if(smooth==null &&  smoothed==0)  return;
  if(!creatVertList())return;
  qvnor=getNorNum();
  if(qvnor<=0)return;

  int         smcnt[] = new int[33];// faces per smoothing group at current vertex
  int         smndx[] = new int[33];// new vertex index per smoothing group
  int         count;
  vnor=new Vector3D[qvnor];
  Vector3D [] tvert=new Vector3D[qvnor];
  float[] tuu=new float[qvnor];
  float[] tvv=new float[qvnor];

  count=0;
  int temp1[]=new int[qface];
  int temp2[]=new int[qface];
  int temp3[]=new int[qface];
  // Original corners are saved and set to NON, so each corner is rewritten only once even though a
  // face appears in the lists of several vertices.
  for (int i=0; i<qface; ++i) {
    temp1[i]=face[i].v1;face[i].v1=NON;
    temp2[i]=face[i].v2;face[i].v2=NON;
    temp3[i]=face[i].v3;face[i].v3=NON;
  }

  for (int i=0; i<qvert; ++i) {
    VertList vl=vlist[i];
    int k=0;
    // Group numbers index 33-entry arrays, so smoothing values must lie in 0..32.
    do smcnt[k]=0; while (++k<33);
    while (vl!=null) {
      Face F=face[vl.face];
      if (((i!=temp1[vl.face]||F.v1>=NON)&&(i!=temp2[vl.face]||F.v2>=
         NON)&&(i!=temp3[vl.face]||F.v3>=NON))) {
        int sm=(smooth!=null?smooth[vl.face]:smoothed);
        if (smcnt[sm]==0 || sm==0) {
          smndx[sm]=count;
          if (count>=qvnor) return;
          vnor[smndx[sm]] = new Vector3D(0);
          tvert[smndx[sm]]=new Vector3D(vert[i]);
          if(uu!=null)tuu[smndx[sm]]=uu[i];
          if(vv!=null)tvv[smndx[sm]]=vv[i];
          ++count;
        }
        if (i==temp1[vl.face]) F.v1=smndx[sm];
        if (i==temp2[vl.face]) F.v2=smndx[sm];
        if (i==temp3[vl.face]) F.v3=smndx[sm];
        // The normal is renormalized after each face is added.
        vnor[smndx[sm]].add(F.n);
        vnor[smndx[sm]].norm();
        ++smcnt[sm];
      }
      vl=vl.next;
    }
  }
  // The split arrays replace the old ones, and qvert becomes qvnor, so uu and vv now follow the
  // copies.
  freeVertList();
  vert=tvert;
  uu=tuu;
  vv=tvv;
  qvert=qvnor;
}

/**
 * Counts the copies initSmooth will make: per vertex, one for each distinct nonzero group plus one
 * for each face in group 0; a vertex in faces of groups 1, 1, 2 and 0 yields 3.
 */
int getNorNum() {
  int sm[]=new int[33];
  int num=0;
  for (int i=0; i<qvert; ++i) {
    VertList vl=vlist[i];
    int k=0;
    do sm[k]=0;while (++k<33);
    while(vl!=null){
      k=(smooth!=null?smooth[vl.face]:smoothed);
      if (sm[k]==0 || k==0) ++num;
      ++sm[k];
      vl=vl.next;
    }
  }
  return num;
}

void setHide(float frame) {

  if(model.qframe<1)return;
  if(hide==null)return;
  // The frame wraps modulo qframe−1 (at least 1); with qframe 10, frame 12 reads hide[3]. A
  // positive entry sets HIDDEN, and anything else clears it.
  if(hide[((int)frame) % Math.max(model.qframe-1, 1)]>0)  {state|=HIDDEN;  return;}
  state&= ~HIDDEN;
}


/* private part */

void freeVertList() {

  if(vlist==null)return;
  for (int i=0; i<qvert; ++i) {
    VertList vl=vlist[i];
    while (vl!=null) {
      vl=vl.next;
    }
  }
  vlist=null;
}




/**
 * Returns the index of an existing edge stored in either direction; otherwise it appends d1 and
 * returns the new index, since after the loop i equals the old nedge. Vertices 2 and 5 pack to
 * 2·65536+5 = 131077.
 */
int addEdge(int i1,int i2)        {
  int d1=(i1<<16 )+i2;
  int d2=(i2<<16 )+i1;
  int i=0;
  for(i=0;i<nedge;i++)
  if(iedge[i]==d1 || iedge[i]==d2){
      return i;
      }
  iedge[nedge++]=d1;
  return i;
}



/**
 * Order matters: material clamping precedes material lookups, face planes precede smoothing (which
 * sums F.n), and smoothing precedes reflection and edges so that those use the split vertex count
 * and indices.
 */
void init(){
   initMtl();
   initSelf();
   initNorm();
   initSmooth();
   initTrack();
   initHide();
   initRefl();
   initEdge();
}

void render()
{
  // cb is the base and ca the swing of intensity, both shifted by BIT_RGB; for unit vectors cb +
  // ca·(b·n) runs from 1 to 255 before the shift.
  int cb= 128 <<g.BIT_RGB;
  int ca= 127 <<g.BIT_RGB;

  /* init intensity*/
  Vector3D b=null;
  // In flat mode with lights, b sums the object-space vectors toward each non-hidden light, each
  // scaled to length mult over distance. No lights, or a total mult below 0.01, gives black; a
  // total under 1 dims cb and ca in proportion.
  if ((Render.mode & Render.FLAT)>0 && model.lgt!=null) {
    int qq=0;
    b=new Vector3D();
    float dd;
    float dismax= 0;
    float ddd;

    for (int k=0; k<model.qlgt; k++) {
      Node light= model.nod[model.lgt[k]];
      if( (light.state & Node.HIDDEN)>0) continue;

      Vector3D  eye=mati.mul( new Vector3D( light.gm.pos() ));
      dd=eye.length();
      ddd=1;
      qq++;
      ddd=ddd*light.mult;
      dismax +=ddd;

      eye.mul(ddd/dd/dd);
      b.add(eye);

    }

    if(qq==0 || dismax<.01) { cb=0;ca=0;}  else
    {
    	b.norm();
	    if(dismax<1){
    	    cb = (int)(cb*dismax);
        	ca = (int)(ca*dismax);
    	}
    }

  }
  else{
  // Otherwise the sun direction is carried into object space through mati.
  b= new  Vector3D(g.sun);
  b.mul(mati);
  b.norm();
  }

  // Per-vertex intensities are computed only outside SELF mode and with vertex normals; otherwise
  // ii is null and the per-face lighting below applies.
  if( ((Render.mode & Render.SELF))==0){
  if( vnor!=null) {
    if( ii==null)  ii= new  int[qvnor];
    for (int m=0; m<qvnor; m++)
      if (vnor[m]!=null) ii[m]=cb+(int)(ca*b.mul(vnor[m]));
  } else  ii=null; }
  else  ii=null;


  // Reflection coordinates come from each normal dotted with gm's first two columns: u = 0.4·|1 +
  // n·c0| and v = 0.4·|1 − n·c1|, giving 0..0.8 for unit vectors.
  if(reflected>0 && (Render.mode & Render.REFL)>0){
   Matrix3D gm=this.gm;
   float c=0.4f;
   for (int m=0; m<qvert; m++){
    Vector3D v=vnor[m];
    float f=1+(v.x*gm.m00+v.y*gm.m10+v.z*gm.m20);
    if(f<0) f=-f;
    uu[m]=c*f;
    f=1-(v.x*gm.m01+v.y*gm.m11+v.z*gm.m21);
    if(f<0) f=-f;
    vv[m]=c*f;
   }

  }
  g.point=point;
  g.zz=zz;
  g.ii=ii;
  g.uu=uu;
  g.vv=vv;
  g.ee=fedge;

  for (int k=0; k<qface; k++) {
    Face F=face[k];
    if (F.visible) {
      g.qface++;
      g.setMtl(model.mtl[F.mtl]);
      // Without per-vertex intensities, all three corners get the value from the face normal.
      if( ((Render.mode & Render.SELF))==0 && ii==null && g.tab!=null)
            g.i3=g.i2=g.i1=cb+(int)(ca*b.mul(F.n));


      // F.f bits 1, 2 and 4 select which corners are drawn in point mode, or which edges (v1–v2,
      // v2–v3, v3–v1) in wire mode.
      if((Render.mode& Render.POINT)>0){
	if((F.f&1)>0) g.drawPoint(point[F.v1]);
	if((F.f&2)>0) g.drawPoint(point[F.v2]);
        if((F.f&4)>0) g.drawPoint(point[F.v3]);
      } else

      if((Render.mode&Render.WIRE )>0){
        if((F.f&1)>0)
	g.drawLine(point[F.v1],point[F.v2]);
	if((F.f&2)>0)
	g.drawLine(point[F.v2],point[F.v3]);
	if((F.f&4)>0)
	g.drawLine(point[F.v3],point[F.v1]);
      } else


      g.drawFace(F);
    }
  }
}


////////////////// node initialization ///////////////////////


void initTrack(){
  // Splits lm into scale, rotation and position: it reads the scale, scales by its inverse, then
  // reads rotation and position. These values seed the tracks and rebuild im in the order setFrame
  // applies them.
  if(model.qframe<1) return;
  if (trot==null && tmov==null && tscl==null) return;
  Matrix3D m=new Matrix3D(lm);
  Vector3D v=m.scale();
  m.scale(new Vector3D(v).inv());
  Vector3D r=m.rot();
  Vector3D o=m.pos();
  if(trot!=null)trot.init(r);
  if(tmov!=null)tmov.init(o);
  if(tscl!=null)tscl.init(v);
  im=new Matrix3D();
  im.rot(r);
  im.pos(o);
  im.scale(v);
}



}
///////////////////////////////////////////////////////////////////////////
