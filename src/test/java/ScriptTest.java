/*
 * Calls setText, adg and Message on a hosted applet and checks the drawn result. setText must
 * recolour the white-textured material while the green texture stays. adg must change the Main url
 * and add a text port. Message must zoom through FOV, turn through ROTX, then halt VELX and VELF
 * motion with STOP. Each test uses the models Viewer.models writes into a fresh temporary folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the applet's public methods, called on the running applet as a page's script calls them
public class ScriptTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before public void models() throws Exception { dir = Viewer.models(tmp.getRoot()); }

	@After public void close() throws Exception { Viewer.close(); }

	@Test public void setTextKeepsOtherTextures() throws Exception {
		Viewer.image(new File(dir, "white.png"), 0xe0e0e0);
		Viewer.image(new File(dir, "green.png"), 0x30d030);
		Adg m = Adg.model("CUPPIC Green", "Box Camera");
		m.tag("MATERIAL.CUPPIC.MAPNAME").str("white.png");
		m.tag("MATERIAL.Green.MAPNAME").str("green.png");
		m.cube("Box", 0, 0, 0, 40, 0, 1).turn().camera("Camera", 0, -250, 0);
		m.tag("NODE.Box.UV").i(8);
		// The UV comes from bits 0 and 2 of the vertex index, e.g. vertex 5 gets (1, 1).
		for (int v = 0; v < 8; v++) m.f(v & 1, v >> 2 & 1);
		m.save(dir, "box.adg");
		ADGview v = Viewer.host(dir, 400, 300, "Data", "box.adg");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.GREEN, 2000));
		int green = Viewer.count(Viewer.ALL, Viewer.GREEN);
		v.setText("HELLO");
		// Waits for over 100 pixels with red above 150 and blue at least 40 below green, a colour
		// neither e0e0e0 nor 30d030 has.
		assertTrue(Viewer.until(() -> Viewer.count(Viewer.ALL, c -> (c >> 16 & 255) > 150 && (c & 255) < (c >> 8 & 255) - 40) > 100));
		// The green area may shrink by fewer than 100 pixels, so the Green material must keep its
		// texture after setText.
		assertTrue(Viewer.count(Viewer.ALL, Viewer.GREEN) > green - 100);
	}

	@Test public void adgChangesUrlAndAddsPort() throws Exception {
		ADGview v = Viewer.host(dir, 400, 300, "Data", "box.adg");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.RED, 2000));
		v.adg("port.Main: url=other.adg");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.GREEN, 2000));
		v.adg("port.note: window=10,10,120,16; text=Hello");
		assertTrue(Viewer.drawn(new Rectangle(10, 10, 120, 20), Viewer.TEXT, 20));
	}

	@Test public void messageTurnsZoomsAndStops() throws Exception {
		ADGview v = Viewer.host(dir, 400, 300, "Data", "box.adg", "rangeF", "0,60");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.RED, 500));
		int red = Viewer.count(Viewer.ALL, Viewer.RED);
		// With rangeF 0,60 given on the page, FOV 0 must more than double the red area.
		v.Message("FOV", 0);
		assertTrue(Viewer.until(() -> Viewer.count(Viewer.ALL, Viewer.RED) > 2 * red));
		int[] s = Viewer.shot();
		v.Message("ROTX", .125f);
		// Any change in the buffer counts as the ROTX turn having been drawn.
		assertTrue(Viewer.until(() -> !Arrays.equals(s, Viewer.shot())));
		v.Message("VELX", 3);
		v.Message("VELF", .4f);
		Thread.sleep(100);
		// STOP gets 100 ms to take effect. Then two shots 300 ms apart must match, so the velocity
		// motion has ended.
		v.Message("STOP", 0);
		Thread.sleep(100);
		int[] t = Viewer.shot();
		Thread.sleep(300);
		assertArrayEquals(t, Viewer.shot());
	}
}
