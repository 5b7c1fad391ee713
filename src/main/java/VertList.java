/**
 * Singly linked list node holding a face index.
 */
class VertList {
    int face;
    VertList next;
    public String toString() {
	return "[" + face + " " + (next != null) + "]";
    }
}
