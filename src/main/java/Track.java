/**
 * Keyframed 3D path over q integer steps, linearly interpolated. Callers store keyframes with put,
 * then call init once to fill the empty steps and record each step's previous and next keyframe.
 * Only then does get sample a float time, which wraps with period q - 1.
 */
class Track {
    protected int q;
    protected int prev[], next[];
    protected Vector3D data[];

    public boolean put(int step, Vector3D point) {
	if (step >= q)
	    return false;
	data[step] = point;
	return true;
    }

    public Vector3D get(float ftime) {
	if (q <= 1)
	    return data[0];
	// For example, with q = 5 and keyframes at 0 and 3, ftime 6.5 gives index 2, so prev = 0, next
	// = 3, and the fraction is (6.5 % 4 - 0) / 3 ≈ 0.83.
	int index = ((int) ftime) % (q - 1);
	int prev = this.prev[index], next = this.next[index];
	if (prev == next)
	    return data[prev];
	Vector3D d = new Vector3D(data[next]).sub(data[prev])
  ;
	d.mul((ftime %(q - 1) - prev) / (next - prev));
	return new Vector3D(data[prev]).add(d);
    }

    public Track(int size) {
	q = size;
	prev = new int[q];
	next = new int[q];
	data = new Vector3D[q];
    }

    public void init(Vector3D initial) {
	if (q == 0)
	    return;
	Vector3D start = new Vector3D(initial);
	int index = 0;
	if (data[index] == null)
	    data[index] = start;
	else
	    start = data[index];
	while (index < q - 1) {
	    int previous = index++;
	    while (index < q && data[index] == null)
		index++;
	    for (int i = previous; i < index; i++) {
		data[i] = data[previous];
		prev[i] = previous;
		// After the last keyframe, index runs to q, so the trailing steps point at q - 1, which
		// holds a copy of that keyframe and gives zero motion.
		next[i] = index < q ? index : q - 1;
	    }
	}
    }
}
