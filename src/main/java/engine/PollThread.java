package engine;

import unnamed.SplashScreen;

/**
  A task that polls the splash screen every 20 milliseconds while not paused,
  until the splash screen reports that it is done or the task is cancelled.
*/
public final class PollThread extends TimerThread
{
  public PollThread(GameCanvas canvas, SplashScreen splash)
  {
    super(canvas, splash, 0, 0);
  }
    
  public final void run()
  {
    try
    {
      while (true)
      {
        if (!cancelled)
        {
          Thread.sleep(20);
        }
        
        Thread.yield();
        
        // the polling loop quits when cancelled or when the splash screen is done
        if (cancelled || (!paused && ((SplashScreen)scene).loadConfig()))
        {
          cancelled = true;
          break;
        }
      }
    }
    catch (Exception ie)
    {
      canvas.setError(ie);
    }
    canvas.removeTask(this);
  }
}
