/*
 * Loads an AWT image's pixels into a flat ARGB int array by registering as the consumer of the
 * image's producer. start begins production once, and the producer then calls setDimensions,
 * setPixels and imageComplete. load and getSize block on this object's monitor until imageComplete
 * or setDimensions has run. When the full array cannot be allocated, pixels are subsampled by the
 * scalex/scaley factors.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

class ADGload implements ImageConsumer {
	/**
	 * Optional progress sink; null disables progress reporting.
	 */
	static ADGview app;
	private Image img;
	private ImageProducer producer;
	private boolean started;
	/**
	 * Subsampling factors start at 1 and double each time allocation fails; cur is the next scaled
	 * row that triggers a progress report.
	 */
	private int scalex = 1, scaley = 1, cur = 0;

	/**
	 * Row-major pixels with row stride d.width, plus width+1 spare entries after the last row.
	 */
	public int[] mem;
	public Dimension d;
	public boolean loaded = false;
	public ADGload(Image img) {
		producer = img.getSource();
	}
	/**
	 * Waits in one-second slices so a missed notify cannot block forever; an interrupt returns
	 * false.
	 */
	public synchronized boolean load() {
		if (loaded) return true;
		start();
		try {
			while(!loaded) wait(1000);
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	public synchronized void start() {
		if (loaded) return;
		if (!started) {
			producer.startProduction(this);
		}
		started = true;
	}
	/**
	 * Returns a copy once the size is known, or null if loading ended without dimensions.
	 */
	public synchronized Dimension getSize() {
		start();
		try {
			while(d == null && !loaded) wait(100);
		} catch(Exception e) {
			return null;
		}
		if (d == null) return null;
		return new Dimension(d);
	}
	public synchronized void stop() { if (!loaded) imageComplete(IMAGEABORTED); }

	public void setColorModel(ColorModel model) {}
	/**
	 * Example: if 4000*1000 fails, scalex becomes 2 and 2000*1000 is retried, and so on until
	 * allocation succeeds or a side reaches zero.
	 */
	public synchronized void setDimensions(int width, int height) {
		this.d = new Dimension(width, height);
		try {
			mem = new int[width*height + width + 1];
		} catch(OutOfMemoryError e) {
			System.out.println("ADGload: Can't create image " + width + "*" + height);
			mem = null;
		}
		// On lack of memory halve the longer side and retry
		if (mem == null) {
			if (width > height) {
				scalex *= 2;
				width /= 2;
				if (width == 0) return;
			} else {
				scaley *= 2;
				height /= 2;
				if (height == 0) return;
			}
			System.out.println("ADGload: new image size " + width + "*" + height);
			setDimensions(width, height);
		}
	}
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int off, int scansize) {
		int p, x1, x2, y2 = y+h;
		w/=scalex;
		x2 = x + w;
		for(; y < y2; y++, off += scansize*scaley)
			for(p = off, x1 = x; x1 < x2; x1++ , p+=scalex)
				mem[y*d.width+x1] = model.getRGB(pixels[p]&0xff);
	}
	/**
	 * Source coordinates are divided by the scale factors, and every scalex-th source pixel of
	 * every scaley-th row is kept.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize) {
		int p, x1, x2 = (x + w)/scalex, y2 = (y + h)/scaley;
		w /= scalex;
		h /= scaley;
		if (app !=null && y2 > cur) {
			// Adding 16 rows limits progress callbacks to roughly one per 16 rows.
			cur = y2 + 16;
			app.Progress(((float)y2)/d.height/scaley);
		}
		for(x /= scalex, y /= scaley; y < y2; y++, off += scansize*scaley)
			for(p = off, x1 = x; x1 < x2; x1++, p+=scalex)
				mem[y*d.width+x1] = model.getRGB(pixels[p]);
	}
	public void setHints(int hintflags) { }
	public void setProperties(Hashtable properties) {}
	/**
	 * Called by the producer on success or error, and by stop with IMAGEABORTED; it wakes any
	 * waiting load or getSize call.
	 */
	public synchronized void imageComplete(int status) {
		loaded = true;
		producer.removeConsumer(this);
		notifyAll();
	}
}
