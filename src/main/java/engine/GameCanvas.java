package engine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
  The full screen canvas that displays the current GameScene, passes it key
  presses and runs its timers. Errors are shown on screen instead of the scene.
*/
public final class GameCanvas extends Canvas implements Runnable
{ 
  public int screenHeight;
  
  public int screenWidth;
  
  // the graphics to draw onto
  private Graphics graphics;

  // the message of the error to display, or null
  private String errorMessage;

  // the currently running scene
  private GameScene scene;
  
  // reference to the MIDlet owning this canvas
  private final AppMIDlet midlet;
    
  // off screen buffer used if the device doesn't double-buffer
  private Image offscreen;  
  
  // true when the canvas shuts down
  private boolean quit;
  
  // if true do not send key presses to the scene
  private boolean sceneChanging;

  // true while the application is paused
  private boolean paused;
  
  // a list of all the tasks associated with this canvas
  private Vector tasks;
  
  // full screen mode is set again on the first paint
  private boolean fullScreenSet; 

  /**
   * When false, all drawing goes to offscreen, which paint() copies to the screen.
   */
  private boolean doubleBuffered;
    
  // paint() call counter for the free memory check
  private int gcCounter;
  
  // the last key pressed, repeated while held
  private int lastKey;  

  // while true, run() repaints continuously
  private boolean repaintPending;
  
  /**
   * The exception shown on the error screen; null if setError was given null.
   */
  private Exception error;

  // time in milliseconds at which the held key is repeated, or 0
  private long repeatDeadline; 
   
  /**
    @param parent
           the canvas' owner, told to exit once the canvas has shut down
    @param firstScene
           the scene to display first
  */   
  GameCanvas(AppMIDlet parent, GameScene firstScene)
  {
    midlet = parent;
    scene = firstScene;
    try
    {
      // Some devices throw here. The failure is ignored and full screen is set again on the first
      // paint.
      setFullScreenMode(true);
    }
    catch(Exception ex)
    {
    }
    this.gcCounter     = 0;
    this.errorMessage  = null;
    // The canvas starts paused. The first showNotify leads to resumeScene, which unpauses it.
    this.paused        = true;
    this.quit          = false;
    this.fullScreenSet = false;
    this.sceneChanging = false;
    
    tasks = new Vector();
    
    doubleBuffered = isDoubleBuffered();
    
    repeatDeadline = 0;
    
    // draw into an off screen image if the device doesn't double-buffer
    if (doubleBuffered == false)
    {
      // The buffer keeps the canvas size it had at construction.
      offscreen = Image.createImage(getWidth(), getHeight());
      graphics = offscreen.getGraphics();
    }
    
    try
    {
      // A failing attach shows the error screen instead of failing the constructor.
      firstScene.attach(this);
      resumeTasks();
    }
    catch(Exception ex)
    {
      setError(ex);
    }
    
    // Started last, once the scene, the task list and the buffer are set.
    new Thread(this).start();
  }

  /**
    Adds a timer that fires for the given scene every interval milliseconds
    with the given id.
  */
  public final void addTask(GameScene scene, int task, int interval)
  {
    enqueue(new TimerThread(this, scene, task, interval));
  }

  /**
    Adds a task to this canvas and resumes the tasks of the current scene.
  */
  public final void enqueue(TimerThread thread)
  {
    synchronized(tasks)
    {
      tasks.addElement(thread);
    }
    
    // Only tasks of the current scene are resumed. A task added for another scene stays paused, as
    // a TimerThread starts paused.
    resumeTasks();
  }
  
  /**
    Shuts the canvas down and cancels all of its tasks.
  */ 
  public final void cancelTasks()
  {
    // Set before cancelling, so run() leaves its loop and starts the shutdown.
    quit = true;

    synchronized(tasks)
    {  
      for (int index = 0; index < tasks.size(); ++index)
      {
        ((TimerThread)tasks.elementAt(index)).cancel();
      }
    }

    synchronized(this)
    {
      // Wakes run() whether it waits while paused or waits for quit.
      notifyAll();
    }
  }
  
  /**
    Word-wraps the text to maxTextWidth pixels and draws it centered in that
    width from x, starting at y.
    @return the height of the drawn lines
  */
  public final int drawText(String text, BitmapFont font, int maxTextWidth, int x, int y, boolean vertCenter)
  {
    Vector lines = wrapText(text, font, maxTextWidth);
  
    return drawLines(lines, font, maxTextWidth, x, y, false);
  }
  
