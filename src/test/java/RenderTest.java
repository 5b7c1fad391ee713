/*
 * Renders a textured sample box in five modes, then a box lit by a dimmed lamp, then a box seen
 * through a targeted camera against an environment map. Each check reads colours from the screen
 * buffer. Viewer.main writes each model as box.adg. Viewer.close must run between the models in
 * the loop, because it resets Render.mode, Render.m0 and ADGport.def, which the applet keeps
 * statically.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import org.junit.After;
import org.junit.Test;

public class RenderTest {
	Rectangle face = new Rectangle(220, 150, 20, 20);

	@After public void close() throws Exception { Viewer.close(); }

	@Test public void modesDraw() throws Exception {
		Viewer.image(new File("tex.png"), 0x30d030);
		int plain = 0;
		for (String mode : new String[] {"TEXT", "POINT", "-FLAT", "MAGN", "SHAD"}) {
			Adg m = Adg.model("Tex", "Box Camera");
			m.tag("MATERIAL.Tex.MAPNAME").str("tex.png");
			m.cube("Box", 0, 0, 0, 40, 0, 0).turn().camera("Camera", 0, -250, 0);
			m.tag("NODE.Box.UV").i(8);
			// The UV comes from bits 0 and 1 of the vertex index, e.g. vertex 6 gets (0, 1).
			for (int v = 0; v < 8; v++) m.f(v & 1, v >> 1 & 1);
			Viewer.main(m, "data", "box.adg", "mode", mode, "BackColor", "0xffffff");
			// In POINT mode only 4 red pixels are required, not the 2000 green ones the other
			// modes must draw.
			if (mode.equals("POINT"))
				assertTrue(mode, Viewer.drawn(Viewer.ALL, Viewer.RED, 4));
			else {
				assertTrue(mode, Viewer.drawn(Viewer.ALL, Viewer.GREEN, 2000));
				// The buffer is 400 wide, so this index picks pixel (220,150). All 400 pixels of
				// the 20x20 patch must then share its colour.
				int c = Viewer.shot()[face.y * 400 + face.x];
				assertEquals(mode, 400, Viewer.count(face, p -> p == c));
				if (mode.equals("TEXT")) plain = c;
				// SHAD must colour the patch exactly as TEXT did.
				if (mode.equals("SHAD")) assertEquals(plain, c);
			}
			Viewer.close();
		}
	}

	@Test public void lightMultDims() throws Exception {
		Adg m = Adg.model("Red", "Box Lamp Camera");
		m.tag("INFO.LIGHT").s(1).str("Lamp");
		m.tag("MATERIAL.Red.DIFFUSE").i(0xff2020);
		m.cube("Box", 0, 0, 0, 40, 0, 0).turn().tag("NODE.Box.PARENT").str("", "Lamp", "");
		m.tag("NODE.Lamp.TYPE").str("LIGHT");
		m.tag("NODE.Lamp.LMAT").f(1, 0, 0, 0, 0, 1, 0, -250, 0, 0, 1, 100);
		m.tag("NODE.Lamp.MULT").f(.3f);
		Viewer.main(m.camera("Camera", 0, -250, 0), "data", "box.adg");
		assertTrue(Viewer.drawn(Viewer.ALL, c -> (c >> 16 & 255) > 60, 2000));
		// With MULT .3, at least 2000 pixels must keep red above 60, yet none may reach above 160.
		assertEquals(0, Viewer.count(Viewer.ALL, c -> (c >> 16 & 255) > 160));
	}

	@Test public void targetCameraAndBackground() throws Exception {
		new File("m").mkdir();
		Viewer.image(new File("m/sky.png"), 0x20c020);
		Adg m = Adg.model("Red Blue", "Box Camera Target");
		m.tag("MATERIAL.Red.DIFFUSE").i(0xff2020);
		m.cube("Box", 0, 0, 0, 15, 0, 1).camera("Camera", 0, 100, 0);
		m.tag("NODE.Camera.TARGET").str("Target");
		m.tag("NODE.Target.TYPE").str("TARGET");
		m.tag("ENVIRONMENT.MAP").str("sky.png").save(new File("m"), "box.adg");
		Viewer.main(null, "data", "m/box.adg");
		assertTrue(Viewer.drawn(Viewer.ALL, Viewer.RED, 1000));
		// All 1600 pixels of the top-left 40x40 corner must take the green of sky.png.
		assertTrue(Viewer.drawn(new Rectangle(0, 0, 40, 40), Viewer.GREEN, 1600));
	}
}
