/*
 * Titled AWT frame whose window-destroy event disposes it and exits the program; all other events
 * go to Frame's default handling.
 */
import java.awt.Event;
import java.awt.Frame;

class FrameWnd extends Frame {
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
						case Event.WINDOW_DESTROY:
								dispose() ;
                System.exit(0) ;
                return true;
						default:
                return super.handleEvent(evt) ;
        }
    }
    public FrameWnd (String title) {
        super(title);
    }
}
