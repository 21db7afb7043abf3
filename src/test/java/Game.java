import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless device, then parks its game
 * thread so that tests run the game's ticks themselves, one at a time, with the game's own keys.
 */
public final class Game {
    private static boolean started;

    /** A screen whose update never returns: the game thread waits in it for good. */
    private static final class Parking extends BaseScreen {
        public void onKeyPressed(int keyCode) {
        }

        public void onKeyReleased(int keyCode) {
        }

        public void update() {
            synchronized (this) {
                while (true) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        public void paint() {
        }

        public void setCanvas(MainCanvas c) {
        }

        public void release() {
        }

        public void onStateChanged(byte from, byte to) {
        }
    }

    /** Starts the game (once) and returns its canvas, on the title screen's logo. */
    public static synchronized MainCanvas start() throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "App"});
            while (BaseScreen.canvas == null || BaseScreen.canvas.loadingScene == null) {
                Thread.sleep(20);
            }
            BaseScreen title = MainCanvas.currentScreen;
            Parking parking = new Parking();
            parking.kind = 3;
            MainCanvas.currentScreen = parking;
            Thread.sleep(300);
            MainCanvas.currentScreen = title;
            // The first tick enters the logo splash, as at a real start.
            ticks(1);
            started = true;
        }
        return BaseScreen.canvas;
    }

    /** Runs n ticks. */
    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            BaseScreen.canvas.tick();
        }
    }

    /** Presses and releases a key, then runs n ticks. */
    public static void press(int key, int n) {
        BaseScreen.canvas.keyPressed(key);
        BaseScreen.canvas.keyReleased(key);
        ticks(n);
    }

    /** Runs ticks until the current screen is in the state, at most max ticks. */
    public static boolean until(BaseScreen screen, int state, int max) {
        for (int i = 0; i < max; i++) {
            if (MainCanvas.currentScreen == screen && screen.state == state) {
                return true;
            }
            BaseScreen.canvas.tick();
        }
        return MainCanvas.currentScreen == screen && screen.state == state;
    }

    /** From any screen to the title's main menu, as "quit to title" goes. */
    public static MainCanvas toTitle() throws Exception {
        MainCanvas c = start();
        BaseScreen.paymentFeature = -1;
        BaseScreen from = MainCanvas.currentScreen;
        if (from != c.titleScreen) {
            GameScreen.mapManager.previousMap = GameScreen.mapManager.mapData;
            c.gameScreen.resetEventState();
            GameScreen.resetGameState();
            c.loadingScene.loadScene(from, c.titleScreen, (byte) 1);
            until(c.titleScreen, 1, 100);
        }
        return c;
    }

    /** From any screen: the title's main menu, new game, then the opening script played through. */
    public static MainCanvas newGame() throws Exception {
        MainCanvas c = toTitle();
        c.titleScreen.changeState(c.titleScreen.state, (byte) 1);
        c.titleScreen.selection = 0;
        press(-5, 1);
        until(c.gameScreen, 0, 400);
        for (int i = 0; i < 30 && (Actor.storyStep == 0 || c.gameScreen.state != 0); i++) {
            press(-5, 5);
        }
        return c;
    }
}
