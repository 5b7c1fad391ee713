/**
 * Float 3D vector whose operations mostly change this instance and return it, so calls can be
 * chained. To keep the original, copy it first, as in new Vector3D(v).sub(w). The only method that
 * returns a fresh vector is period; the scalar results (dot product, length) leave the vector
 * unchanged.
 */
class Vector3D {
    float x,y,z;
    void set(float x) {
	this.x = this.y = this.z = x;
    }
    void set(Vector3D e) {
	this.x = e.x;
	this.y = e.y;
	this.z = e.z;
    }
    void set(float x, float y, float z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }
    Vector3D vec(Vector3D e) {
	// The copy is needed because each component is overwritten while the later cross-product lines
	// still read the old values.
	Vector3D s = new Vector3D(this);
	this.x = s.y * e.z - s.z * e.y;
	this.y = s.z * e.x - s.x * e.z;
	this.z = s.x * e.y - s.y * e.x;
	return this;
    }
    public String toString() {
	return "[" + Matrix3D.out(x) + " " + Matrix3D.out(y) + " "+
	       Matrix3D.out(z) + "]";
    }
    Vector3D() {
	set(0);
    }
    Vector3D(float x) {
	set(x);
    }
    Vector3D(Vector3D e) {
	set(e);
    }
    Vector3D(float x, float y, float z) {
	set(x, y, z);
    }
    Vector3D add(Vector3D e) {
	this.x += e.x;
	this.y += e.y;
	this.z += e.z;
	return this;
    }
    Vector3D norm() {
	float l = length();
	// A zero vector is returned unchanged, which avoids dividing by zero.
	if (l == 0) return this;
	l = 1.0f / l;
	this.x *= l;
	this.y *= l;
	this.z *= l;
	return this;
    }
    Vector3D period(float size) {
	if (size == 0)
	  return this;
	// Wraps each component into [-size, size]: with size 1 and x = 3.5, f = 2 and the truncation
	// leaves 1.5, which is above 1, so the result is -0.5.
	float f = 2.0f * size;
	float x = this.x - f * (int) (this.x / f);
	float y = this.y - f * (int) (this.y / f);
	float z = this.z - f * (int) (this.z / f);
	if (x > size)
	    x -= f;
	else if (x < -size)
	    x += f;
	if (y > size)
	    y -= f;
	else if (y < -size)
	    y += f;
	if (z > size)
	    z -= f;
	else if (z < -size)
	    z += f;
	return new Vector3D(x, y, z);
    }
    Vector3D sub(Vector3D e) {
	this.x -= e.x;
	this.y -= e.y;
	this.z -= e.z;
	return this;
    }
    Vector3D mul(float x) {
	this.x *= x;
	this.y *= x;
	this.z *= x;
	return this;
    }
    //  x,y,z invertieren
    Vector3D inv() {
	x= 1 / x;
	y= 1 / y;
	z= 1 / z;
	return this;
    }
    float mul(Vector3D e) {
	return this.x * e.x + this.y * e.y + this.z * e.z;
    }
    float length() {
	return (float) Math.sqrt(x * x + y * y + z * z);
    }
    Vector3D mul(Matrix3D e) {
	Vector3D s = new Vector3D(this);
	// Treats this vector as a row vector times the matrix's 3x3 part, then adds m03, m13 and m23
	// as a translation.
	this.x = e.m03 + s.x * e.m00 + s.y * e.m10 + s.z * e.m20;
	this.y = e.m13 + s.x * e.m01 + s.y * e.m11 + s.z * e.m21;
	this.z = e.m23 + s.x * e.m02 + s.y * e.m12 + s.z * e.m22;
	return this;
    }
}
