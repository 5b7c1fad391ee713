/*
 * Runs the viewer standalone from ./ADGview.html. One test draws the sample box in INFO mode and
 * expects red sides and a blue top. The other gives no data and expects red message pixels on
 * screen.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class StandaloneTest {
	@After public void close() throws Exception { Viewer.close(); }

	@Test public void drawsModel() throws Exception {
		Viewer.main(Adg.box(0xff2020), "data", "box.adg", "mode", "INFO");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.RED, 2000));
		assertTrue(Viewer.count(Viewer.ALL, Viewer.BLUE) > 1000);
	}

	@Test public void missingDataShowsMessage() throws Exception {
		ADGview v = Viewer.main(null, "Info", "none");
		assertTrue(Viewer.until(() -> {
			try {
				// Captures the applet from the screen and counts pure 0xff0000 pixels in its
				// top-left 200x30. A capture error only retries until the 10-second limit in
				// until.
				BufferedImage s = new Robot().createScreenCapture(new Rectangle(v.getLocationOnScreen(), v.getSize()));
				int n = 0;
				for (int y = 0; y < 30; y++)
					for (int x = 0; x < 200; x++)
						if ((s.getRGB(x, y) & 0xffffff) == 0xff0000) n++;
				return n > 20;
			} catch (Exception e) { return false; }
		}));
	}
}