  /**
    Draws word-wrapped lines, one below the other.
    
    @param lines
           a Vector of Strings, one per line
    @param maxTextWidth
           the width of the area the lines are centered in
    @param startX
           the left edge of the area
    @param alignLeft
           if true, each line starts at startX, else it is centered in the area
    @return the height of the drawn lines
  */
  public final int drawLines(Vector lines, BitmapFont font, int maxTextWidth, int startX, int startY, boolean alignLeft)
  {
    int destX = startX;

    // Centered lines are drawn around the middle of the area.
    if (!alignLeft)
      destX += maxTextWidth / 2;
    
    for (int line = 0; line < lines.size(); ++line)
    {
      // Line n is drawn at startY + n * lineHeight.
      font.drawText(graphics, (String)lines.elementAt(line), destX, startY + line * font.lineHeight, alignLeft);
    }
    
    return lines.size() * font.lineHeight;
  }
  
  /**
    Splits the text at newlines and word-wraps each paragraph so that no line
    is wider than maxTextWidth, not counting a trailing space.
    
    @return the lines
  */
  public static Vector wrapText(String text, BitmapFont font, int maxTextWidth)
  {
    String             currentLine, paragraph, leadingWord;
    int                startIndex = 0, newlineIndex, spaceIndex, searchIndex, lineWidth, textWidthLength;
    Vector             lines = new Vector();
    
    // text is set to null after the last paragraph to end the loop. A trailing newline adds no
    // empty line ("a\n" gives one line), and empty or null text gives none.
    while (text != null && startIndex < text.length())
    {
      // cut off the next paragraph
      if ((newlineIndex = text.indexOf("\n", startIndex)) >= 0)
      {
        paragraph = text.substring(startIndex, newlineIndex);
        startIndex = newlineIndex + 1;
      }
      else
      {
        paragraph = text.substring(startIndex);
        text      = null;
      }
      
      currentLine = "";
      searchIndex = 0;
      lineWidth   = 0;
      
      do
      {
        // a space at the search position is skipped
        if ((spaceIndex = paragraph.indexOf(" ", searchIndex)) == searchIndex) 
        {
          searchIndex++;
        }
        else
        {
          // cut off the next word together with its trailing space
          if (spaceIndex > 0)
          {
            leadingWord = paragraph.substring(0, spaceIndex + 1);
            paragraph   = paragraph.substring(spaceIndex + 1);
          }
          else
          {
            leadingWord = paragraph;
          }
          
          textWidthLength = font.measureWidth(leadingWord);
          
          // if the word doesn't fit, start a new line
          if (lineWidth + textWidthLength > maxTextWidth + (spaceIndex > 0 ? font.spaceWidth : 0))
          {
            // A word wider than maxTextWidth is never split; it goes on a line of its own.
            lines.addElement(currentLine);
            
            currentLine = "";
            lineWidth   = 0;
          }

          lineWidth += textWidthLength;
          currentLine += leadingWord;
        }
      } while (0 <= spaceIndex);
      
      // Each paragraph ends its own line, so "a\n\nb" gives three lines, the middle one empty.
      lines.addElement(currentLine);
    }
    
    return lines;
  }
  
  /**
    Suspends the scene's timers and displays the error instead of the scene.
  */
  public final void setError(Exception error)
  {
    this.error = error;
    
    // The scene gets no more timer events while the error is shown.
    suspendTasks();
    repaint();
 
    if (error != null)
    {
      // Concatenation turns a null message into the text "null".
      errorMessage = "" + error.getMessage();
      
      error.printStackTrace();
    }
    else
    {
      errorMessage = "Unknown error";
    }
  }
  
  public final void hideNotify()
  {
    // a hide that a show of this canvas has already overtaken doesn't pause
    if (!isShown())
      midlet.pauseApp();
  }
  
  /**
    Passes a key press to the current scene, or shuts down if an error is
    displayed. Holding the key repeats it, see run().
  */
  public final void keyPressed(int physKey)
  {
    // A fresh press, or a different key, restarts the delay. Repeats sent by run() keep the 80
    // millisecond deadline it has just set.
    if (repeatDeadline == 0 || lastKey != physKey)
    {
      // the first repeat comes after 400 milliseconds
      repeatDeadline = System.currentTimeMillis() + 400;
      
      lastKey = physKey;
    }
    
    if (sceneChanging == false)
    {
      synchronized (this)
      {
        if (errorMessage != null)
        {
          // Any key on the error screen starts the shutdown.
          cancelTasks();
        }
        else if (quit == false && sceneChanging == false)
        {
          try
          {
            if (scene.onKeyPress(mapKey(physKey)))
            {
              repaint();
            }
          }
          catch (Exception ex)
          {
            setError(ex);
          }
        }
      }
    }
  }

  /**
    Stops the key repeat. The released key isn't passed to the scene.
  */
  public final void keyReleased(int physKey)
  {
    repeatDeadline = 0;
    synchronized (this)
    {
      if (errorMessage == null)
      {
        try
        {
          mapKey(physKey);
        }
        catch (Exception ie)
        {
          setError(ie);
        }          
      }
    }
  }
  
