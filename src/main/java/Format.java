/**
 * Describes a pixel layout: the one-argument constructor gives 8 bits, which counts as indexed.
 * The channel constructors store r, g, b and optional a and set 32 bits, which counts as direct,
 * so bytes() returns 4.
 */
class Format {
	private int r, g, b, a, bits;
	public int bytes() { return bits/8; }
	public Format(int def) {
		bits = 8;
	}
	public Format(int bits, int r, int g, int b) {
		this.bits = 32;
		this.r = r;
		this.g = g;
		this.b = b;
	}
	public Format(int bits, int r, int g, int b, int a) {
		this.bits = 32;
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	public int b() { return b; }
	public int g() { return g; }
	public int a() { return a; }
	public boolean indexed() { if (direct()) return false; else return true; }
	public int r() { return r; }
	public int bits() { return bits; }
	public boolean direct() { if (bits == 32) return true; else return false; }
}
