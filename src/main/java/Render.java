/*
 * A software rasterizer that draws points, lines, rectangle outlines and triangles into an int
 * pixel array. It can add per-vertex intensity through a lookup table, texture mapping, a depth
 * buffer, perspective correction and anti-aliased edges. Screen coordinates are fixed point with
 * 16 units per pixel. A frame sets pitch with setSize and the buffers and clip limits with
 * setWind, then setMtl per material, fills point, uu, vv, zz, ii and ee, and calls drawFace per
 * triangle. pixClose then resolves any pixels left as blended fragment lists. drawFace, drawF,
 * setYc and getMagn pass their working values through shared fields rather than arguments.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;

class Render {

	// sampling
	final static int S = 4;  // 1<<S pixels in 1 cell

	// tabulation
	final static int SD = 12;  // 1<< 12 tabulated points per pixel
	final static int T = SD;
	final static int S1 = T + S;
	final static int S2 = T - S;
	final static float F = 1 << S;

	/**
	 * bcorr is 12 - 8 = 4, so lcorr is 16: drawF computes perspective-correct texture coordinates
	 * exactly every 16 pixels and steps them linearly in between.
	 */
	final static int bcorr = T - S2;
	final static int lcorr = 1 << bcorr;
	final static float fcorr = 1f / lcorr;

	// color resolution
	final static int BIT_INT = 8;
	int BIT_RGB;
	final static int NUM_INT = 1 << BIT_INT;
	final static int MSK_INT = NUM_INT - 1;
	int NUM_RGB;
	int MSK_RGB;
	int MSK_TAB;
	int MSK_OVR;
	/**
	 * Entry n is 2^n - 1, the mask of the n low bits.
	 */
	final static int[] nbit = {
			0, 1, 3, 7,
			15, 31, 63, 127,
			255, 511, 1023, 2047,
			4095, 8191, 16383, 32767
	};

	/**
	 * For positive i this is the index of the highest set bit, e.g. 8 gives 3; both 0 and 1 give
	 * 0.
	 */
	static int getBit(int i) {
		if (i == 0) return 0;
		int j = 0;
		while (i != 0) {
			j++;
			i >>= 1;
		}
		return j - 1;
	}

	void setColor(int rgb) {
		// Clearing the low bit of each channel keeps the lowest bit of a stored pixel at zero;
		// drawF's depth tests read that bit as a marker.
		col = rgb & 0xfefefe;
	}

	void setColor(Color c) {
		col = c.getRGB() & 0xfefefe;
	}

	// color management
	protected int pixAdr = 0;
	/**
	 * Fragment slots run from 1 to pixLim; index 0 ends a list, and a negative scr entry -n points
	 * at slot n.
	 */
	protected int pixDat = 0;
	protected int pixLim = 1 << 18;
	/**
	 * pixC holds a color with coverage in its top byte and pixN holds the next slot or, without a
	 * depth buffer, the color underneath. pixZ holds depth, and pixA lists each screen address
	 * that got a list so pixClose can revisit it.
	 */
	protected int[] pixA, pixN, pixZ;
	protected int pixC[];
	final static long vmask = 0xfffffff000000000L;

	// rendering modes
	static int mode = 0x6025dc;
	final static int POINT = 1;
	final static int WIRE = 2;
	final static int FLAT = 4;
	final static int TEXT = 8;
	final static int ZBUF = 16;
	final static int SHAD = 32;
	final static int RECT = 64;
	final static int REFL = 128;
	final static int GRND = 256;
	final static int INFO = 512;
	final static int TRACK = 1024;
	final static int SELF = 1 << 11;
	final static int SFILT = 1 << 12;
	final static int FILT = 1 << 13;
	final static int DUBL = 1 << 14;
	final static int MAGN = 1 << 15;
	final static int MIP = 1 << 16;
	final static int CORR = 1 << 17;
	final static int PICK = 1 << 18;
	final static int PICKE = 1 << 19;
	final static int PICKO = 1 << 20;
	final static int PROG = 1 << 21;
	final static int LOOP = 1 << 22;
	final static int DMAP = 1 << 23;
	final static int BLUR = 1 << 24;
	final static int PANO = 1 << 25;

	Rectangle rect = new Rectangle();  // большой прямоуг
	Rectangle wind = new Rectangle();  // текВелк прямоуг

	Polygon poly = new Polygon();

	/**
	 * off is the scr index of the window origin, pitch is the row stride, and xlim and ylim are
	 * the last valid column and row.
	 */
	int off;
	int scrX, scrY;
	int scrW, scrH;
	int pitch;
	int xlim, ylim;
	float scrDx, scrDy;
	float scrSx, scrSy;

	int[] gnd;
	int[] scr;
	int[] zbuf;

	// material data
	int[] tab = null, map = null;
	int col = 0xffff0000, selectColor = 0xffff;
	boolean e1, e2, e3;
	protected boolean ed = false;
	float[] uu, vv, zz;
	int[] ii, ee;
	float zmax = 0f;
	/**
	 * drawFace multiplies each zz value by this to get integer depth; a larger depth wins the
	 * depth test.
	 */
	float Zscale = Gsize;

	Vector2D[] point;
	int qface, qvert, qedge;
	Vector3D sun = new Vector3D(-1e6f, 0, +1e6f);

	int yc, ymin, ymax;
	int r1, r2, r3;
	int x1, x2, x3;
	int y1, y2, y3;
	float u1, u2, u3;
	protected float v21 = 0;
	protected float v31 = 0;
	protected float v32 = 0;
	protected float u21 = 0;
	protected float u31 = 0;
	protected float u32 = 0;
	float v1, v2, v3;
	int z1, z2, z3, i1, i2, i3;

	static final int Wsize = 0x10000;
	static final float Fsize = 0x10000;
	static final float Gsize = 0x40000000;

	final int A = 0xff000000, R = 0xff0000, G = 0xff00, B = 0xff;

	// filter data

	boolean isTabl = true, isFlat = true, isText = true, isDist = true, isCorr = true, isMagn = true, isGrnd = true;
	boolean isZbuf = true, isFilt = true;
	int Op, U, V, Um, Vm, Us, Vs;
	boolean big = false;
	boolean alpha = false;
	boolean dubl = false;
	boolean shad = false;
	int scc = 0;
	// working vars
	int run;
	int uf, vf, duf, dvf;
	int uff, vff;
	final int M = -16;

	static Material m0 = null;
	/**
	 * Leaves the rectangle with a far origin and negative size, so it is empty and drawRect skips
	 * it.
	 */
	void resetRect(Rectangle b) {
		b.x = +32767;
		b.width = -b.x;
		b.y = +32767;
		b.height = -b.y;
	}

	/**
	 * Takes the box in screen pixels, moves it into window space, scales the corners to sub-pixel
	 * units and draws the four sides; drawLine clips whatever lies off screen.
	 */
	void drawRect(Rectangle box) {
		if (box == null) return;
		if (box.isEmpty()) return;
		int x1 = box.x - scrX;
		int x2 = x1 + box.width;
		if (x2 > xlim) x2 = xlim;
		int y1 = box.y - scrY;
		int y2 = y1 + box.height;
		if (y2 > ylim) y2 = ylim;
		Vector2D p00 = new Vector2D(x1 << 4, y1 << 4);
		Vector2D p10 = new Vector2D(x1 << 4, y2 << 4);
		Vector2D p11 = new Vector2D(x2 << 4, y2 << 4);
		Vector2D p01 = new Vector2D(x2 << 4, y1 << 4);
		drawLine(p00, p10);
		drawLine(p10, p11);
		drawLine(p11, p01);
		drawLine(p01, p00);

	}

	/**
	 * Rotates the three vertices so that r1 is the topmost (smallest y) while keeping their cyclic
	 * order, so drawF's winding test still works. It then loads per-vertex depth, texture and
	 * intensity into fields and sets the mode flags before calling drawF.
	 */
	void drawFace(Face face) {
		int s = 0;
		if (point[face.v1] == null) return;
		if (point[face.v2] == null) return;
		if (point[face.v3] == null) return;

		int dv1 = point[face.v1].y - point[face.v3].y;
		int dv2 = point[face.v2].y - point[face.v3].y;

		// Example: for y values 30, 50, 10 for v1, v2, v3, v1 < v2 and both differences are
		// positive, so s is 0 and v3 becomes r1.
		if (point[face.v1].y < point[face.v2].y) {
			if (dv2 >= 0 && dv1 > 0) {
				s = 0;
			} else {
				s = 1;
			}
		} else {
			if (dv2 < 0) {
				s = 2;
			} else {
				s = 0;
			}
		}
		switch (s) {
		case 0:
			r1 = face.v3;
			r2 = face.v1;
			r3 = face.v2;
			break;
		case 1:
			r1 = face.v1;
			r2 = face.v2;
			r3 = face.v3;
			break;
		case 2:
			r1 = face.v2;
			r2 = face.v3;
			r3 = face.v1;
			break;
		default:
			return;
		}

		x1 = point[r1].x;
		y1 = point[r1].y;
		x2 = point[r2].x;
		y2 = point[r2].y;
		x3 = point[r3].x;
		y3 = point[r3].y;

		int k1 = y1 >> S;
		int k2 = y2 >> S;
		int k3 = y3 >> S;
		if (k3 > k2) {
			ymax = k3;
			yc = k2;
		} else {
			ymax = k2;
			yc = k3;
		}
		// Skips triangles whose top and bottom fall in the same pixel row, or that lie wholly
		// below or above the window.
		if (k1 == ymax || k1 > ylim || ymax < 0) return;
		if (ymax > ylim) ymax = ylim;

		// Edge flags are remapped with the same rotation so that e1 to e3 follow r1, r2, r3.
		if (ee != null) {
			switch (s) {
			case 0:
				e1 = ee[face.e3] == 1;
				e2 = ee[face.e2] == 1;
				e3 = ee[face.e1] == 1;
				break;
			case 1:
				e1 = ee[face.e1] == 1;
				e2 = ee[face.e3] == 1;
				e3 = ee[face.e2] == 1;
				break;
			case 2:
				e1 = ee[face.e2] == 1;
				e2 = ee[face.e1] == 1;
				e3 = ee[face.e3] == 1;
				break;
			default:
				return;
			}
		}

		if (zz != null) {
			z1 = (int) (zz[r1] * Zscale);
			z2 = (int) (zz[r2] * Zscale);
			z3 = (int) (zz[r3] * Zscale);
		}

		if (uu != null) {
			u1 = uu[r1];
			v1 = vv[r1];
			u2 = uu[r2];
			v2 = vv[r2];
			u3 = uu[r3];
			v3 = vv[r3];
		}
		if (ii != null) {
			i1 = ii[r1];
			i2 = ii[r2];
			i3 = ii[r3];
		}

		// In shadow mode only a grey color and half opacity are set, and nothing is drawn.
		if (shad) {
			col = 0x808080;
			Op = 0x80;
			return;
		}

		isTabl = tab != null;
		isFlat = ii != null;
		isText = map != null;
		isZbuf = zbuf != null;
		isGrnd = (mode & GRND) > 0;
		isCorr = (mode & CORR) > 0 && isText;
		isMagn = (mode & MAGN) > 0;
		isDist = isZbuf || isCorr;

		// Without per-vertex interpolation, a textured face uses the first vertex's intensity bits
		// as a fixed table row, and an untextured face takes one color from the table.
		if (isTabl) {
			if (!isFlat) {
				if (isText) {
					i = i1 & MSK_TAB;
				} else {
					col = tab[MSK_INT & i1 >> BIT_RGB];
				}
			}
		}
		drawF();
	}

	/**
	 * Each recorded address still holding a negative index is replaced by the blended color of its
	 * fragment list: depth-sorted with a depth buffer, or coverage-ordered without one.
	 */
	public void pixClose(Rectangle r) {
		if (!isFilt) return;
		int q;
		for (int s = 0; s < pixAdr; s++) {
			int f = pixA[s];
			if ((q = -scr[f]) > 0) scr[f] = isZbuf ? pixGet(q) : pixOrder(q);
		}
	}


	/**
	 * Blends texel c with the neighbours at t+1, t+Um+1 and t+Um+2 in quarter steps, chosen by two
	 * fraction bits of u and then two of v.
	 */
	final void getMagn() {

		int c1 = map[t + 1];
		int c2 = map[t + Um + 1];
		int c3 = map[t + Um + 2];

		if (isTabl) {
			c1 = tab[c1 | i];
			c2 = tab[c2 | i];
			c3 = tab[c3 | i];
		}
		switch (u >> 10 & 0x3) {
		case 1:
			c1 = c * 3 + c1 >> 2;
			c2 = c2 * 3 + c3 >> 2;
			break;
		case 2:
			c1 = c + c1 >> 1;
			c2 = c2 + c3 >> 1;
			break;
		case 3:
			c1 = c + c1 * 3 >> 2;
			c2 = c2 + c3 * 3 >> 2;
			break;
		default:
			c1 = c;
		}
		switch (v >> 2 + U & 0x3) {
		case 1:
			// Clearing the low bits of each channel makes every weighted sum a multiple of four,
			// so the sum cannot carry into the next channel before the shift.
			c = (c1 & 0xfcfcfe) * 3 + (c2 & 0xfcfcfe) >> 2;
			break;
		case 2:
			c = (c1 & 0xfcfcfe) + (c2 & 0xfcfcfe) >> 1;
			break;
		case 3:
			c = (c1 & 0xfcfcfe) + (c2 & 0xfcfcfe) * 3 >> 2;
			break;
		default:
			c = c1;
		}
		c &= -2;
	}

	/**
	 * Sorts the end points so p1 is the upper one, then walks one pixel row at a time and computes
	 * where the line leaves each row.
	 */
	void drawLine(Vector2D p1, Vector2D p0) {
		Vector2D p = null;

		if (p1 == null || p0 == null) return;
		if (p1.y > p0.y) {
			p = p0;
			p0 = p1;
			p1 = p;
		}
		int ye = p0.y >> S;
		if (ye < 0) return;
		if (ye > ylim) ye = ylim;
		int dy = p0.y - p1.y;
		int dx = p0.x - p1.x;
		// The slope dx/dy is scaled by 4096; for example, dx 32 over dy 16 gives 8192.
		int k = dy != 0 ? 4096 * dx / dy : 0;

		pxl = p1.x;
		xb = p1.x >> S;
		pyl = p1.y;
		yb = p1.y >> S;

		a = yb * pitch + off;
		// Steep lines (at most one pixel across per row) plot one pixel per row; flatter ones fill
		// the span from the previous row's x to the current one.
		boolean b = k >= -4096 && k <= 4096;
		int x = p1.x < 0 ? 0 : p1.x >> S;
		if (x > xlim) x = xlim;
		int xs, xall = x;
		// A horizontal line has no rows to step, so its span runs between both end points in a
		// single row.
		if (dy <= 0) {
			x = p0.x < 0 ? 0 : p0.x >> S;
			if (x > xlim) x = xlim;
			b = false;
		}
		boolean dbl = (mode & DUBL) <= 0 ? false : true;

		for (y = yb; y <= ye; y++) {
			if (y >= 0) {
				if (y == ye)
					xl = p0.x;
				else {
					ys = (y + 1) << S;
					xl = pxl + (k * (ys - pyl) >> 12);
				}
				if (xl < 0) {
					if (dx < 0)
						x = 0;
					else
						return;
				} else
					x = xl >> S;
				if (x > xlim) {
					if (dx >= 0)
						x = xlim;
					else
						return;
				}
				if (!b) {
					if (dx < 0) {
						// In double mode the next row (or next column for steep lines) is also
						// painted, giving a two-pixel line.
						if (dbl && y < ylim)
							for (xs = x; xs < xall; xs++) scr[xs + a + pitch] = col;
						for (xs = x; xs < xall; xs++) scr[xs + a] = col;
					} else {
						if (dbl && y < ylim)
							for (xs = xall; xs < x; xs++) scr[xs + a + pitch] = col;
						for (xs = xall; xs < x; xs++) scr[xs + a] = col;
					}
				} else {
					if (dbl && x < xlim)
						scr[x + a + 1] = col;
					scr[x + a] = col;
				}
			}
			xall = x;
			a += pitch;
		}
	}


	/**
	 * Copies bit 15 into bits 16 to 19, extending a 16-bit signed value to 20 bits.
	 */
	final int duv(int z) {
		if ((z & 0x8000) != 0) return z | 0xf0000;
		else return z & ~0xf0000;
	}

	final float flim(float a) {
		float b = 1;
		if (a < -b) return -b;
		if (a > +b) return +b;
		return a;
	}

	Render() {
		poly.npoints = 3;
		poly.xpoints = new int[poly.npoints];
		poly.ypoints = new int[poly.npoints];
	}

	/**
	 * A positive j sets the bits of i in mode; otherwise -1 - i, which equals ~i, clears them.
	 */
	void setMode(int i, int j) {
		if (j > 0) mode |= i;
		else mode &= -1 - i;
	}

	/**
	 * Turns a slope scaled by 4096 into the coverage gain per x step. Example: a slope of 4
	 * sub-pixels per sub-pixel gives 0x100000 / 4 = 0x40000, and any slope under 1 gives 0x100000.
	 */
	final int fdd(int d) {
		if (d < 0) d = -d;
		d >>= T;
		if (d < 1) return 0x100000;
		else return 0x100000 / d;
	}

	/**
	 * Without a depth buffer, the first fragment on a pixel starts a slot that keeps the old color
	 * in pixN. Later fragments add into the slot until the coverage would pass 255, at which point
	 * the final color is written straight to scr.
	 */
	final void pixAdd(int pix, int col) {
		int p;
		if (pixDat >= pixLim) return;
		if ((p = scr[pix]) < 0) {
			int a = -p;
			int i = pixC[a] >>> 24;
			int j = col >>> 24;
			if (i + j > 255) {
				scr[pix] = m8(pixC[a], col, 255 - i);
			} else {
				pixC[a] = m8(pixC[a], col, j) | i + j << 24;
			}
		} else {
			pixA[pixAdr++] = pix;
			pixC[pixDat] = m8(0, col, col >>> 24) | col & 0xff000000;
			pixN[pixDat] = p;
			scr[pix] = -(pixDat++);
		}
	}

	/**
	 * A fragment list is kept in decreasing depth, so its head is the nearest. On the first
	 * fragment, the existing pixel becomes a fully opaque tail entry; it keeps its buffered depth
	 * unless its low bit is set, in which case it gets 0.
	 */
	final void pixAdd(int pix, int col, int z) {
		if (pixDat >= pixLim) return;

		int i, p = 0;
		int a = 0;
		if ((i = scr[pix]) < 0) {
			a = -i;
		} else {
			pixA[pixAdr++] = pix;
			pixZ[pixDat] = (i & 1) == 0 ? zbuf[pix] : 0;
			pixC[pixDat] = i | 0xff000000;
			pixN[pixDat] = 0;
			a = pixDat++;
		}
		// Walks past entries nearer than z, so p ends on the entry the new fragment goes behind.
		while (a > 0 && z < pixZ[a]) {
			p = a;
			a = pixN[a];
		}
		// An opaque fragment nearer than all others replaces the whole list with a plain color and
		// depth.
		if (p == 0) {
			if ((col & 0xff000000) == 0xff000000) {
				scr[pix] = col & 0xffffff;
				zbuf[pix] = z;
				return;
			}
			scr[pix] = -pixDat;
		} else {
			pixN[p] = pixDat;
		}
		pixZ[pixDat] = z;
		pixC[pixDat] = col;
		pixN[pixDat] = a;
		pixDat++;
	}



	/**
	 * Fills the coverage the summed fragments left uncovered with the color kept underneath.
	 */
	final int pixOrder(int a) {
		int c = pixN[a];
		int b = pixC[a];
		return m8(b, c, 255 - (b >>> 24));
	}

	protected int z, zs, pz, dzy, dzx;
	protected int i, is, pi, diy, dix;
	protected int u, us, pu, duy, dux;
	protected int v, vs, pv, dvy, dvx;
	protected int t, ts, pt, dty, dtx;
	protected int a, c, e;

	protected int x, y, xr, dxr, xl, dxl, ddx;
	protected int x21, x31, x32, pxl, pxr, xb, ex, xs;

	protected int y21, y31, y32, pyl, pyr, yb, ey, ys;
	// working vars

	protected int fdl, fl, sxl;
	protected int fdr, fr, sxr;
	protected int fdd, fd;
	protected int xmin, xmax, fmin, fmax;

	// interpoation
	protected void drawF() {

		// Edge slopes and sub-pixel offsets are set up first, then plane gradients for depth,
		// intensity and u, v. Each scan row is filled from the left to the right edge, switching
		// edges at the middle vertex through setYc.
		y32 = y3 - y2;
		y21 = y2 - y1;
		y31 = y3 - y1;
		x21 = x2 - x1;
		x31 = x3 - x1;
		x32 = x3 - x2;

		// d is twice the signed area; zero or negative faces are degenerate or wound the other way
		// and are not drawn.
		int d = x31 * y21 - x21 * y31;
		if (d <= 0) return;

		if (y21 != 0) dxl = 16 * 256 * x21 / y21;
		if (y31 != 0) dxr = 16 * 256 * x31 / y31;
		if (y32 != 0) ddx = 16 * 256 * x32 / y32;

		c = col;

		pxl = pxr = x1;
		xb = x1 >> S;
		// ex and ey are the negated sub-pixel fractions of the top vertex, used to shift the
		// gradients to the pixel grid.
		ex = -(x1 & 0xf);

		yb = y1 >> S;
		pyl = pyr = y1;
		ey = -(y1 & 0xf);
		if (isFilt) {
			sxl = sxr = x1;
			fdl = fdd(dxl);
			fdr = -fdd(dxr);
			ed = false;
		}
		// When the top lies above the window, drawing starts at row 0; setYc runs first if the
		// middle vertex is above the window as well.
		if (yb < 0) {
			y = yc;
			if (yc < 0) setYc();
			ey -= (yb << 4);
			yb = 0;
			if (isFilt) {
				sxl = pxl + (dxl * (1 * 16 - pyl) >> 12);
				sxr = pxr + (dxr * (1 * 16 - pyr) >> 12);
			}
		}

		float F = 16f / d;
		float kx1 = F * x31;
		float kx2 = -F * x21;
		float ky1 = -F * y31;
		float ky2 = F * y21;

		if (isDist) {
			pz = z1;
			float dz = ky1 * (z2 - z1) + ky2 * (z3 - z1);
			pz += 0.0625f * dz * ex;
			dzx = (int) dz;
			if (dzx < 0) pz += dzx;
			dz = kx1 * (z2 - z1) + kx2 * (z3 - z1);
			pz += 0.0625f * dz * ey;
			dzy = (int) dz;
			if (dzy < 0) pz += dzy;
		}
		if (isFlat) {
			pi = i1;
			float di = ky1 * (i2 - i1) + ky2 * (i3 - i1);
			pi += 0.0625f * di * ex;
			dix = (int) di;
			di = kx1 * (i2 - i1) + kx2 * (i3 - i1);
			pi += 0.0625f * di * ey;
			diy = (int) di;
		}
		if (isText) {
			// Scales u, v at the second and third vertex by their depth over z1, so that the
			// values interpolate linearly. Dividing by z over z1 at sample points then restores
			// the texture coordinates. This overwrites the fields u2 to v3.
			if (isCorr) {
				float cf = 1f / z1;
				u2 *= (cf * z2);
				v2 *= (cf * z2);
				u3 *= (cf * z3);
				v3 *= (cf * z3);
			}
			// Vs and Us scale v and u so that a shift by S gives v times 2^(U+V) and a shift by T
			// gives u times 2^U.
			pv = (int) (Vs * v1);
			v21 = Vs * (v2 - v1);
			v31 = Vs * (v3 - v1);
			float dv = ky1 * v21 + ky2 * v31;
			pv += 0.0625f * dv * ex;
			dvx = (int) dv;
			dv = kx1 * v21 + kx2 * v31;
			pv += 0.0625f * dv * ey;
			dvy = (int) dv;

			pu = (int) (Us * u1);
			u21 = Us * (u2 - u1);
			u31 = Us * (u3 - u1);
			float du = ky1 * u21 + ky2 * u31;
			pu += 0.0625f * du * ex;
			dux = (int) du;
			du = kx1 * u21 + kx2 * u31;
			pu += 0.0625f * du * ey;
			duy = (int) du;
		}

		// With filtering, one extra row covers the partial pixels under the bottom edge.
		for (y = yb; y < ymax + (isFilt ? 1 : 0); y++) {
			if (y == yc) setYc();
			ys = (1 + y) << S;
			xl = pxl + (dxl * (ys - pyl) >> 12);
			xr = pxr + (dxr * (ys - pyr) >> 12);
			if (isFilt) {
				fl = fd(xl, dxl, fdl);
				fr = fd(xr, dxr, fdr);
				if (y == ymax) {
					if (y32 > 0)
						xr = xl = x3;
					else if (y32 < 0)
						xl = xr = x2;
					else {
						xl = x2;
						xr = x3;
						fdr = 0;
						fr = (y2 << S) & 0xff;
					}
				}
				// The filtered span covers everything either edge crosses between this row and the
				// last; fmin and fmax bound the pixels where the left or right ramp applies.
				if (xl < sxl) {
					xmin = xl;
					fmin = sxl;
				} else {
					xmin = sxl;
					fmin = xl;
				}
				fmin >>= S;
				if (xr > sxr) {
					xmax = xr;
					fmax = sxr;
				} else {
					xmax = sxr;
					fmax = xr;
				}
				fmax >>= S;
			} else {
				// Without filtering, a half-pixel inset of 8 units draws only pixels whose centers
				// are inside.
				xmin = xl + 8;
				xmax = xr - 8;
			}
			xmin >>= S;
			if (xmin < 0) xmin = 0;
			xmax >>= S;
			if (xmax > xlim) xmax = xlim;
			if (xmin <= xmax) {

				ys = y - yb;
				if (isDist) zs = pz + ys * dzy;
				if (isFlat) is = pi + ys * diy;
				if (isText) {
					us = pu + ys * duy;
					vs = pv + ys * dvy;
				}
				int rm = y * pitch + off;
				int xi = xmin, xend = xmax - xmin + 1;

				if (isCorr) {
					xs = xi - xb;
					z = zs + dzx * xs;
					u = us + dux * xs;
					v = vs + dvx * xs;
					float cf = (float) z1 / z;
					uf = (int) (u * cf);
					vf = (int) (v * cf);
				}

				while (xend > 0) {
					if (!isCorr) run = xend;
					else {
						// Each run is at most 16 pixels; the exact u, v at its far end are found
						// and stepped by one sixteenth of the difference.
						run = (xend > lcorr) ? lcorr : xend;
						xs = xi + lcorr - xb;
						z = zs + dzx * xs;
						u = us + dux * xs;
						v = vs + dvx * xs;
						float cf = (float) z1 / z;
						uff = (int) (u * cf);
						vff = (int) (v * cf);
						duf = uff - uf >> bcorr;
						dvf = vff - vf >> bcorr;
					}
					xend -= run;

					for (x = xi; x < xi + run; x++) {
						a = x + rm;
						xs = x - xb;
						if (isFilt) {
							if (isZbuf) {
								z = zs + dzx * xs;
								if ((scr[a] & 0xff000001) == 0 && z <= zbuf[a]) continue;
							} else if (isGrnd && (scr[a] & 0xff000001) == 0) continue;
							e = Op;
							// Coverage starts at the material opacity and is scaled by each edge
							// ramp below 0x100; an opaque 0x100 is replaced by the ramp itself.
							if (x <= fmin) {
								int xd = (x * fdl >> 12) + fl;
								if (xd < 0x100) e = e < 0x100 ? e * xd >> 8 : xd;
							}
							if (x >= fmax) {
								int xd = (x * fdr >> 12) + fr;
								if (xd < 0x100) e = e < 0x100 ? e * xd >> 8 : xd;
							}
							if (ed) {
								int xd = (x * fdd >> 12) + fd;
								if (xd < 0x100) e = e < 0x100 ? e * xd >> 8 : xd;
							}
							if (e > 0) {
								if (e >= 0xff) e = 0xff;
							} else
								continue;
						} else {
							// Without filtering, a translucent material skips every other pixel in
							// a checkerboard.
							if (Op < 0x100 && ((x ^ y) & 1) > 0) continue;
							if (isZbuf) {
								z = zs + dzx * xs;
								if ((scr[a] & 1) != 0 || z > zbuf[a])
									zbuf[a] = z;
								else
									continue;
							} else if (isGrnd && (scr[a] & 1) == 0) continue;
						}
						if (isText) {
							if (isCorr) {
								u = uf + duf * (x - xi);
								v = vf + dvf * (x - xi);
							} else {
								u = us + dux * xs;
								v = vs + dvx * xs;
							}
							// Texel index; per-pixel intensity then picks the table row above the
							// texel bits, clamped to the first or last row when it overflows.
							t = (v >> S & Vm) | (u >> T & Um);
							c = map[t];
							if (alpha && c == 0) continue;
							if (isTabl) {
								if (isFlat) {
									i = is + dix * xs;
									if ((i & MSK_OVR) != 0)
										i = (i < 0) ? 0 : MSK_TAB;
									else
										i &= MSK_TAB;
								}
								c = tab[c | i];
							}
							if (isMagn) getMagn();
						} else {
							if (isFlat) {
								i = is + dix * xs >> BIT_RGB;
								if (i < 0)
									i = 0;
								else if (i > MSK_INT) i = MSK_INT;
								c = tab[i];
							} else
								c = col;
						}
						if (!isFilt) {
							scr[a] = c;
							continue;
						}
						// Partly covered pixels, and pixels that already have a list, go to a
						// fragment list; fully covered ones are written directly.
						if (e < 0xff || scr[a] < 0) {
							if (isZbuf)
								pixAdd(a, c | e << 24, z);
							else
								pixAdd(a, c | e << 24);
						} else {
							if (isZbuf) zbuf[a] = z;
							scr[a] = c;
						}

					}

					uf = uff;
					vf = vff;
					xi += run;
				}
				if (isFilt) {
					ed = false;
					sxl = xl;
					sxr = xr;
				}
			}
		}
	}

	void drawPoint(Vector2D a) {
		if (a == null) return;
		int x = a.x >> S, y = a.y >> S;
		if (x < 0 || y < 0 || x > xlim || y > ylim) return;
		scr[y * pitch + x + off] = col;
	}

	/**
	 * With double size, the caller's rectangle is rewritten into the doubled buffer relative to
	 * dim. The matching rows of gnd are then copied over scr.
	 */
	void fillGround(Rectangle wind, Rectangle dim) {
		if (zbuf == null && gnd == null) return;
		if (dubl) {
			wind.x = (wind.x - dim.x) << 1;
			wind.y = (wind.y - dim.y) << 1;
			wind.width <<= 1;
			wind.height <<= 1;
		}
		int w = wind.width;
		int h = wind.height;
		int i = wind.y * pitch + wind.x;

		for (int y = 0; y < h; y++) {
			if (gnd != null) System.arraycopy(gnd, i, scr, i, w);
			i += pitch;
		}
	}

	/**
	 * Stores the window, resets counters and depth scale, and decides filtering. It sizes the
	 * depth buffer to scr, derives clip limits and sub-pixel half extents, and either empties rect
	 * or sets it to the window.
	 */
	void setWind(Rectangle wind) {
		copyRect(this.wind, wind);
		qface = qvert = qedge = 0;

		zmax = 0f;
		Zscale = Gsize;

		scrX = wind.x;
		scrY = wind.y;
		int w = wind.width;
		int h = wind.height;
		isFilt = (mode & FILT) > 0 && (mode & PANO) == 0;
		if (dubl) {
			w <<= 1;
			h <<= 1;
			scrX = scrY = 0;
			pitch = w;
			// Double size draws into a private buffer twice as wide and tall, with one spare row.
			int a = (pitch) * (h + 1);
			if (scr == null || scr.length < a) scr = new int[a];
		}

		if ((mode & ZBUF) != 0 && scr != null) {
			if (zbuf == null || zbuf.length < scr.length) zbuf = new int[scr.length];
		} else {
			zbuf = null;
		}
		scrW = w;
		xlim = scrW - 1;
		scrH = h;
		ylim = scrH - 1;
		scrDx = (scrW << S) / 2f;
		scrDy = (scrH << S) / 2f;
		scrSx = (xlim << S) / 2f;
		scrSy = -(ylim << S) / 2f;

		off = scrY * pitch + scrX;

		if (isFilt) pixReset();
		if ((mode & RECT) > 0)
			resetRect(rect);
		else {
			rect.x = scrX;
			rect.width = scrW;
			rect.y = scrY;
			rect.height = scrH;
		}
	}


	void setSize(Dimension size) {
		pitch = size.width;
	}

	/**
	 * Gives the coverage offset of an edge ramp at x. Edges with slope under one use the sub-pixel
	 * position directly; other edges scale the distance from the pixel center by gain d, and a
	 * falling ramp (negative d) is lifted by 0x100.
	 */
	final int fd(int x, int dx, int d) {
		int p = 0;
		if (d >= 0x100000) {
			x = 16 - x + (dx >> 9);
			p = x << 4;
		} else if (d <= -0x100000) {
			x = x - (dx >> 9);
			p = x << 4;
		} else {
			if (dx > 0) x -= dx >> 8;
			p = (8 - x >> 1) * d >> 15;
			if (d < 0) p += 0x100;
		}
		return p;
	}

	/**
	 * Walks the list from the nearest fragment, adding each by its coverage until 255 is reached;
	 * anything behind that is ignored.
	 */
	final int pixGet(int a) {
		int b;
		int s = 0;
		int p = 0;
		while (a > 0) {
			int c = pixC[a];
			int d = c >>> 24;
			if (s + d > 255) d = 255 - s;
			b = m8(p, c, d);
			p = b;
			s += d;
			if (s >= 255) break;
			a = pixN[a];
		}
		return p;
	}

	void pixReset() {
		if (pixN == null) {
			if (isZbuf) pixZ = new int[pixLim + 1];
			pixN = new int[pixLim + 1];
			pixC = new int[pixLim + 1];
			pixA = new int[pixLim + 1];
		}
		// Reuses the arrays and discards all lists; slot 0 stays the list end.
		pixDat = 1;
		pixAdr = 0;
	}

	/**
	 * Skips the work when the same material is set again. Example: BIT_RGB 8 gives MSK_RGB 0xff,
	 * MSK_TAB 0xff00 and MSK_OVR ~0xffff.
	 */
	void setMtl(Material mtl) {
		if (mtl == m0) return;
		m0 = mtl;

		map = tab = null;

	    BIT_RGB = mtl.bitRGB;
		NUM_RGB = 1 << BIT_RGB;
		MSK_RGB = NUM_RGB - 1;
		MSK_TAB = MSK_INT << BIT_RGB;
		MSK_OVR = ~(MSK_TAB | MSK_RGB);

		// Transparency 0 gives Op 0x100, which drawF treats as opaque.
		Op = 0x100 - mtl.transp;
		if ((mode & TEXT) > 0) {
			map = mtl.map;
			big = mtl.big;
			alpha = mtl.alpha;
			U = mtl.U;
			V = mtl.V;
			Um = mtl.Um;
			Vm = mtl.Vm;
			Us = (1 << U + T);
			Vs = (1 << (U + T + V - BIT_INT));
		}
		if ((mode & SELF) > 0) {
			setColor(mtl.diffuse);
		} else
			tab = mtl.tab;
	}

	/**
	 * Weighted sum of two colors scaled by 1/256; wp and wq of 128 each give their average.
	 */
	final int m8(int p, int q, int wp, int wq) {
		int a0 = (p & 0x00ff00ff) * wp + (q & 0x00ff00ff) * wq;
		int a1 = (p & 0x0000ff00) * wp + (q & 0x0000ff00) * wq;
		int a = ((a0 >> 8) & 0x00ff00fe) | ((a1 >> 8) & 0x0000ff00);
		return a;
	}

	// adds q weighted by w/256 to p
	final int m8(int p, int q, int w) {
		return p + ((q & 0x00ff00ff) * w >> 8) & 0x00ff00fe | p + ((q & 0x0000ff00) * w >> 8) & 0x0000ff00;
	}

	/**
	 * At the middle vertex row, the edge ending there is replaced by the edge from the middle
	 * vertex to the bottom: the left edge when the third vertex is lower, otherwise the right.
	 * With filtering, fdd and fd keep the old edge's ramp so that this row still fades along it.
	 */
	protected void setYc() {
		if (y32 > 0) {
			if (ed = isFilt) {
				xl = pxl + (dxl * ((1 + y << 4) - pyl) >> 12);
				fdd = fdl;
				fd = fd(xl, dxl, fdl);
				fdl = fdd(ddx);
			}
			dxl = ddx;
			pxl = x2;
			pyl = y2;
			if (x2 < sxl) sxl = x2;
		} else {
			if (ed = isFilt) {
				if (y31 == 0) {
					fdd = 0;
					fd = 0x100 - (y1 << S & 0xff);
				} else if (y32 == 0) {
					fdd = 0;
					fd = y2 << S & 0xff;
				} else {
					xr = pxr + (dxr * ((1 + y << 4) - pyr) >> 12);
					fdd = fdr;
					fd = fd(xr, dxr, fdr);
				}
			}
			dxr = ddx;
			pxr = x3;
			pyr = y3;
			if (isFilt) {
				if (x3 > sxr) sxr = x3;
				fdr = -fdd(dxr);
			}
		}
	}




	/**
	 * Nearest-neighbour resampling with 16.16 fixed steps; for example, 320 to 640 wide gives a
	 * step of 32768, so each source pixel is used twice.
	 */
	void scale(int ad[], Dimension ds, int as[], Dimension ss) {
		int sw = ss.width;
		int sh = ss.height;
		int dw = ds.width;
		int dh = ds.height;
		if (sw == dw && sh == dh) {
			System.arraycopy(as, 0, ad, 0, Math.min(as.length, ad.length));
			return;
		}
		int sy = 0;
		int spj = 0;
		int ddj = (int) (65536f * sh / dh);
		int ddi = (int) (65536f * sw / dw);
		for (int j = 0; j < dh; j++, sy += ddj, spj = (sy >> 16) * sw)
			for (int i = 0, sx = 0; i < dw; i++, sx += ddi) {
				int idx = i + j * dw;
				ad[idx] = as[spj + (sx >> 16)];
			}
	}

	static void copyRect(Rectangle d, Rectangle s) {
		d.x = s.x;
		d.width = s.width;
		d.y = s.y;
		d.height = s.height;
	}
}
