import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, in MicroEmulator's Headless mode, and drives
 * its canvas's keys and PoolGame's own calls.
 */
public final class Host {
    public interface Condition {
        boolean holds();
    }

    public static void start() {
        // A 240 by 320 device in the test's own class loader.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GMIDlet" });
        waitFor(() -> GMIDlet.display != null && GMIDlet.display.getCurrent() == GMIDlet.gameCanvas);
    }

    public static void press(int key) {
        // Press and release together, so Menu.heldKey is 0 again afterwards.
        GMIDlet.gameCanvas.keyPressed(key);
        GMIDlet.gameCanvas.keyReleased(key);
    }

    // waits until the condition holds between two frames
    public static void waitFor(Condition c) {
        // Polls every 20 ms and gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!holds(c)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean holds(Condition c) {
        // Takes the frame loop's lock, the canvas, so the condition is read between frames; before
        // the canvas exists Host.class is locked.
        Object frames = GMIDlet.gameCanvas != null ? (Object) GMIDlet.gameCanvas : Host.class;
        synchronized (frames) {
            return c.holds();
        }
    }

    // a game as BilliardMenu starts it, past the break: the rack is open (8 ball) or on the 1 (9 ball)
    public static void newGame(boolean eightBall, Player2 two) {
        PoolGame.newGame(new Player2("YOU", 0), two, eightBall, new int[] { 11, 22, 33, 44 }, false);
        pastTheBreak();
        // Group 3 for 8 BALL, 0 for 9 BALL.
        PoolGame.playerOne.group = eightBall ? 3 : 0;
        if (two != null) {
            two.group = PoolGame.playerOne.group;
        }
    }

    // the break is over: balls have moved and a foul is judged as in play
    public static void pastTheBreak() {
        PoolGame.ballsMoving = true;
        PoolGame.foulFlag = true;
    }

    public static void place(int kind, int x, int y) {
        Unit b = PoolGame.balls[kind];
        // Taken out and put back, so the collision world holds the ball at its new place.
        CollisionWorld.removeBody(b);
        b.init(x, y, 0, 0, kind);
        b.resting = true;
        CollisionWorld.addBody(b);
    }

    public static void key(int code) {
        Vector keys = new Vector();
        keys.addElement(new Integer(code));
        PoolGame.handleKeys(keys);
    }

    // from the start of a turn to the cue: SELECT until the power gauge shows
    public static void toCue() {
        // At most four SELECTs; state 8 is the power gauge.
        for (int i = 0; i < 4 && PoolGame.gameState != 8; i++) {
            key(50);
        }
    }

    // aims the cue ball along (dx, dy) at the given power and fires
    public static void fire(int dx, int dy, int power) {
        toCue();
        ChaseCamera.setHeading(ChaseCamera.angleOf(dx, dy));
        ChaseCamera.power = power;
        key(50);
    }

    // shoots the cue ball along (dx, dy) at the given power and runs the shot to its end
    public static void shoot(int dx, int dy, int power) {
        fire(dx, dy, power);
        runShot();
    }

    // a private field of an object, or of a class when target is one
    public static Object field(Object target, String name) {
        try {
            Class c = target instanceof Class ? (Class) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void runShot() {
        // States 9 and 10 are a shot in progress; at most 2000 ticks.
        for (int i = 0; i < 2000 && (PoolGame.gameState == 9 || PoolGame.gameState == 10); i++) {
            PoolGame.tick();
        }
    }

    // PAUSE, then the pause menu's MAIN MENU
    public static void toBilliardMenu() {
        press(-7);
        // Down until item 5, the pause menu's MAIN MENU.
        while (GMIDlet.gameCanvas.selectedItem != 5) {
            press(-2);
        }
        press(-5);
        org.junit.Assert.assertSame(billiardMenu(), AudioPlayer.getInstance().current);
    }

    public static BilliardMenu billiardMenu() {
        return (BilliardMenu) AudioPlayer.getInstance().scenes[ScreenIds.menuScreen];
    }

    public static int of(String name) {
        // BilliardMenu keeps these fields as bytes.
        return ((Byte) field(billiardMenu(), name)).byteValue();
    }

    public static boolean pending() {
        return ((Boolean) field(billiardMenu(), "actionPending")).booleanValue();
    }

    // moves to an item and selects it; the cue-ball animation runs, or SELECT skips its end
    public static void choose(int item) {
        while (of("selectedItem") != item) {
            press(-2);
        }
        // A select only takes once BilliardMenu is idle, state 0.
        waitFor(() -> of("state") == 0);
        press(-5);
        waitFor(() -> !pending() || of("state") == 4);
        // Under the frame lock, so the animation cannot end between the check and the extra
        // SELECT.
        synchronized (GMIDlet.gameCanvas) {
            if (pending()) {
                press(-5);
            }
        }
        waitFor(() -> !pending());
    }
}
