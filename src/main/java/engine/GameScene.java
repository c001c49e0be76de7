package engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
  A scene displayed by the GameCanvas. The canvas passes it the key presses
  and the events of its timers, and has it draw itself.
*/
public interface GameScene
{
	/**
	  Attaches this scene to the canvas it's going to be drawn into.
	*/
	public void attach(GameCanvas canvas) throws IOException;
	
  /**
	  Called when the canvas switches to this scene.
	*/
  public void start();
  
  /**
	  Draws the current state of the scene.
	*/
  public void render(Graphics g2d);
  
  /**
	  Called when the application is paused and again when it is resumed.
	*/
  public void stop();
    
  /**
    Receives a key press, mapped to the engine's key codes.
    @param keyCode the key that was pressed
    @return true if the scene wants to be repainted
  */
  public boolean onKeyPress(int keyCode);
  
  /**
    Receives the event of a timer of this scene.
    @param timerId the id of the timer that fired
    @return true if the scene wants to be repainted
  */
  public boolean onTimer(int timerId);
}
