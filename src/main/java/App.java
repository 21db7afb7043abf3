import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Creates the canvas and one instance of each screen, and starts the game on the
 * title screen's logo splash.
 */
public final class App extends MIDlet {
    /**
     * The map screen.
     */
    public static GameScreen gameScreen;
    /**
     * The battle screen; LoadingScene reads its heroes and monsters.
     */
    public static BattleScreen battleScreen;
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        canvas = new MainCanvas();
        BaseScreen.canvas = canvas;
        BaseScreen.app = this;
        canvas.titleScreen = new MenuScreen();
        canvas.titleScreen.setCanvas(canvas);
        canvas.gameScreen = gameScreen = new GameScreen();
        canvas.battleScreen = battleScreen = new BattleScreen();
        canvas.loadingScene = new LoadingScene();
        canvas.loadingScene.setCanvas(canvas);
        MainCanvas.currentScreen = canvas.titleScreen;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.exitRequested = true;
    }
}
