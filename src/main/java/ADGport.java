/*
 * Keeps a registry of display ports keyed by URL, each drawn as a decoded 2D image, as a rendered
 * text label, or as a 3D model. All ports share one static enumeration cursor (eports, eport,
 * emode) that first, next, searchActive and searchVisible reset, so nested loops over ports would
 * disturb each other. loadActive fills pixels or models for active ports. control and controlAll
 * use each port's links to show or hide the target ports by an angle. rasterAll and renderAll add
 * changed areas to the app's unionRect and draw 3D ports before 2D ones.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

class ADGport {
	/**
	 * Render kinds; 0 means the port has nothing to draw.
	 */
	static final int R2D = 2, R3D = 3;

	/**
	 * Template port: put("*") returns it, and each new port is built as a copy of it.
	 */
	static ADGport def = new ADGport();
	static Hashtable ports;
	static ADGview app;

	String name, url, info, text, gndName;
	Range rangeX, rangeY, rangeF;
	Rectangle window = new Rectangle();
	/**
	 * renderMode captures Render.mode at construction and is written back by setActive(boolean).
	 */
	int gndColor, frames = 0, render = R3D, renderMode = Render.mode;
	boolean visible = false, active = false, slave = false, changed = true;
	float scaleTime = 0, scaleStep = 0.05f;

	Rectangle scaleRect[];

	Slider slider;
	Hashtable links;
	Node node;
	Model3D model;
	int mem[];
	Rectangle rect = new Rectangle();
	/**
	 * Shared cursor state; emode 0 visits all ports, 1 only active ones and 2 only visible ones.
	 */
	static Enumeration eports, elinks;
	static int emode;
	static ADGport eport;
	static ADGlink elink;

	boolean isActive() { return active; }
	/**
	 * Among active, non-hidden ports whose window holds the point, a port with pixels replaces any
	 * earlier pick, while a port without pixels is taken only if nothing was found yet.
	 */
	static ADGport checkIcon(int x, int y, boolean rb) {
		if (ports == null) return null;
		ADGport port = null, p;
		for(Enumeration e = ports.elements(); e.hasMoreElements();)
			if ((p = (ADGport)e.nextElement()).active && (!p.slave || p.visible) && p.window.inside(x, y))
				if (p.mem == null) { if (port == null) port = p; } else {
					if (!p.slave) p.visible = true;
					if (p.slider != null && app.pressed) p.slider.setControl(x, y, rb);
					port = p;
				}
		return port;
	}
	/**
	 * Each link whose target port is active sets the target's visibility from a1. Example: min 10,
	 * max 50, a1 30 gives visible. When min > max, visibility needs max < a1 < min. Equal bounds
	 * leave the target visible.
	 */
	void control(float a1, float a2) {
		if (!active || !visible || links == null) return;
		boolean b = false;
		for(Enumeration e = links.elements(); e.hasMoreElements();) {
			ADGlink l = (ADGlink)e.nextElement();
			if (scaleRect == null && l.sound != null && model.nframe % (model.qframe - 1) == l.frame) app.play(l.sound);
			if (l.url == null) continue;
			ADGport p = (ADGport)ports.get(l.url);
			if (p == null || !p.active) continue;
			b = true;
			if (l.angle != null) {
				if (l.angle.min < l.angle.max) b = a1 > l.angle.min && a1 < l.angle.max;
				else if (l.angle.min > l.angle.max) b = a1 < l.angle.min && a1 > l.angle.max;
			}
			p.changed |= p.visible != b;
			// A port that becomes hidden has its old window added to unionRect so the area behind
			// it is redrawn.
			if (p.visible && !b) app.unionRect.add(p.window);
			p.visible = b;
		}
	}
	static ADGport put(String url) {
		if (url.equals("*")) return def;
		if (ports == null) ports = new Hashtable();
		ADGport port = (ADGport)ports.get(url);
		if (port == null) {
			ports.put(url, port = new ADGport(def));
			port.name = url;
		}
		return port;
	}
	boolean loaded() {
		if (render == 0 || (render == R2D && mem != null) || (render == R3D && model != null)) return true;
		return false;
	}
	/**
	 * The 3D pass comes first so that 2D images and labels are drawn over the model output.
	 */
	static void renderAll() {
		if (ports == null) return;
		for(ADGport port = searchVisible(); hasMore(); port = next())
			if (port.model != null) port.render();
		for(ADGport port = searchVisible(); hasMore(); port = next())
			if (port.model == null) port.render();
	}
	boolean load() {
		if (render == 0) return false;
		app.showInfo("Loading Port " + name + " :   " + url);
		System.out.println("Loading Port " + name + " :   " + url);
		visible = false;
		if (render == R2D) {
			if (!slave) visible = true;
			if (mem != null) return true;
			if (url != null) {
				// After getPixels, d's fields are read as the full image size.
				Dimension d = new Dimension(-1,-1);
				mem = app.getPixels(url, d);
				window.width = d.width;
				// A preset window height marks one frame of a vertical strip. Example: a
				// 300-pixel-high image with height 100 gives frames = 2, the last frame index.
				if (window.height == 0) window.height = d.height;	// No multiple frames
				else {
					frames = d.height/window.height - 1;
					if (slider != null) slider.setFrames(frames);
				}
			} else {
				// Text is measured on a 1x1 image first so the label image can be sized exactly.
				final int inset = 2;
				Image img = app.createImage(1, 1);
				Graphics g = img.getGraphics(), ag = app.getGraphics();
				Font f = ag.getFont();
				ag.dispose();
				f = new Font("Helvetica", Font.BOLD, window.height > 11 ? window.height : f.getSize());
				g.setFont(f);
				FontMetrics fm = g.getFontMetrics();
				int w = fm.stringWidth(text) + inset*2, h = fm.getHeight() + inset*2, x = inset, y = fm.getAscent() - inset + 1;
				if (window.width == 0) window.width = w;
				if (window.height == 0) window.height = h;
				// A preset window larger than the text is centred on it, then the window shrinks
				// to the text size plus the inset on each side.
				if (w < window.width) window.x += (window.width - w) / 2;
				if (h < window.height) window.y += (window.height - h) / 2;
				window.width = w = Math.min(window.width, w) + inset*2;
				window.height = h = Math.min(window.height, h) + inset*2;
				g.dispose();
				img = app.createImage(w, h);
				g = img.getGraphics();
				g.setFont(f);
				boolean linkflag = name.equals("infp");
				g.setColor(Color.black);
				g.fillRect(0, 0, w, h);
				g.setColor(Color.white);
				g.drawString(text, x, y);
				g.dispose();
				// Reads the drawn label back into an int array through ADGload.
				ADGload load = new ADGload(img);
				if (load.getSize() != null) {
					load.load();
					mem = load.mem;
				}
				if (mem == null) {
					System.err.println("Can't create text :  " + text);
					text = null;
					render = 0;
					return false;
				}
				int shadow = (linkflag ? app.LinkShadow.getRGB() : app.TitleShadow.getRGB()) & 0xFFFFFF,
					color = (linkflag ? app.LinkColor.getRGB() : app.TitleColor.getRGB()) & 0xFFFFFF;
				// Reduce to brightness and drop dim pixels
				for(x = 0; x < mem.length; x++) {
					y = mem[x] & 0xFFFFFF;
					mem[x] = y != 0 ? Math.max(Math.max(Math.max(0, y&0xFF), (y>>8)&0xFF), (y>>16)&0xFF) : 0;
					if (mem[x] < 128) mem[x] = 0;
				}
				// Walking from the bottom-right means shadow pixels written to the right and below
				// sit at positions already visited, so they are never taken for text. The spare
				// width+1 entries in ADGload's array keep p+w+1 in range on the last row.
				for(y = h - 1; y >= 0; y--)
					for(x = w - 1; x >=0; x--) {
						int p = y*w + x;
						if (mem[p] != 0) {
							int c = shadow;
							if (x < w - 1 && mem[p + 1] == 0) mem[p+1] = c;
							// Link labels (name "infp") get only a right-hand shadow unless
							// app.panel is set.
							if (app.panel || !linkflag) {
								if (mem[p + w] == 0) mem[p+w] = c;
								if (x < w - 1 && mem[p + w + 1] == 0) mem[p+w+1] = c;
							}
							mem[p] = color;
						}
					}
			}
		} else if (render == R3D) {
			if (url == null) return false;
			visible = true;
			if (model != null) return true;
			// Sets the app's data path to the URL's directory.
			if (url.lastIndexOf('/') >= 0) app.dataPath = url.substring(0, url.lastIndexOf('/') + 1);
			try {
				model = new Model3D(app.g);
				if (!model.loadADG(url)) throw new Exception();
				// The ground is loaded from the first model that names one, and only while none is
				// set.
				if (app.gndName == null && model.gndName != null) { app.gndName = app.dataPath + model.gndName; app.loadGround(); }
			} catch  (Exception e) {
				e.printStackTrace();
				app.error("Data error...");
				model = null;
				return false;
			}
			setLinkObject();
		} else return false;
		return true;
	}
	boolean isVisible() { if (active && visible) return true; else return false; }
	/**
	 * Moves the shared cursor forward to the next visible port.
	 */
	static boolean hasVisible() {
		if (eport == null) return false;
		while(hasMore() && !eport.isVisible()) next();
		return hasMore();
	}
	/**
	 * Clears every slave flag, then marks each port targeted by any link as a slave.
	 */
	static void initAll() {
		if (ports == null) return;
		resetAll();
		for(ADGport port = first(); hasMore(); port = next()) port.slave = false;
		for(ADGport port = first(); hasMore(); port = next()) port.setLinkSlave();
	}
	/**
	 * Activates link target ports, except 3D ones.
	 */
	void setLinkActive() {
		for(ADGlink lk = firstLink(); hasLink(); lk = nextLink())
			if (lk.url != null) {
				ADGport port = (ADGport)ports.get(lk.url);
				if (port != null && port.render != R3D)
					port.active = true;
			}
	}
	/**
	 * The count only chooses the progress and cursor state. Ports are then loaded with all 2D
	 * ports before all 3D ports.
	 */
	static boolean loadActive() {
		if (ports == null) return false;
		int load = 0;
		for(ADGport port = first(); hasMore(); port = next())
			if (port.active && !port.loaded()) load++;
		if (load == 0) {
			app.setProgress(0, 0);
		} else {
			app.setProgress(0, 0.05f);
			app.setCursor(app.cursorWait);
		}
		for(ADGport port = first(); hasMore(); port = next())
			if (port.active && port.render == R2D) port.load();
		for(ADGport port = first(); hasMore(); port = next())
			if (port.active && port.render == R3D) port.load();
		return true;
	}
	static boolean isEmpty() {
		if (ports != null) return false;
		return true;
	}

	static void setChanged() {
		if (ports == null) return;
		for(ADGport port = searchVisible(); hasMore(); port = next()) port.changed = true;
	}
	boolean hasLink() {
		if (elink == null) return false;
		return true;
	}
	void setActive(boolean flag) {
		active = flag;
		Render.mode = renderMode;
	}
	static void setActive() {
		if (ports == null) return;
		for(ADGport port = first(); hasMore(); port = next())
			if (!port.slave && port.render == R2D) port.active = true;
	}
	void setLinkSlave() {
		for(ADGlink lk = firstLink(); hasLink(); lk = nextLink())
			if (lk.url != null) {
				ADGport port = (ADGport)ports.get(lk.url);
				if (port != null) port.slave = true;
			}
	}
	static void unactivateAll() {
		if (ports == null) return;
		for(ADGport port = first(); hasMore(); port = next()) port.unactivate();
		System.gc();
	}
	static void controlAll(float a1, float a2) {
		if (ports == null) return;
	
		for(ADGport port = searchVisible(); hasMore(); port = next())
			if (port.links != null) port.control(a1, a2);
	}
	static void rasterAll() {
		if (ports == null) return;
		for(ADGport port = searchVisible(); hasMore(); port = next())
			if (port.model != null) port.raster();
		for(ADGport port = searchVisible(); hasMore(); port = next())
			if (port.model == null) port.raster();
	}
	/**
	 * Example: url "a/b.adg" gives R3D, "x.gif" gives R2D, and no URL with text gives a 2D text
	 * label.
	 */
	void reset() {
		changed = true;
		active = visible = false;
		mem = null;
		scaleRect = null;
		model = null;
		if (url == null) render = 0;
		else render = url.lastIndexOf(".adg") > 0 ? R3D : R2D;
		if (render == 0 && text != null) render = R2D;
	}
	static ADGport get(ADGlink l) { if (ports == null || l == null || l.url == null) return null; else return (ADGport)ports.get(l.url);}
	static ADGport get(String url) { if (ports == null || url == null) return null; else return (ADGport)ports.get(url);}
	public String toString() { return "Data " + name; }
	ADGport() {}
	/**
	 * Window and ranges are copied, while the links table is the same object as the source's.
	 */
	ADGport(ADGport port) {
		url = port.url;
		info = port.info;
		links = port.links;
		renderMode = port.renderMode;
		if (port.window != null) window = new Rectangle(port.window);
		if (port.rangeX != null) rangeX = new Range(port.rangeX);
		if (port.rangeY != null) rangeY = new Range(port.rangeY);
		if (port.rangeF != null) rangeF = new Range(port.rangeF);
	}
	/**
	 * With app.cash equal to 0, deactivation also drops pixels and model so they can be reclaimed.
	 */
	void unactivate() { active = false; visible = false; if (app.cash == 0) { mem = null; model = null; } }
	/**
	 * Needs a non-empty ports table, because eport is dereferenced straight away.
	 */
	static ADGport searchActive() { first(); emode = 1; if (eport.isActive()) return eport; return next(); }
	/**
	 * A 3D port unites the model's dirty rectangle, grown by 2 pixels and clipped to its window,
	 * with its own rect. A 2D port is marked changed when a slider moves or when its area meets
	 * app.port's rect.
	 */
	void raster() {
		if (model != null) {
			model.raster();
			rect.add(app.g.rect);
			rect.grow(2, 2);
			rect = rect.intersection(window);
		} else {
			if (slider != null) {
				slider.raster();
				changed |= slider.changed;
			}
			rect.add(window);
			changed |= app.port.rect.intersects(rect);
		}
		if (changed) app.unionRect.add(rect);
	}
	static ADGport first() {
		emode = 0;
		eports = ports.elements();
		return eport = next();
	}
	ADGlink getVisibleLink() {
		if (!isVisible() || links == null || links.isEmpty()) return null;
		if (model != null && model.pick != null) return model.pick.link;
		else return (ADGlink)links.elements().nextElement();
	}
	/**
	 * With emode 1 or 2, ports that fail the filter are skipped, and null marks the end.
	 */
	static ADGport next() {
		do {
			eport = eports.hasMoreElements() ? (ADGport)eports.nextElement() : null;
			if (emode == 0 || eport == null) return eport;
		} while ((emode == 1 && !eport.isActive()) || (emode == 2 && !eport.isVisible()));
		return eport;
	}
	static boolean hasMore() { if (eport == null) return false; return true; }
	void render() {
		int p = 0;
		if (model != null) {
			model.render();
			rect = rect.intersection(window);
			if (app.g.dubl) app.scaleFrame(rect, window);
			Render.copyRect(rect, app.g.rect);
			return;
		}
		// Example: slider frame 2 in a 100x50 window starts at pixel offset 10000.
		if (slider != null) p = slider.getFrame() * window.width * window.height;
		if (changed || app.unionRect.intersects(window)) {
			app.fillImg(mem, window, url == null, p);
		}
		changed = false;
		Render.copyRect(rect, window);
	}
	static void resetAll() {
		if (ports == null) return;
		for(ADGport port = first(); hasMore(); port = next()) port.reset();
		System.gc();
	}
	void setLinkObject() {
		for(ADGlink lk = firstLink(); hasLink(); lk = nextLink())
			if (lk.object != null) {
				lk.node = model.getNode(lk.object);
				if (lk.node != null) lk.node.link = lk;
			}
	}
	void setWindow(ADGport port) {
		if (port != null && scaleRect == null) return;
		
	}
	/**
	 * The interpolation weight is the square of the pre-increment time. Example: time 0.5 gives t
	 * = 0.25. Once t reaches 1 (about 21 calls at step 0.05), the window becomes scaleRect[1] and
	 * the animation stops.
	 */
	void setWindow() {
		if (this.scaleRect != null) {
			float f1 = this.scaleTime;
			this.scaleTime += scaleStep;
			float t = f1*f1;
			if (t < 1) {
				window.x = (int)(scaleRect[0].x*(1-t) + scaleRect[1].x*t);
				window.y = (int)(scaleRect[0].y*(1-t) + scaleRect[1].y*t);
				window.width = (int)(scaleRect[0].width*(1-t) + scaleRect[1].width*t);
				window.height = (int)(scaleRect[0].height*(1-t) + scaleRect[1].height*t);
			} else {
				window = scaleRect[1];
				scaleRect = null;
			}
		}
	}
	/**
	 * Looks up by key first, then by matching url field, and falls back to the first 3D port. Each
	 * loop leaves p null when it finds nothing.
	 */
	static ADGport find(ADGlink link) {
		if (ports == null) return null;
		ADGport p = null;
		boolean b = link != null && link.url != null;
		if (b) p = (ADGport)ports.get(link.url);
		if (p == null && b)
			for(p = first(); hasMore(); p = next())
				if (link.url.equals(p.url)) break;
		if (p == null) for(p = first(); hasMore(); p = next()) if (p.render == R3D) break;
		return p;
	}
	/**
	 * Uses the shared static link cursor, so hasLink reflects whichever port last called firstLink
	 * or nextLink.
	 */
	ADGlink firstLink() {
		if (links == null) return null;
		elinks = links.elements();
		return elink = nextLink();
	}
	ADGlink nextLink() { return elink = elinks.hasMoreElements() ? (ADGlink)elinks.nextElement() : null; }
	static ADGport searchVisible() { first(); emode = 2; if (eport.isVisible()) return eport; return next(); }
	static boolean hasActive() {
		if (eport == null) return false;
		while(hasMore() && !eport.isActive()) next();
		return hasMore();
	}
}