  /**
    Maps every key but the digits, '*' and '#' to the engine's code of its
    game action.
  */
  private int mapKey(int physKey)
  {
    try
    {
      // numbers, star and pound are kept as they are
      if ((physKey < Canvas.KEY_NUM0) || (physKey > Canvas.KEY_NUM9))
      {
        if ((physKey != Canvas.KEY_STAR) && (physKey != Canvas.KEY_POUND))
        {
          // getGameAction throws IllegalArgumentException for an invalid key code. That is caught
          // below and the code is kept.
          switch (getGameAction(physKey))
          {
            case Canvas.LEFT:
              // Engine codes: -80 left, -81 down, -82 fire, -83 right, -84 up, -85 any other key.
              // MultiTapInput relies on -80 and -83.
              physKey = -80;
              break;
            case Canvas.RIGHT:
              physKey = -83;
              break;
            case Canvas.UP:
              physKey = -84;
              break;
            case Canvas.DOWN:
              physKey = -81;
              break;
            case Canvas.FIRE:
              physKey = -82;
              break;
            default:
              // any other key
              physKey = -85;
              break;
          }
        }
      }
    }
    catch (Exception ex)
    {
      // keys without a game action are kept as they are
    }
    
    return physKey;
  }
    
  /**
    Draws the current scene, or the error message if there is one.
    
    @param g Graphics provided from the OS
  */
  public final synchronized void paint(Graphics g)
  {
    if (fullScreenSet == false)
    {
      try
      {
        setFullScreenMode(true);
      }
      catch(Exception ie)
      {
      }
      
      fullScreenSet = true;
    }
    
    // every 100 paints, collect garbage if memory runs low
    if (gcCounter-- == 0)
    {
      // Collects only when less than 10000 bytes are free.
      if (Runtime.getRuntime().freeMemory() < 10000)
      {
        System.gc();
      }
      
      gcCounter = 100;
    }
    
    // with double-buffering, draw straight onto the given graphics
    if (doubleBuffered)
    {
      // The platform's graphics can differ from paint to paint, so it is taken anew each time.
      graphics = g;
    }
    
    // allow the entire screen to be drawn on
    graphics.setClip(0, 0, getWidth(), getHeight());

    if (errorMessage == null)
    {
      try
      {
        scene.render(graphics);
      }
      catch (Exception ex)
      {
        setError(ex);
        
        // setError always sets errorMessage, so this nested paint draws the error screen and goes
        // no deeper.
        paint(g);
      }
    }
    else
    {
      graphics.setClip(0, 0, getWidth(), getHeight());
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setColor(0xFFFFFF);

      graphics.drawString("An error occured", 2, 20, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(errorMessage, 2, 40, Graphics.TOP | Graphics.LEFT);
      
      if (error != null)
      {
        graphics.drawString(error.getClass().getName(), 2, 60, Graphics.TOP | Graphics.LEFT);
      }
      
      graphics.drawString("Press a soft key to exit.", 2, 80, Graphics.TOP | Graphics.LEFT);
    }

    if (doubleBuffered == false)
    {
      // Resets the screen's clip so the whole buffer is copied.
      g.setClip(0, 0, getWidth(), getHeight());
      g.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    
    // the new scene has been painted, so key presses are passed on again
    sceneChanging = false;
  }
  
  final void pauseScene()
  {
    // Set first, so fireTimer drops timer events from now on.
    paused         = true;
    
    synchronized (this)
    {
      // Stops the key repeat while paused.
      repeatDeadline = 0;
      
      try
      {
        scene.stop();
      }
      catch(Exception ex)
      {
        setError(ex);
      }
    }
    
    suspendTasks();
    repaint();
  }

  /**
    Suspends all the timers belonging to the current scene.
  */       
  private void suspendTasks()
  {
    TimerThread task = null;
    int index        = 0;
    
    // the list is only locked while fetching each element
    while (index < tasks.size())
    {
      synchronized(tasks)
      {
        task = null;
        if (index < tasks.size())
        {
          task = (TimerThread)tasks.elementAt(index++);
        }
      }        
      
      // Only timers of the current scene are suspended.
      if (task != null && task.scene == scene)
      {
        task.suspend();
      }
    }
  }
  
  /**
    Switches to another scene: suspends the timers of the current scene,
    starts the new one and resumes its timers.
  */
  public final void setScene(GameScene value, boolean sleepy)
  {
    // key presses are ignored until the new scene has been painted
    sceneChanging = true;
    
    // Must come before the scene changes, as suspendTasks matches tasks against the current scene.
    suspendTasks();
    
    scene = value;
    
    try
    {
      value.start();
    }
    catch(Exception ex)
    {
      setError(ex);
    }

    // Resumes only the tasks whose scene is the new one.
    resumeTasks();
    
    repaint();
    repaintPending = false;
    
    if (repaintPending)
    {
      synchronized(this)
      {
        notifyAll();
      }
    }
  }
  
  public final void showNotify()
  {
    midlet.startApp();
  }
  
  /**
    Passes a timer event to the scene, if the canvas isn't paused and the
    scene is still the current one.
    
    @param s the scene of the timer
    @param timerId the id of the timer
  */
  final synchronized void fireTimer(GameScene s, int timerId)
  {
    // Events of a replaced scene, or arriving while paused, are dropped, not queued.
    if (!paused && s == scene)
    {
      try
      {
        if (errorMessage == null && scene.onTimer(timerId))
        {
          repaint();
        }
      }
      catch (Exception ex)
      {
        setError(ex);   
      }
    }
  }

  /**
    Removes a finished task from the list.
  */
  final void removeTask(TimerThread task)
  {
    synchronized(tasks)
    {
      tasks.removeElement(task);
    }
    
    synchronized(this)
    {
      notifyAll();
    }
  }

  /**
    Cancels the most recently added task with the given id.

    @param taskId
           the id of the task
    @return true if a task with that id was found and cancelled
  */
  public final synchronized boolean cancelTask(int taskId)
  {
    TimerThread task;
    
    // a finished task removes itself under the list's lock, see removeTask
    synchronized(tasks)
    {
      // Searches from the end, so the most recently added task with the id is cancelled.
      for (int index = tasks.size() - 1; index >= 0; --index)
      {
        task = (TimerThread)tasks.elementAt(index);
        
        if (task.id == taskId)
        {
          task.cancel();
          // The task also removes itself later through removeTask. Vector.removeElement does
          // nothing when the task is already gone.
          tasks.removeElementAt(index);
          // Wakes run() if it is waiting for the list to empty.
          notifyAll();
          return true;
        }
      }
    }

    notifyAll();
    
    return false;
  }
 
  /**
    Resumes the timers of the current scene and lets the canvas pass events
    to it again.
  */
  final void resumeScene()
  {
    resumeTasks();

    synchronized (this)
    {
      try
      {
        paused = false;
        // The scene gets stop() on resume as well as on pause, as GameScene states.
        scene.stop();
      }
      catch(Exception ex)
      {
        setError(ex);
      }
      
      repeatDeadline = 0;
      // Wakes run() from its paused wait.
      notifyAll();
    }

    repaint();
  }
        
  /**
    Resumes all the timers belonging to the current scene.
  */       
  private void resumeTasks()
  {
    TimerThread task;
    int index        = 0;
    
    // the list is only locked while fetching each element
    while (index < tasks.size())
    {
      synchronized(tasks)
      {
        task = null;
        if (index < tasks.size())
        {
          task = (TimerThread)tasks.elementAt(index++);
        }
      }
      
      if (task != null)
      {
        if (task.scene == this.scene)
        {
          task.resume();
        }
      }
    }
  }
  
  /**
    Repeats the held key while the canvas runs. Once it shuts down, cancels
    all tasks, waits for them to finish and tells the MIDlet to exit.
  */
  public final void run()
  {
    try
    {
      while (quit == false)
      {
        synchronized (this)
        {
          // Blocks until resumeScene or cancelTasks notifies.
          if (paused)
          {
            this.wait();
          }
          else if (repaintPending == false)
          {
            // Unpaused, the key repeat is checked about every 20 milliseconds.
            Thread.sleep(20);
          }
          
          // repeat the held key every 80 milliseconds
          if (repeatDeadline > 0 && System.currentTimeMillis() > repeatDeadline)
          {
            repeatDeadline = System.currentTimeMillis() + 80;
            if (lastKey != -85)
            {
              // The key and the deadline are unchanged, so keyPressed keeps the 80 millisecond
              // deadline.
              keyPressed(lastKey);
            }
          }
        }
        
        if (repaintPending)
        {
          repaint();
          serviceRepaints();
        }
        
        Thread.yield();
      }
    }
    catch (Exception e)
    {
      // After an exception the loop ends, but shutdown still waits below until quit is set.
      setError(e);
    }

    synchronized (this)
    {      
      try
      {
        // quit is set only by cancelTasks: a key press on the error screen or destroyApp.
        while (quit == false)
        {
          wait();
        }
      }
      catch (InterruptedException ie0)
      {
      }
    }
    
    cancelTasks();
    
    // wait until every task has removed itself
    try
    {      
      synchronized(this)
      {
        // Each finished TimerThread calls removeTask, which notifies here.
        while (tasks.isEmpty() == false)
        {
          this.wait();
        }
      }
    }
    catch(InterruptedException ie1)
    {
    }
    
    // Only now may the MIDlet call notifyDestroyed.
    midlet.signalExit();
  }
}
