package engine;

/**
  A timer thread attached to a GameCanvas. While it is not paused it fires
  every period milliseconds, passing its id to its scene through the canvas.
  It starts paused; the canvas resumes and pauses it together with its scene.
  When cancelled, it removes itself from the canvas' list of tasks.
*/
public class TimerThread extends Thread
{
  // the scene to fire timer events in 
  public GameScene scene;

  // an identifier for this timer, passed to the scene when it fires
  public int id;

  private int period;
  
  // set when the thread should finish
  boolean cancelled;

  // while true the thread waits without firing
  boolean paused;
  
  // set by suspend and resume so that a wait ended by them doesn't fire
  private boolean woken;

  GameCanvas canvas;
  
  /**
    Creates the timer and starts its thread in the paused state.
    @param period the number of milliseconds between two timer events
  */
  public TimerThread(GameCanvas canvas, GameScene scene, int id, int period)
  {
    this.canvas    = canvas;
    this.scene     = scene;
    this.id        = id;
    this.period    = period;
    cancelled      = false;
    paused         = true;
    
    // The thread is started last, after every field it reads has been set.
    start();
  }
  
  // makes the thread finish
  final synchronized void cancel()
  {
    cancelled = true;
    notify();
  }
  
  /**
    Stops the timer from firing until it is resumed.
  */
  final synchronized void suspend()
  {
    paused = true;
    // Marks the wait as ended by this call, so it doesn't count as an elapsed period.
    woken = true;
    notify();
  }
  
  /**
    Lets the timer fire again.
  */
  public final synchronized void resume()
  {      
    paused = false;
    woken = true;
    notify();
  }
    
  /**
    Waits for each period and fires the timer event, until cancelled; then
    removes itself from the canvas.
  */
  public void run()
  {
    while (!cancelled)
    {
      try
      {
        synchronized(this)
        {
          // Cleared under the same lock as the wait, so only a suspend or resume during this wait
          // sets it.
          woken = false;
        
          // wait until resumed, or for one period if active
          if (paused)
          {
            wait();
          }
          else
          {
            // A notify ends this wait early; woken tells that apart from an elapsed period.
            wait(period);
          }
        }
        
        // if the period elapsed without the timer being cancelled, paused or resumed, fire the timer event
        if (!cancelled && !paused && !woken)
        {
          // Called outside this timer's lock, so suspend and resume don't block while the scene
          // handles the event.
          canvas.fireTimer(scene, id);
        }
      }
      catch(InterruptedException ie)
      {
        // An interrupt shows the "Unknown error" screen, and the loop goes on.
        canvas.setError(null);
      }
    }
    
    // Wakes GameCanvas.run if it is waiting for the task list to empty.
    canvas.removeTask(this);
  }
}
