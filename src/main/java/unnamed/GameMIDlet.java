/*
 * Starts the application with a SplashScreen handed to the AppMIDlet base.
 */
package unnamed;

import engine.AppMIDlet;

public class GameMIDlet extends AppMIDlet {

    public GameMIDlet() {
        super(new SplashScreen());
    }
}
