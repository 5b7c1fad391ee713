import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import javax.imageio.ImageIO;

// starts ADGview as a user does (ADGview.main on ./ADGview.html, or the host stand-in on a page)
// and stops it, resetting the static state that the applet keeps
class Viewer {
	/**
	 * A channel counts only when it exceeds both others by more than 60.
	 */
	static final IntPredicate RED = c -> (c >> 16 & 255) > (c >> 8 & 255) + 60 && (c >> 16 & 255) > (c & 255) + 60;
	static final IntPredicate GREEN = c -> (c >> 8 & 255) > (c >> 16 & 255) + 60 && (c >> 8 & 255) > (c & 255) + 60;
	static final IntPredicate BLUE = c -> (c & 255) > (c >> 16 & 255) + 60 && (c & 255) > (c >> 8 & 255) + 60;
	static final IntPredicate TEXT = c -> (c & 0xffffff) == 0xe6e6e6;	// a text port's letters
	/**
	 * The bottom 20 rows are left out.
	 */
	static final Rectangle ALL = new Rectangle(0, 0, 400, 280);	// a 400x300 view above the licence banner
	static ADGview v;
	static Throwable crash;

	static {
		// Errors on any thread, such as the render thread, are kept for close to throw;
		// ThreadDeath is ignored.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (!(e instanceof ThreadDeath)) crash = e; });
	}

	// writes an applet page; params are name, value pairs
	static File page(File dir, String name, int w, int h, String... params) throws Exception {
		File f = new File(dir, name);
		try (FileWriter o = new FileWriter(f)) {
			// Values are quoted and names are not, so a name cannot hold a space.
			o.write("<applet code=ADGview width=" + w + " height=" + h + ">\n");
			// Params must come in pairs; an odd count throws.
			for (int i = 0; i < params.length; i += 2)
				o.write("<param name=" + params[i] + " value=\"" + params[i+1] + "\">\n");
			o.write("</applet>\n");
		}
		return f;
	}

	// standalone: model saved as box.adg beside ./ADGview.html
	static ADGview main(Adg model, String... params) throws Exception {
		// Null leaves any existing ./box.adg in place.
		if (model != null) model.save(new File("."), "box.adg");
		page(new File("."), "ADGview.html", 400, 300, params);
		ADGview.main(new String[0]);
		// Later helpers act on v.
		return v = ADGport.app;
	}

	// the red sample as box.adg and a green one as other.adg
	static File models(File dir) throws Exception {
		Adg.box(0xff2020).save(dir, "box.adg");
		Adg.box(0x20ff20).save(dir, "other.adg");
		return dir;
	}

	static ADGview host(File dir, int w, int h, String... params) throws Exception {
		AppletHost.start(page(dir, "page.html", w, h, params).getPath());
		return v = ADGport.app;
	}

	// a user's click at x, y of the applet, after the pointer has rested there
	static boolean click(int x, int y) {
		return drag(x, y, x, y);
	}

	static boolean drag(int x, int y, int x1, int y1) {
		try {
			Robot r = new Robot();
			Point p = v.getLocationOnScreen();
			r.mouseMove(p.x + x, p.y + y);
			// The pointer rests before the press.
			Thread.sleep(300);
			r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// A click makes no moves; a drag moves in 10 steps 30 ms apart, so 420 to 480 moves 6
			// pixels per step.
			for (int i = 1; i <= 10 && (x != x1 || y != y1); i++, Thread.sleep(30))
				r.mouseMove(p.x + x + (x1 - x) * i / 10, p.y + y + (y1 - y) * i / 10);
			r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// Gives the release time to be handled before the test reads the screen.
			Thread.sleep(300);
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void image(File f, int rgb) throws Exception {
		BufferedImage i = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		// 256 steps fill the 16x16 image: x&15 is the column and x>>4 is the row.
		for (int x = 0; x < 256; x++) i.setRGB(x & 15, x >> 4, rgb);
		ImageIO.write(i, "png", f);
	}

	static boolean until(BooleanSupplier c) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, and returns false on timeout.
		for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; Thread.sleep(20))
			if (c.getAsBoolean()) return true;
		return false;
	}

	// pixels of the screen buffer inside r that match p, between frames
	static int count(Rectangle r, IntPredicate p) {
		synchronized (v) {
			int n = 0, w = v.d.width;
			int[] s = v.g.scr;
			// r must lie within the buffer, which is indexed y*width+x.
			for (int y = r.y; y < r.y + r.height; y++)
				for (int x = r.x; x < r.x + r.width; x++)
					if (p.test(s[y * w + x])) n++;
			return n;
		}
	}

	// a copy of the screen buffer, between frames
	static int[] shot() {
		synchronized (v) { return v.g.scr.clone(); }
	}

	static boolean drawn(Rectangle r, IntPredicate p, int min) throws Exception {
		// count runs only once the view is loaded.
		return until(() -> v.loaded && count(r, p) >= min);
	}

	static void close() throws Exception {
		// Nothing to do when a test failed before any viewer started.
		if (v == null) return;
		// the render thread stops itself, out of any lock, when its sleep is interrupted
		java.lang.reflect.Field f = ADGview.class.getDeclaredField("thread");
		f.setAccessible(true);
		Thread t = (Thread)f.get(v);
		// Waits at most 5 s.
		if (t != null) { t.interrupt(); t.join(5000); }
		v.destroy();
		((Window)v.getParent()).dispose();
		v = null;
		// Statics are reset so the next test starts with the defaults.
		Render.mode = 0x6025dc;
		Render.m0 = null;
		ADGport.def = new ADGport();
		Throwable c = crash;
		crash = null;
		// Thrown only after cleanup, so the next test still starts clean.
		if (c != null) throw new AssertionError("uncaught " + c, c);
	}
}
