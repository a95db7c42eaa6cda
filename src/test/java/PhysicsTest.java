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
            Host.toCue();
            ChaseCamera.setHeading(ChaseCamera.angleOf(-1, 0));
            ChaseCamera.zoom = 1920;
            Host.key(50);
            Unit cue = PoolGame.balls[0];
            int lastX = cue.x, minX = cue.x, lastSpeed = Integer.MAX_VALUE;
            boolean slowed = false, rebounded = false;
            for (int i = 0; i < 2000 && (PoolGame.gameState == 9 || PoolGame.gameState == 10); i++) {
                PoolGame.tick();
                if (PoolGame.gameState == 10 && !rebounded && cue.dx < 0) {
                    assertTrue("moves the way it was struck", cue.x <= lastX);
                    slowed |= -cue.dx < lastSpeed;
                    lastSpeed = -cue.dx;
                }
                rebounded |= cue.dx > 0;
                lastX = cue.x;
                minX = Math.min(minX, cue.x);
            }
            assertTrue("reaches the cushion", minX < 3000);
            assertTrue("slows under friction", slowed);
            assertTrue("rebounds off the left cushion", rebounded);
            assertTrue(cue.x > 1536 + 640);
            assertTrue("comes to rest", cue.visible);
        }
    }
}
