/**
 * Maps weights to values between min and max and back, clamping outside 0..1, and wraps angles to
 * ±180.
 */
class Range {

  static float get360(float v0)
  {
    float rv=v0%360;
    // Java % keeps the dividend's sign, so both directions are folded: 270 becomes -90.
    if (rv> 180) rv-=360;
    else if (rv <- 180) rv+=360;
    return rv;
  }

  static float near360(float v,float near){
    return get360(v-near)+near;
  }

  public  float get(float weight)  {
    if(weight<=0) return min;
    if(weight>=1) return max;
    return (getFloat(weight));
  }
  float min;
  float max;
  public Range(float min,float max){this.min=min;this.max=max ;}
  public Range(Range r){min=r.min;max=r.max ;}
  public float getFloat(float weight){
    return min*(1-weight)+max*weight;
  }
  public float getWeight(float f)
   {
    if( f<=min) return 0;
    if( f>=max) return 1;
    return  (f-min)/(max-min);
   }

}
