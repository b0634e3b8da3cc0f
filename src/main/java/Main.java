/*
 * MIDlet lifecycle: the first startApp builds the canvas, resource loader and sound manager into
 * shared static fields, and every startApp shows the canvas, while destroyApp drops the canvas and
 * resets started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static GameCanvas gameCanvas;
    public static ResourceLoader resourceLoader;
    public static SoundManager soundManager;
    public static boolean started = false;

    public void startApp() {
        // The started flag keeps a resume after pauseApp from rebuilding the game objects.
        if (!started) {
            gameCanvas = new GameCanvas(this);
            resourceLoader = new ResourceLoader();
            soundManager = new SoundManager();
            started = true;
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        gameCanvas = null;
        System.gc();
        started = false;
        notifyDestroyed();
    }
}
