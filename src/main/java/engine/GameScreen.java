package engine;

/**
 A GameScene that adds no methods of its own.
 */
public interface GameScreen extends GameScene
{
  
}
