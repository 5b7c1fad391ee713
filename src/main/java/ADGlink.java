/*
 * Holds one link's URL, target, object, angle range, frame, node and sound; copies carry only URL,
 * angle, object and frame.
 */
import java.applet.AudioClip;

class ADGlink {
	public String toString() {
		return "Link "+url;	
	}
	static ADGlink def = new ADGlink();
	String url;
	String target;
	String object;
	Range angle;
	int frame;
	Node node;
	AudioClip sound;
	ADGlink() {}
	ADGlink(ADGlink l) {
		url = l.url;
		angle = l.angle;
		object = l.object;
		frame = l.frame;
	}
}
