/**
 * Counts ticks on a maximum-priority background thread, incrementing clock and then sleeping
 * period milliseconds; time() estimates elapsed milliseconds as clock times period. stop()
 * interrupts the thread, which ends run().
 */
class Timer implements Runnable {
  private volatile long clock;
  private long period = 100;
  private Thread thread;

  public void stop()         {
    if( thread!=null) {
      thread.interrupt();
       thread = null;
    }
  }
  public Timer(long period) {this.period = period;}
  public long period()        {return period;}
  public long clock()       { return clock;}
  public void start(long period) {
    this.period = period;
    start();
  }

  public void start() {
    if (thread == null) {
      thread = new Thread(this, "timer");
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
    }
    // The count is reset even when the thread is already running, so start() restarts it.
    clock = 0;
  }

  public void run() {
    clock = 0;
    for (;;)
      try {
        ++clock;
        Thread.sleep(period);
      } catch (InterruptedException e) {
        System.err.println("Timer Exception " + e.getMessage());
        return;
      }
  }

  public long time() {
    return clock*period;
  }

}
