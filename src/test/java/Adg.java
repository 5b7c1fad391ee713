import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

// writes .adg records: tag string, int32 payload length, payload (little-endian)
class Adg {
	/**
	 * out holds finished records; rec holds the payload of the record still open, if any.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream(), rec;
	String tag;

	/**
	 * Starting a record first writes out the open one, so calls can chain from one tag to the
	 * next.
	 */
	Adg tag(String t) { end(); tag = t; rec = new ByteArrayOutputStream(); return this; }
	/**
	 * Only the low 8 bits are written, so b(300) writes the same byte as b(44).
	 */
	Adg b(int v) { rec.write(v); return this; }
	/**
	 * Little-endian: s(0x1234) writes 34 12.
	 */
	Adg s(int v) { return b(v).b(v >> 8); }
	Adg i(int v) { return s(v).s(v >> 16); }
	Adg f(float... v) { for (float x : v) i(Float.floatToIntBits(x)); return this; }
	/**
	 * Each string gets a one-byte length prefix, which counts chars rather than encoded bytes.
	 */
	Adg str(String... v) { for (String x : v) { b(x.length()); rec.writeBytes(x.getBytes()); } return this; }

	void end() {
		// With no open record there is nothing to write, so bytes() and end() can safely run
		// twice.
		if (tag == null) return;
		out.write(tag.length()); out.writeBytes(tag.getBytes());
		int n = rec.size();
		// Payload length as four little-endian bytes: 300 becomes 2c 01 00 00.
		for (int k = 0; k < 32; k += 8) out.write(n >> k);
		out.writeBytes(rec.toByteArray());
		tag = null;
	}

	// a cube of 12 faces centred at (x,y,z): sides in material m1, top and bottom in m2
	Adg cube(String node, float x, float y, float z, float h, int m1, int m2) {
		tag("NODE." + node + ".TYPE").str("OBJECT");
		tag("NODE." + node + ".VERT").i(8);
		// Bits 0, 1 and 2 of v pick +h or -h on x, y and z: v=5 gives (x+h, y-h, z+h).
		for (int v = 0; v < 8; v++)
			f(x + ((v & 1) > 0 ? h : -h), y + ((v & 2) > 0 ? h : -h), z + ((v & 4) > 0 ? h : -h));
		// Six quads of vertex indices; the last two are the z-h and z+h faces.
		int[] q = {1,3,7,5, 0,4,6,2, 2,6,7,3, 0,1,5,4, 4,5,7,6, 0,2,3,1};
		tag("NODE." + node + ".FACE").i(12);
		for (int k = 0; k < 24; k += 4) {
			int m = k < 16 ? m1 : m2;
			// Each quad becomes two triangles, (0,1,2) and (0,2,3), so six quads give the 12 faces
			// declared.
			b(m).b(7).s(q[k]).s(q[k+1]).s(q[k+2]);
			b(m).b(7).s(q[k]).s(q[k+2]).s(q[k+3]);
		}
		return this;
	}

	// a camera node at (x,y,z) looking along +y
	Adg camera(String node, float x, float y, float z) {
		tag("NODE." + node + ".TYPE").str("CAMERA");
		// Rows of a 3x4 matrix: identity rotation, with the position in the last column.
		tag("NODE." + node + ".LMAT").f(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z);
		return tag("CURRENT.CAMERA").str(node);
	}

	// header records: materials and nodes (drawing starts at the first), the camera is "Camera"
	static Adg model(String mtls, String nodes) {
		Adg m = new Adg();
		String[] a = mtls.split(" "), n = nodes.split(" ");
		m.tag("INFO.MATERIAL").s(a.length).str(a);
		m.tag("INFO.NODE").s(n.length).str(n);
		return m.tag("INFO.CAMERA").s(1).str("Camera");
	}

	// the sample: a cube with sides of the given colour and a blue top, turned towards a camera 250 units away
	static Adg box(int side) {
		Adg m = model("Red Blue", "Box Camera");
		m.tag("MATERIAL.Red.DIFFUSE").i(side);
		m.tag("MATERIAL.Blue.DIFFUSE").i(0x2040ff);
		// Materials 0 and 1 follow INFO.MATERIAL order, so the sides are Red and the top and
		// bottom are Blue.
		return m.cube("Box", 0, 0, 0, 40, 0, 1).turn().camera("Camera", 0, -250, 0);
	}

	// node Box turned so that the camera sees its top and two sides
	Adg turn() {
		// Rows are of unit length, and the last column is zero, so Box stays at the origin.
		return tag("NODE.Box.LMAT").f(.866f, -.5f, 0, 0, .453f, .785f, -.423f, 0, .211f, .366f, .906f, 0);
	}

	byte[] bytes() { end(); return out.toByteArray(); }

	Adg save(File dir, String name) throws Exception {
		try (FileOutputStream o = new FileOutputStream(new File(dir, name))) { o.write(bytes()); }
		return this;
	}
}
