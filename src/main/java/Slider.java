/**
 * Accumulates x movement, then each raster call steps one frame in its direction, wrapping, and
 * sends it scaled by sens.
 */
class Slider {
  static ADGview app;
  String send;
  float  sens = 1F;
  float  vel;
  float  val;
  boolean changed = true;
  int px = -1, py = -1;
  int frames;
  int frame = 0;

  void setControl(int x, int b, boolean  ext) {
    if(!ext)vel += (x - px);
    px = x;
  }

  int raster() {
    int r=frame;
    // Needs setFrames first; zero frames throws.
    if (vel > 0) frame = (frame +frames+1 )%frames;
    if (vel < 0) frame = (frame +frames-1 )%frames;
    if (vel != 0 && send!=null)     app.Message(send, vel * sens);
    vel = 0;
    changed = r != frame;
    return frame;
  }

  void setFrames(int f) { frames = f + 1;  }


  int getFrame() {return frame;  }


};
