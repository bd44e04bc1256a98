import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBLB2 extends MIDlet {

    public static GloftBLB2 instance;
    public static GameCanvasScreen game;

    public GloftBLB2() {
        instance = this;

        game = new GameCanvasScreen();

    }

    public void startApp() {

        // Without a screen, a new one is built and run on its own thread; otherwise the existing
        // screen, which the constructor made current, is resumed. Setting it current again would
        // have the host hide it after showing it, which pauses the game.
        if (game == null) {
            game = new GameCanvasScreen();
            (new Thread(game)).start();
            return;

        } else {
            game.showNotify();

        }

    }

    public void pauseApp() {
        game.pauseGame();

    }

    public void destroyApp(boolean unconditional) {

        if (game != null) {
            GameCanvasScreen.resetGame();

        }
        notifyDestroyed();

    }
}
