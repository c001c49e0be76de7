package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
  The core class in the engine. It creates the GameCanvas and handles the
  startApp/pauseApp/destroyApp messages in a thread of its own, which pauses
  and resumes the canvas accordingly.
*/
public abstract class AppMIDlet extends MIDlet implements Runnable 
{
  /**
   * Net count of pending requests: positive for resumes from startApp, negative for pauses from
   * pauseApp. Each run() loop handles one request and moves the count one step back toward zero.
   */
  private int activeCount;
  private GameCanvas canvas;
  private boolean stopped;      
  private boolean exitAllowed;
  
  /**
    Creates a new AppMIDlet whose canvas starts with the given scene, and
    starts the MIDlet's event thread.
  */
  public AppMIDlet(GameScene splash)
  {
    System.gc();
    activeCount = 0;
    stopped     = false;
    exitAllowed = false;

    canvas = new GameCanvas(this, splash);

    new Thread(this).start();   
  }
 
  /**
    Stops the event loop and allows run() to destroy this MIDlet. Called by the
    canvas once all of its timers have finished.
  */
  public final synchronized void signalExit()
  {
    stopped     = true;
    exitAllowed = true;
    notify();
  }
  
  /**
    Stops the event loop, tells the GameCanvas to cancel its timers and wakes
    up the MIDlet thread.
  */
  public final void destroyApp(boolean unconditional)
  {
    stopped = true;
    canvas.cancelTasks();
  
    synchronized(this)
    {
      notify();
    }      
  }
  
  /**
    Records a pause request and wakes up the MIDlet thread, which pauses the
    canvas in run().
  */
  public final synchronized void pauseApp()
  {
    activeCount--;
    notify();
  }
  
  /**
    The MIDlet's event loop, which handles the pause, resume and destroy
    messages in a separate thread.
  */    
  public final void run() 
  {  
    while (!stopped)
    {
      synchronized(this)
      {
        // if there is no pending pause or resume message
        if (activeCount == 0 && !stopped)
        {
          // wait for one to arrive
          try
          {
            // startApp and pauseApp change the count under this same lock, so a request can't slip
            // in between the check and the wait and be missed.
            this.wait();
          }
          catch (InterruptedException ie)
          {
          }
        }
      }
      
      // if the MIDlet's been paused
      if (!stopped && activeCount < 0)
      {
        // The scene is stopped outside the lock, so startApp and pauseApp don't block while it
        // runs.
        canvas.pauseScene();
        
        synchronized (this)
        {
          ++activeCount;
        }
      }
      // otherwise, if the MIDlet has been resumed
      else if (!stopped && activeCount > 0)
      {
        // setting the canvas that is already shown would show and hide it again on some hosts
        if (Display.getDisplay(this).getCurrent() != canvas)
        {
          Display.getDisplay(this).setCurrent(canvas);
        }
        
        canvas.resumeScene();
        
        synchronized (this)
        {
          --activeCount;
        }
      }
    }
    
    // wait until signalExit has been called
    synchronized (this)
    {  
      // destroyApp only ends the loop. notifyDestroyed waits until the canvas has finished its
      // timers and called signalExit.
      while (!exitAllowed)
      {  
        try
        {
          this.wait();
        }
        catch (InterruptedException ie)
        {
        }
      }
    }
    
    notifyDestroyed();
  }
  
  /**
    Records a resume request and wakes up the MIDlet thread, which shows and
    resumes the canvas in run().
  */
  public final synchronized void startApp()
  {
    System.gc();
    
    activeCount++;
    notify();
  }
}
