/**
 * Integer 2D vector with in-place add, subtract and scale, a dot product, the z component of the
 * cross product, and length.
 */
class Vector2D {
    int x,y;
    float vec(Vector2D e) {
	return x * e.y - y * e.x;
    }
    public String toString() {
	return "[" + Matrix3D.out(x) + " " + Matrix3D.out(y) + "]";
    }
    Vector2D() {
	y = x = 0;
    }
    Vector2D(int x) {
	this.y = this.x = x;
    }
    Vector2D(Vector2D e) {
	this.x = e.x;
	this.y = e.y;
    }
    Vector2D(int x, int y) {
	this.x = x;
	this.y = y;
    }
    void add(Vector2D e) {
	this.x += e.x;
	this.y += e.y;
    }
    void sub(Vector2D e) {
	this.x -= e.x;
	this.y -= e.y;
    }
    void mul(float x) {
	// The compound assignment casts back to int, so scaling truncates toward zero: x = 5 times 0.5
	// gives 2.
	this.x *= x;
	this.y *= x;
    }
    float mul(Vector2D e) {
	return this.x * e.x + this.y * e.y;
    }
    float length() {
	return (float) Math.sqrt(x * x + y * y);
    }
}
