/*
 * Shows the logo centred on white while the configuration and assets load, then hands the canvas
 * to the main menu. attach records the start time and registers a timer task. The first render
 * enqueues a PollThread for the canvas and this screen and sets started, which loadConfig requires
 * before doing any work. loadConfig reads /config.txt into trimmed lines, reads splashDuration and
 * builds the AssetStore and MainMenuScreen from them. onTimer switches to the menu once it exists
 * and that many milliseconds have passed since attach.
 */
package unnamed;

import engine.GameCanvas;
import engine.GameScreen;
import engine.PollThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements GameScreen {

    private GameCanvas display;
    private Image logo;
    private long startTime;
    private long splashDuration;
    /**
     * Set by the first render; until then loadConfig does nothing and returns false.
     */
    private boolean started = false;
    /**
     * Null until loadConfig succeeds; onTimer waits on it.
     */
    private MainMenuScreen menu;

    public final boolean onKeyPress(int keyCode) {
        return false;
    }

    public final void attach(GameCanvas canvas) throws IOException {
        this.display = canvas;
        this.logo = Image.createImage("/logo.png");
        // Timing starts here, so the time spent loading counts toward splashDuration.
        this.startTime = System.currentTimeMillis();
        canvas.addTask(this, 1, 100);
    }

    public final void start() {
    }

    public final void render(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, display.getWidth(), display.getHeight());
        g.drawImage(logo, display.getWidth() / 2, display.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (!started) {
            started = true;
            PollThread thread = new PollThread(display, this);
            display.enqueue(thread);
        }
    }

    public final void stop() {
    }

    public final boolean loadConfig() {
        if (started) {
            try {
                // briefly takes the canvas monitor before reading its size
                synchronized (display) {
                }
                display.screenWidth = display.getWidth();
                display.screenHeight = display.getHeight();
                String resourcePath = "/config.txt";
                Vector lines = new Vector();
                char[] buffer = new char[250];
                StringBuffer line = new StringBuffer();
                InputStream stream;
                // Looked up by absolute path, so the file must sit at the resource root; a missing
                // file becomes the RuntimeException below.
                if ((stream = resourcePath.getClass().getResourceAsStream(resourcePath)) == null) {
                    throw new IOException("File not found");
                }
                InputStreamReader reader = new InputStreamReader(stream);

                // Reads 250 characters at a time; text after the last newline in a chunk stays in
                // line and is joined with the next chunk, so lines may span reads.
                for (int length = reader.read(buffer); length > 0; length = reader.read(buffer)) {
                    int start = 0;

                    for (int i = 0; i < length; ++i) {
                        switch (buffer[i]) {
                            // '|' inside a value stands for a line break
                            case '|':
                                // The switch has already matched, so the substituted newline does
                                // not end the config line.
                                buffer[i] = '\n';
                                break;
                            case '\r':
                                // Carriage returns become spaces, which trim removes at line ends.
                                buffer[i] = ' ';
                                break;
                            case '\n':
                                line.append(buffer, start, i - start);
                                start = i + 1;
                                // Every newline adds an entry, so blank lines become empty
                                // strings.
                                lines.addElement(line.toString().trim());
                                line.delete(0, line.length());
                        }
                    }

                    line.append(buffer, start, length - start);
                }

                // Keeps a final line that has no trailing newline.
                if (line.length() > 0) {
                    lines.addElement(line.toString().trim());
                }

                reader.close();
                System.gc();
                // Set before menu is assigned, so onTimer, which tests menu first, never compares
                // against an unset duration.
                splashDuration = Integer.parseInt(AssetStore.findConfigValue("splashDuration", lines));
                menu = new MainMenuScreen(display, new AssetStore(display, lines));
                return true;
            } catch (Exception e) {
                System.out.println(e);
                // Any read, parse or asset failure ends here; the cause is only printed.
                throw new RuntimeException("Unable to load assets");
            }
        }
        return false;
    }

    public final boolean onTimer(int timerId) {
        // Example: with splashDuration 2000 the menu appears at the first tick more than two
        // seconds after attach, or at the first tick after loading if loading took longer.
        if (menu != null && System.currentTimeMillis() - startTime > splashDuration) {
            display.setScene(menu, false);
            return true;
        } else if (!started) {
            return true;
        } else {
            return false;
        }
    }
}
