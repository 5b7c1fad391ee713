/*
 * Builds the sample box from LoadTest.model with records the viewer must skip, a box locked in
 * scale, and a green cube hidden by a HIDE record. It checks that only the red box is drawn. A
 * second test cuts the file short and expects the load to finish with no model. Viewer.main writes
 * box.adg and ADGview.html into the working directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class LoadTest {
	@After public void close() throws Exception { Viewer.close(); }

	static Adg model() {
		Adg m = Adg.model("Red Green", "Box Hid Camera");
		m.tag("EXTRA.DATA");
		// b keeps only the low 8 bits, so i = 300 writes 44.
		for (int i = 0; i < 5000; i++) m.b(i);
		m.tag("INFO.OBJECT");
		for (int i = 0; i < 3500; i++) m.b(i);
		m.tag("MATERIAL.Red.DIFFUSE").i(0xff2020);
		m.tag("MATERIAL.Green.DIFFUSE").i(0x20ff20);
		m.cube("Box", -50, 0, 0, 30, 0, 0).tag("NODE.Box.PARENT").str("", "Hid", "");
		m.tag("NODE.Box.LOCK.SCL").b(7);
		m.cube("Hid", 50, 0, 0, 30, 1, 1).tag("NODE.Hid.HIDE").str("");
		return m.camera("Camera", 0, -250, 0);
	}

	@Test public void skipsRecordsHidesAndLocks() throws Exception {
		// one frame, and Hid's hide track under relative tags: NODE, Box, then .Hid one level up
		Adg m = model().tag("INFO.TRACK").s(1).tag("NODE").tag("Box").tag(".Hid").tag("THIDE").s(1).s(0).b(1);
		Viewer.main(m, "data", "box.adg");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.RED, 2000));
		// Not one green pixel may show, since Hid holds the only green faces.
		assertEquals(0, Viewer.count(Viewer.ALL, Viewer.GREEN));
	}

	@Test public void shortRecordIsRefused() throws Exception {
		Adg m = model();
		m.tag("EXTRA.DATA");
		for (int i = 0; i < 5000; i++) m.b(i);
		byte[] b = m.bytes();
		// Dropping the last 100 bytes leaves the final EXTRA.DATA record with fewer bytes than the
		// 5000 its length field declares.
		Files.write(Paths.get("box.adg"), Arrays.copyOf(b, b.length - 100));
		ADGview v = Viewer.main(null, "data", "box.adg");
		assertTrue(Viewer.until(() -> v.loaded));
		assertNull(v.port.model);
	}
}
