/**
 * Keeps a running mean of the last num floats in a circular buffer: get(f) overwrites the oldest
 * slot, adjusts the running sum and returns sum/num. After reset() the first sample fills every
 * slot, so get(6) on a 3-slot filter returns 6. minimum() and maximum() scan the whole buffer.
 */
class FilterFloat {
	float data[], sum;
	int num, count;
	void open(int num) {
		this.num = num;
		data = new float[this.num];
		reset();
	}
	void reset() { count = -1; sum = 0; }
	void reset(float f) {
		count = 0;
		while(count < num) data[count++] = f;
		sum = f*num;
		count = 0;
	}
	float maximum(float f) { get(f); return maximum();}
	float maximum() {
		float f = data[0];
		for(int j = 1; j < num; j++)
			if (data[j] > f) f = data[j];
		return f;
	}
	FilterFloat(int frames) { open(frames); }
	float get() { return sum/num; }
	float get(float f) {
		if (count < 0) {
			count = 0;
			while(count < num) data[count++] = f;
			sum = f*num;
			count = 0;
		}
		if (++count >= num) count = 0;
		sum += f - data[count];
		data[count] = f;
		return sum/num;
	}
	float minimum(float f) { get(f); return minimum();}
	float minimum() {
		float f = data[0];
		for(int j = 1; j < num; j++)
			if (data[j] < f) f = data[j];
		return f;
	}
}
