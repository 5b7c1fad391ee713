/*
 * Hosts the sample box on a 504x304 page with panel.jpg and slider.jpg copied beside it. It waits
 * for the red sides, then checks the panel flag, the slider3 port's memory and the colour of the
 * top strip. Last, it checks that a slider drag changes the model view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@After public void close() throws Exception { Viewer.close(); }

	@Test public void panelPage() throws Exception {
		File dir = tmp.getRoot();
		for (String s : new String[] {"panel.jpg", "slider.jpg"})
			Files.copy(new File(System.getProperty("basedir"), "sample/" + s).toPath(), new File(dir, s).toPath());
		Adg.box(0xff2020).save(dir, "box.adg");
		ADGview v = Viewer.host(dir, 504, 304, "Data", "box.adg", "Panel", "1", "Title", "Box");
		Rectangle main = new Rectangle(14, 13, 380, 210);
		assertTrue(Viewer.drawn(main, Viewer.RED, 2000));
		assertTrue(v.panel);
		assertNotNull(ADGport.get("slider3").mem);
		// Every one of the 504 * 13 = 6552 pixels above the main view must have blue above 100 and
		// red below 100.
		assertEquals(504 * 13, Viewer.count(new Rectangle(0, 0, 504, 13), c -> (c & 255) > 100 && (c >> 16 & 255) < 100));
		// dragging a slider turns the model and leaves the other sliders drawn
		int red = Viewer.count(main, Viewer.RED);
		Viewer.drag(420, 100, 480, 100);
		assertTrue(Viewer.until(() -> Math.abs(Viewer.count(main, Viewer.RED) - red) > 500));
		// 91 * 14 * 2 - 50 = 1224 pixels in the slider column must still have blue below 150 and
		// green above 150.
		assertTrue(Viewer.count(new Rectangle(408, 149, 91, 70), c -> (c & 255) < 150 && (c >> 8 & 255) > 150) > 91 * 14 * 2 - 50);
	}
}
