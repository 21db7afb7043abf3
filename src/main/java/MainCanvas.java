import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen 240 x 320 canvas and the one game thread. Each tick it dispatches the queued key
 * presses and releases, then updates and paints the current screen.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Milliseconds per tick.
     */
    public static final int TICK = 80;
    public static BaseScreen currentScreen;
    /**
     * Ticks since start, +1 per tick.
     */
    public static int frameCount;
    private static final Random random = new Random();
    public GameScreen gameScreen;
    public MenuScreen titleScreen;
    public BattleScreen battleScreen;
    public LoadingScene loadingScene;
    /**
     * The key pressed before the one being handled.
     */
    public int lastKeyCode;
    public int pageIndex;
    public boolean exitRequested;
    /**
     * Queued key events: a press as the key code, a release as {key code}.
     */
    private final Vector keys = new Vector();
    private BaseScreen entered;

    public MainCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    public void start() {
        new Thread(this).start();
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new int[] {keyCode});
    }

    /**
     * A random number from min to max, both included; min when max is below min.
     */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /**
     * A random permutation of 1..n.
     */
    public static int[] shuffledIndices(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i + 1;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = randomRange(0, i);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        return order;
    }

    /**
     * Enters the state a screen was handed over in, once, when it becomes the current screen.
     */
    private void enterIfSwitched() {
        if (currentScreen != entered) {
            entered = currentScreen;
            if (entered.kind != 3) {
                entered.changeState(entered.state, entered.entryMode);
            }
        }
    }

    /**
     * Runs one tick: keys, update, paint.
     */
    public void tick() {
        while (!keys.isEmpty()) {
            Object key = keys.elementAt(0);
            keys.removeElementAt(0);
            if (key instanceof Integer) {
                int code = ((Integer) key).intValue();
                if (BaseScreen.paymentFeature >= 0) {
                    BaseScreen.paymentKey(code);
                } else {
                    currentScreen.onKeyPressed(code);
                }
                lastKeyCode = code;
            } else {
                currentScreen.onKeyReleased(((int[]) key)[0]);
            }
        }
        enterIfSwitched();
        if (BaseScreen.paymentFeature >= 0) {
            BaseScreen.paymentUpdate();
        } else {
            currentScreen.update();
        }
        enterIfSwitched();
        Graphics g = getGraphics();
        BaseScreen.graphics = g;
        g.setClip(0, 0, 240, GameData.screenHeight);
        currentScreen.paint();
        if (BaseScreen.paymentFeature >= 0) {
            currentScreen.paymentPaint();
        }
        flushGraphics();
        frameCount++;
        if (currentScreen.kind == 0) {
            BaseScreen.framesElapsed++;
        }
    }

    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            tick();
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        BaseScreen.stopSound();
        BaseScreen.app.notifyDestroyed();
    }
}
