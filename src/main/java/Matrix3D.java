/*
 *  3*4 matrix   
 */

class Matrix3D {
  /**
   * pi2 is a quarter turn; radian converts degrees to radians and gradus converts back.
   */
  static final float pi=3.1415925f;
  static final float pi2=1.5707963f;
  static final float radian=0.017453292f;
  static final float gradus=57.295784f;
  // field 
  float m00,m01,m02,m03;
  float m10,m11,m12,m13;
  float m20,m21,m22,m23;

  /**
   * Rows m0*, m1* and m2* hold the 3x3 linear part, and the fourth column holds the translation;
   * scale returns the length of each row's linear part.
   */
  Vector3D scale(){
    return new Vector3D(
      (float)Math.sqrt(m00*m00+m01*m01+m02*m02),
      (float)Math.sqrt(m10*m10+m11*m11+m12*m12),
      (float)Math.sqrt(m20*m20+m21*m21+m22*m22)
    );	
  }

  /**
   * Sum of all twelve elements divided by 3.
   */
  float sign(){
    return (m00+m01+m02+m03+
    	    m10+m11+m12+m13+
    	    m20+m21+m22+m23
    )/3;
  }

  void set(
    float m00,float m01,float m02,float m03,
    float m10,float m11,float m12,float m13,
    float m20,float m21,float m22,float m23
  ){	
    this.m00=m00;this.m01=m01;this.m02=m02;this.m03=m03;
    this.m10=m10;this.m11=m11;this.m12=m12;this.m13=m13;
    this.m20=m20;this.m21=m21;this.m22=m22;this.m23=m23;
  }
  void set(float m) {
    this.m00=m;this.m01=0;this.m02=0;this.m03=0;
    this.m10=0;this.m11=m;this.m12=0;this.m13=0;
    this.m20=0;this.m21=0;this.m22=m;this.m23=0;
  }
  void set(Vector3D d) {
    this.m00=d.x;this.m01=0;this.m02=0;this.m03=0;
    this.m10=0;this.m11=d.y;this.m12=0;this.m13=0;
    this.m20=0;this.m21=0;this.m22=d.z;this.m23=0;
  }
  void set(Matrix3D d) {
    this.m00=d.m00;this.m01=d.m01;this.m02=d.m02;this.m03=d.m03;
    this.m10=d.m10;this.m11=d.m11;this.m12=d.m12;this.m13=d.m13;
    this.m20=d.m20;this.m21=d.m21;this.m22=d.m22;this.m23=d.m23;
  }
  public String toString() {
    return (
    "\n["+
    out(m00)+" "+out(m01)+" "+out(m02)+" "+out(m03)+"\n "+
    out(m10)+" "+out(m11)+" "+out(m12)+" "+out(m13)+"\n "+
    out(m20)+" "+out(m21)+" "+out(m22)+" "+out(m23)+"]"
    );
  }
  // constructor
  Matrix3D() {
    set(1f);
  }
  Matrix3D(float f) {
    set(f);
  }
  Matrix3D(Vector3D d) {
    set(d);
  }
  Matrix3D(Matrix3D d) {
    set(d);
  }
  Matrix3D(
    float m00,float m01,float m02,float m03,
    float m10,float m11,float m12,float m13,
    float m20,float m21,float m22,float m23
  ) {	
    this.m00=m00;this.m01=m01;this.m02=m02;this.m03=m03;
    this.m10=m10;this.m11=m11;this.m12=m12;this.m13=m13;
    this.m20=m20;this.m21=m21;this.m22=m22;this.m23=m23;
  }

  // determinant
  float det() {
    // Row 0 combined by mul with the vec of rows 1 and 2; inv computes the same product as its
    // divisor.
    return new Vector3D(m00,m01,m02).mul(
    	   new Vector3D(m10,m11,m12).vec(
    	   new Vector3D(m20,m21,m22))
	);
  }
  Vector3D pos() {
    return new Vector3D(m03,m13,m23);
  }
  void pos(Vector3D d) {
    m03=d.x;m13=d.y;m23=d.z;
  }
  //rotation
  Matrix3D rot(Vector3D d) {
    float cp,ct,cb;
    float sp,st,sb;
    // Despite the names, cp, ct and cb hold sines and sp, st and sb hold cosines, since sin(pi2-a)
    // equals cos a. Only the 3x3 part is written, so the translation is kept.
    cp=(float)Math.sin(radian*d.x);
    sp=(float)Math.sin(pi2-radian*d.x);
    ct=(float)Math.sin(radian*d.y);
    st=(float)Math.sin(pi2-radian*d.y);
    cb=(float)Math.sin(radian*d.z);
    sb=(float)Math.sin(pi2-radian*d.z);

    m00  =  st*sb-ct*cp*cb;
    m10  =  st*cb+ct*cp*sb;
    m20  =           -ct*sp;
    m01  =  -sp*cb;
    m11  =  sp*sb;
    m21  =  cp;
    m02  =  ct*sb+st*cp*cb;
    m12  =  ct*cb-st*cp*sb;
    m22  =  st*sp;
    return this;
  }
  // rotation angles back from the matrix
  Vector3D rot() {
    Vector3D d=new Vector3D();
    // m21 holds the sine of the x angle, and c its cosine. When c is 0, y is read from m10 and m00
    // and z is forced to 0. Negating c when m11 and m22 are both negative picks the other of the
    // two solutions.
    double b=m21;
    double c;
    c=Math.sqrt(1-b*b);
    if((c)!=0) {
      if((m11<0) && (m22<0))c=-c;
      d.x=gradus*(float)Math.atan2(b,c);
      d.y=gradus*(float)Math.atan2(-m20/c,m22/c);
      d.z=gradus*(float)Math.atan2(-m01/c,m11/c);
    }else{
      d.x=gradus*(float)Math.asin(b);
      d.y=gradus*(float)Math.atan2(m10,m00);
      d.z=0;
    }
    return d;
  }

