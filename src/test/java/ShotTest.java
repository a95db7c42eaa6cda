import static org.junit.Assert.*;

import org.junit.Test;

// a shot through the canvas's keys, as the player makes it
public class ShotTest {
    private static void waitState(int state) {
        Host.waitFor(() -> PoolGame.gameState == state);
    }

    @Test
    public void aimSpinPowerAndShoot() {
        Host.start();
        Host.press(-5); // START GAME: 8 ball against the computer
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu);
        Host.press(-5);
        waitState(4);
        Host.press(-5);
        waitState(6); // the aim
        Host.press(-5);
        waitState(8); // the cue and its power gauge
        assertEquals(3, ChaseCamera.state);
        int heading = ChaseCamera.heading;
        Host.press(-3);
        // Headings wrap at 15360. Key -3 turns 7 left, and a flip adds half of 15360, 7680.
        assertEquals("aims left", (heading + 15360 - 7) % 15360, ChaseCamera.heading);
        Host.press(-1);
        assertEquals("flips the cue", (heading + 15360 - 7 + 7680) % 15360, ChaseCamera.heading);
        // '1' steps back from the gauge to the aim.
        Host.press('1');
        assertEquals("steps back", 6, PoolGame.gameState);

        // '9' sets flag 5, after which -5 stops at the spin tab (state 7) before the gauge.
        Host.press('9'); // ADV MODE: the spin tab before the gauge
        assertTrue(Menu.settings.getFlag((byte) 5));
        Host.press(-5);
        assertEquals(7, PoolGame.gameState);
        // Key -4 moves the spin point 2 along x, and that spin is checked after the shot.
        Host.press(-4);
        assertEquals(2, ChaseCamera.offsetX);
        Host.press(-5);
        assertEquals(8, PoolGame.gameState);
        Host.press(-2); // the cue back toward the rack
        int camera = PoolGame.cameraY;
        Host.waitFor(() -> ChaseCamera.power > 3000); // the gauge's power
        Host.press(-5);
        Host.waitFor(() -> PoolGame.gameState == 10);
        assertTrue("side spin", Unit.sideSpin < 0);
        Host.waitFor(() -> PoolGame.cameraY != camera);
        Host.waitFor(() -> PoolGame.gameState != 10);
        assertTrue("the rack is broken", PoolGame.ballsMoving);
    }
}
