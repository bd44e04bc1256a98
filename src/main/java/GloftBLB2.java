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
        // screen is shown again and resumed.
        if (game == null) {
            game = new GameCanvasScreen();
            (new Thread(game)).start();
            return;

        } else {
            Display.getDisplay(this).setCurrent(game);
            game.resumeGame();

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
