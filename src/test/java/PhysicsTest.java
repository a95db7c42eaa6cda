/*
 * Checks CollisionWorld's motion and pocket rules by setting balls with Host, shooting, and either
 * ticking PoolGame by hand or letting Host run the shot, then reading positions, speeds and flags.
 * It also checks Unit.speedTier directly. Host.start runs once for the class, and each game-level
 * test builds its own game with Host.newGame. All setup, ticks and checks for a game test stay
 * inside one block synchronized on the canvas.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// CollisionWorld's rules, through PoolGame's shots
public class PhysicsTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void struckBallMovesSlowsAndReboundsOffTheCushion() {
        synchronized (GMIDlet.gameCanvas) {
            Host.newGame(true, new Player2("B", 0));
            Host.place(0, 8000, 28000);
            // fire starts the shot without running it, so the loop can watch every tick. The loop
            // ends once gameState leaves 9 and 10, or after 2000 ticks.
            Host.fire(-1, 0, 1920);
            Unit cue = PoolGame.balls[0];
            int lastX = cue.x, minX = cue.x, lastSpeed = Integer.MAX_VALUE;
            boolean slowed = false, rebounded = false;
            for (int i = 0; i < 2000 && (PoolGame.gameState == 9 || PoolGame.gameState == 10); i++) {
                PoolGame.tick();
                // Speed is sampled only in state 10, before any rebound, while dx is negative.
                // Here x may never grow, and -dx is compared with the last sample, so one drop in
                // speed is enough to set slowed.
                if (PoolGame.gameState == 10 && !rebounded && cue.dx < 0) {
                    assertTrue("moves the way it was struck", cue.x <= lastX);
                    slowed |= -cue.dx < lastSpeed;
                    lastSpeed = -cue.dx;
                }
                // Any positive dx after the leftward strike marks the rebound, and minX keeps the
                // furthest point reached toward the left cushion.
                rebounded |= cue.dx > 0;
                lastX = cue.x;
                minX = Math.min(minX, cue.x);
            }
            assertTrue("reaches the cushion", minX < 3000);
            assertTrue("slows under friction", slowed);
            assertTrue("rebounds off the left cushion", rebounded);
            assertTrue(cue.x > 1536 + 640);
            assertTrue("comes to rest", cue.resting);
        }
    }

    @Test
    public void ballsDropInTheBottomCornerPockets() {
        synchronized (GMIDlet.gameCanvas) {
            // Each row gives cue x, cue y, then shoot's direction x, direction y and power, one
            // row for each bottom corner pocket.
            int[][] shots = { { 12000, 36000, 7840, 2400, 1920 }, { 3000, 24000, -1464, 14400, 1280 } };
            for (int i = 0; i < shots.length; i++) {
                Player2 two = new Player2("B", 0);
                Host.newGame(true, two);
                Host.place(0, shots[i][0], shots[i][1]);
                Host.shoot(shots[i][2], shots[i][3], shots[i][4]);
                assertTrue("cue ball in the pocket", PoolGame.balls[0].offTable);
                // A scratch passes the turn, so the Player2 made for this row must now be the
                // current player.
                assertSame("ball in hand for the other player", two, PoolGame.currentPlayer);
            }
        }
    }

    @Test
    public void ballGoesOnWhenItsPlannedTargetHasMoved() {
        synchronized (GMIDlet.gameCanvas) {
            Host.newGame(true, new Player2("B", 0));
            Host.place(0, 8000, 30000);
            Host.place(1, 8000, 26000);
            Host.place(2, 8000, 20000);
            // The cue is fired straight up at the 1, which lies between it and the 2. Ticks run
            // until the 1 has a planned path.
            Host.fire(0, -1, 1920);
            for (int i = 0; i < 100 && PoolGame.balls[1].path == null; i++) {
                PoolGame.tick(); // until the shot fires
            }
            int[] path = PoolGame.balls[1].path;
            assertEquals("aimed at the 2", 2, path[0]);
            // The 2 is moved far away after its path was planned. The 1 must keep rolling rather
            // than stop at the planned point, ending with y smaller than path[2].
            Host.place(2, 3000, 3000);
            Host.runShot();
            assertTrue("the shot ends", PoolGame.gameState != 9 && PoolGame.gameState != 10);
            assertTrue("past the planned point", PoolGame.balls[1].y < path[2]);
        }
    }

    @Test
    public void thinHitThatLeavesTheStruckBallStillEndsTheShot() {
        synchronized (GMIDlet.gameCanvas) {
            Host.newGame(true, new Player2("B", 0));
            Host.place(0, 8000, 28000);
            Host.place(1, 8988, 25035);
            // This small direction gives only a thin contact. firstHit shows the 1 was reached,
            // and the shot must still end though the 1 stays where it was.
            Host.shoot(-11, -109, 1920); // grazes the 1, which is left still
            assertEquals("the 1 is touched", 1, Unit.firstHit);
            assertTrue("the shot ends", PoolGame.gameState != 9 && PoolGame.gameState != 10);
        }
    }

    @Test
    public void ballFarOverTheTopSpeedIsCappedNotSlowedBelowIt() {
        // The two Units differ only in their third argument. After speedTier, the fast one's dx
        // may not fall below the other's, so going over the cap clamps the speed rather than
        // slowing the ball below it.
        Unit fast = new Unit(0, 0, 6400, 0, 1), justOver = new Unit(0, 0, 3900, 0, 2);
        assertEquals(6, fast.speedTier());
        justOver.speedTier();
        assertTrue("ten steps fast stays as fast as just over the cap", fast.dx >= justOver.dx);
    }
}
