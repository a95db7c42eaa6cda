/*
 * Bridges the canvas and PoolGame for the game itself. The constructor loads the game's images
 * into static fields of PoolGame, ChaseCamera and BilliardMenu and then calls PoolGame.start. Each
 * frame, update runs PoolGame's idle check and one tick, and paint draws PoolGame. onKey turns
 * phone keys into PoolGame's codes and passes each press on as a one-element Vector. The key-hold
 * state is shared with GameCanvas, which clears it on release.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's scene: it loads the game's images, runs PoolGame each frame and
 * turns the phone's keys into PoolGame's key codes.
 */
public final class Menu extends Scene {
    /**
     * Set from AudioPlayer's store in the constructor; the tests read the option flags through it.
     */
    public static SettingsStore settings;
    public static boolean namesHidden;
    /**
     * onKey sets these on each mapped press, and GameCanvas.keyReleased clears heldKey.
     */
    public static int heldKey;
    public static int holdCount;
    public static Object activeDialog;
    public static Image portrait;

    public Menu() {
        // This runs inside AudioPlayer's constructor, which has already assigned instance, so
        // getInstance returns that AudioPlayer instead of making another.
        AudioPlayer game = AudioPlayer.getInstance();
        settings = game.settings;
        try {
            PoolGame.ballImage = Image.createImage("/balls.png");
            PoolGame.ballShadowImage = Image.createImage("/ballshadow.png");
            PoolGame.tableImage = Image.createImage("/table.png");
            PoolGame.bottomBarImage = Image.createImage("/bottombar.png");
            PoolGame.feltTile = Image.createImage("/felt.png");
            PoolGame.shadowStripImage = Image.createImage("/sights.png");
            PoolGame.sideImage = Image.createImage("/side.png");
            ChaseCamera.tabImage = Image.createImage("/tab.png");
            ChaseCamera.gaugeImage = Image.createImage("/gauge.png");
            ((BilliardMenu) game.scenes[ScreenIds.menuScreen]).background = Image.createImage("/background.png");
            portrait = Image.createImage("/portrait.png");
        } catch (IOException e) {
            // A failed image is only printed; the fields that were not loaded keep their old
            // values, and PoolGame.start still runs.
            System.out.println("image: " + e);
        }
        PoolGame.start(this);
    }

    public final void onShow() {
        AudioPlayer.getInstance().setSoftKeys(1, 4);
        // frameCounter 0 marks a new game: PoolGame is reset and the result's record flag, shot
        // count and start time are cleared.
        if (PoolGame.frameCounter == 0) { // a new game
            PoolGame.reset();
            GMIDlet.playerResult.recorded = false;
            GMIDlet.playerResult.shots = 0;
            GMIDlet.playerResult.startTime = System.currentTimeMillis();
        }
    }

    /**
     * deltaTime is not used: every frame is exactly one PoolGame tick.
     */
    public final void update(long deltaTime) {
        PoolGame.checkIdle();
        PoolGame.tick();
    }

    public final void paint(Graphics g) {
        PoolGame.paint(g);
    }

    public final void onKey(int key) {
        int code;
        switch (key) {
        // The right soft key (1001 after GameCanvas's remapping) pauses the game, and PoolGame
        // never sees it.
        case 1001:
            GMIDlet.gameCanvas.showMenu(GameCanvas.PAUSE_MENU);
            return;
        case -1:
            code = 10;
            break;
        case -2:
            code = 11;
            break;
        case -3:
        case Canvas.KEY_NUM4:
            code = 12;
            break;
        case -4:
        case Canvas.KEY_NUM6:
            code = 13;
            break;
        case -5:
        case 1000:
        case Canvas.KEY_NUM5:
            code = 50;
            break;
        case Canvas.KEY_POUND:
            code = 22;
            break;
        case Canvas.KEY_STAR:
            code = 23;
            break;
        default:
            // Keys outside '0' to '9' are dropped with no change to the hold state; a digit maps
            // to its own value, so KEY_NUM7 gives 7.
            if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) {
                return;
            }
            code = key - Canvas.KEY_NUM0;
        }
        heldKey = code;
        holdCount = 0;
        // PoolGame.handleKeys takes a Vector, so each press is sent as a list of one code.
        Vector keys = new Vector();
        keys.addElement(new Integer(code));
        PoolGame.handleKeys(keys);
    }

    // SELECT at the end of a game
    public static void leaveGame() {
        // Sounds are closed before the result screen shows, so each one is created again on its
        // next play.
        AudioPlayer.getInstance().resetSound();
        GMIDlet.gameCanvas.showResult();
    }
}