  //  z oriente vers d, x forward, y side 
  Matrix3D tar(Vector3D d) {
    float cp,ct,cb;
    float sp,st,sb;
    // ct is the horizontal length of d over its full length, and cb its y share of the horizontal
    // length. The roll terms are multiplied by 0. Example: d=(0,1,0) gives ct=1, cb=1, st=0, sb=0,
    // so the linear part is the identity.
    double xz=d.x*d.x+d.y*d.y;
    ct=(float)Math.sqrt(xz/(xz+d.z*d.z));
    if(xz==0)cb=1;
    else cb=d.y/(float)Math.sqrt(xz);
  
    st=(float)Math.sqrt(1.0-ct*ct)*(d.z<0?-1:1);
    sb=-(float)Math.sqrt(1.0-cb*cb)*(d.x<0?-1:1);

    m00  =  cb        -0*st*sb;
    m10  =  sb        +0*st*cb;
    m20  =           -0f*ct;
    m01  =  -ct*sb;
    m11  =  ct*cb;
    m21  =  st;
    m02  =  0*cb        +st*sb;
    m12  =  0*sb        -st*cb;
    m22  =  ct;
    return this;
  }

  static final String out(float f) {
    // Truncates to two decimals, pads non-negative values with a leading space, and adds a
    // trailing space when the hundredths digit is zero: 1.5 prints as " 1.5 " and -0.25 as
    // "-0.25".
    int i=(int)(f*100);
    f=((int)(f*100))/100f;
    float a=i<0?-i:i;
    if(i<0) 
      if(a%10==0) return ""+f+" "; else return ""+f;
    else
      if(a%10==0) return " "+f+" "; else return " "+f;
  
  }
  Vector3D mul(Vector3D d) {
    // Applies the linear part and then adds the translation, treating d as a point.
    return new Vector3D(
    	m03+d.x*m00+d.y*m01+d.z*m02,
    	m13+d.x*m10+d.y*m11+d.z*m12,
    	m23+d.x*m20+d.y*m21+d.z*m22	
    );              
  }

  Matrix3D mul(Matrix3D m) {
    // The copy is needed because fields are overwritten while still being read. The result is this
    // times m, so m acts on points first and its translation passes through this's linear part.
    Matrix3D a=new Matrix3D(this);
    this.m00=a.m00*m.m00+a.m01*m.m10+a.m02*m.m20;
    this.m01=a.m00*m.m01+a.m01*m.m11+a.m02*m.m21;
    this.m02=a.m00*m.m02+a.m01*m.m12+a.m02*m.m22;
    this.m03=a.m00*m.m03+a.m01*m.m13+a.m02*m.m23+a.m03;
    
    this.m10=a.m10*m.m00+a.m11*m.m10+a.m12*m.m20;
    this.m11=a.m10*m.m01+a.m11*m.m11+a.m12*m.m21;
    this.m12=a.m10*m.m02+a.m11*m.m12+a.m12*m.m22;
    this.m13=a.m10*m.m03+a.m11*m.m13+a.m12*m.m23+a.m13;
    
    this.m20=a.m20*m.m00+a.m21*m.m10+a.m22*m.m20;
    this.m21=a.m20*m.m01+a.m21*m.m11+a.m22*m.m21;
    this.m22=a.m20*m.m02+a.m21*m.m12+a.m22*m.m22;
    this.m23=a.m20*m.m03+a.m21*m.m13+a.m22*m.m23+a.m23;
    return this;
  }
  // inversion
  Matrix3D inv(){
    // cofactors
    Vector3D cx=(new Vector3D(m10,m11,m12)).vec(new Vector3D(m20,m21,m22));
    Vector3D cy=(new Vector3D(m20,m21,m22)).vec(new Vector3D(m00,m01,m02));
    Vector3D cz=(new Vector3D(m00,m01,m02)).vec(new Vector3D(m10,m11,m12));
    // Dividing the transposed cofactor rows by dt inverts the linear part; multiplying by rt then
    // undoes the translation, giving L⁻¹(p−t). When dt is 0 the matrix is returned unchanged.
    float dt=new Vector3D(m00,m01,m02).mul(cx);
    Matrix3D rt=null;
    if(dt!=0){
      dt=1f/dt;
      // reverse translation matrix
      rt=new Matrix3D(1);
      rt.m03=-m03;
      rt.m13=-m13;
      rt.m23=-m23;

      set(
	cx.x*dt,cy.x*dt,cz.x*dt,0f,
	cx.y*dt,cy.y*dt,cz.y*dt,0f,
	cx.z*dt,cy.z*dt,cz.z*dt,0f 
      );
      mul(rt);
    }
    return this;
  }
  void scale(Vector3D d){
    // Right-multiplies by a diagonal matrix, so the axes are scaled before the existing transform,
    // and the translation is kept.
    mul(new Matrix3D(d));
  }
  void scale(float x,float y,float z) {
    scale(new Vector3D(x,y,z));
  }

}
