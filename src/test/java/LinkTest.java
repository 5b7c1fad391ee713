/*
 * Drives links between ports through clicks and Message calls. An object link swaps the Main port
 * for a second port and back. A click on the licence banner below the model goes to the banner,
 * not the model. An angle-range link hides a thumbnail port and shows it again. Each test hosts
 * the red box.adg and green other.adg that Viewer.models writes into a fresh temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before public void models() throws Exception { dir = Viewer.models(tmp.getRoot()); }

	@After public void close() throws Exception { Viewer.close(); }

	@Test public void objectLinkShowsOtherPortAndBack() throws Exception {
		ADGview v = Viewer.host(dir, 400, 300, "Data", "box.adg", "ADG",
			"port.Main: info=Box; link.Box.url=second; link.Box.object=Box; port.second: url=other.adg; info=Other; link.Box.url=Main; link.Box.object=Box");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.RED, 2000));
		// The centre of the 400x300 view falls on Box, whose link on Main leads to port second,
		// which shows the green other.adg.
		Viewer.click(200, 160);
		assertTrue(Viewer.until(() -> Viewer.count(Viewer.ALL, Viewer.GREEN) > 2000));
		assertEquals("second", v.port.name);
		// After the switch, the link on Main's Box still names second, so the next click on port
		// second's own link returns to Main.
		assertEquals("second", ((ADGlink)ADGport.get("Main").links.get("Box")).url);
		Viewer.click(200, 160);
		assertTrue(Viewer.until(() -> Viewer.count(Viewer.ALL, Viewer.RED) > 2000));
		assertEquals("Main", v.port.name);
	}

	@Test public void bannerOverModelTakesClick() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		Viewer.host(dir, 400, 300, "Data", "box.adg");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.RED, 2000));
		try {
			// Output is captured only around the click, so o holds just what that click printed.
			System.setOut(new PrintStream(o, true));
			// y = 290 lies below Viewer.ALL, which ends at 280, so the click lands on the banner
			// strip.
			Viewer.click(200, 290);
		} finally {
			System.setOut(out);
		}
		assertTrue(o.toString(), o.toString().contains("showDocument http://www.sample-studio.example/licenses/non-commercial.html"));
	}

	@Test public void angleLinkHidesPortAndClearsIt() throws Exception {
		ADGview v = Viewer.host(dir, 400, 300, "Data", "box.adg", "Window", "0,0,300,300", "ADG",
			"port.Main: link.t.url=thumb; link.t.rangeX=-45,45; port.thumb: window=310,20,80,20; text=Thumb");
		Rectangle t = new Rectangle(310, 20, 80, 20);
		assertTrue(Viewer.drawn(t, Viewer.TEXT, 20));
		// By the check in the loop below, ROTX a turns the node to 360 * a degrees. Here .25 gives
		// 90 degrees, outside link t's rangeX of -45,45.
		v.Message("ROTX", .25f);
		assertTrue(Viewer.until(() -> !ADGport.get("thumb").visible));
		assertTrue(Viewer.until(() -> Viewer.count(t, Viewer.TEXT) == 0));
		// once round, in steps each near the last, to 360 plus a few degrees: shown again
		for (float a : new float[] {.5f, .75f, 1.02f}) {
			v.Message("ROTX", a);
			// Each step must come within 3 degrees of its target before the next is sent, e.g.
			// 1.02 needs rot.z above 367.2 - 3 = 364.2.
			assertTrue(Viewer.until(() -> v.port.model.curnode.rot.z > 360 * a - 3));
		}
		assertTrue(Viewer.until(() -> ADGport.get("thumb").visible));
		assertTrue(Viewer.drawn(t, Viewer.TEXT, 20));
	}
}
