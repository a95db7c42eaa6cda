import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// a PASS N PLAY game started from BilliardMenu, in which no shot is counted as the player's
public class PassNPlayTest {
    @BeforeClass
    public static void start() {
        Host.start();
        Host.press(-5); // START GAME
        Host.waitFor(() -> PoolGame.gameState == 4);
    }

    @Test
    public void gameLeftInTheComputersTurnThenPassNPlayEndsAndIsRecorded() {
        // Holding the canvas stops the frame thread from ticking PoolGame while the test drives
        // it; keyPressed reenters the same lock.
        synchronized (GMIDlet.gameCanvas) { // past the break, a scratch: the computer's turn
            Host.pastTheBreak();
            Host.place(0, 3000, 19904);
            Host.shoot(-1, 0, 1920);
            // At most 100 ticks for the turn to pass.
            for (int i = 0; i < 100 && PoolGame.humanTurn; i++) {
                PoolGame.tick();
            }
            assertFalse("OPPONENT'S TURN", PoolGame.humanTurn);
            Host.toBilliardMenu();
        }
        Host.choose(2); // PASS N PLAY
        Host.choose(0); // YES
        Host.choose(0); // 8 BALL
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu);
        int played = GMIDlet.playerResult.gamesPlayed;
        synchronized (GMIDlet.gameCanvas) { // PLAYER 1 has cleared the solids and sinks the 8 ball
            Host.pastTheBreak();
            PoolGame.playerOne.group = 1;
            PoolGame.playerTwo.group = 2;
            // Balls 1 to 7, the solids, are taken off the table.
            for (int i = 1; i < 8; i++) {
                PoolGame.balls[i].offTable = true;
                CollisionWorld.removeBody(PoolGame.balls[i]);
            }
            Host.place(8, 2600, 19904);
            Host.place(0, 6000, 19904);
            Host.shoot(-1, 0, 1920);
            // State 11 is game over.
            assertEquals("GAME OVER", 11, PoolGame.gameState);
            assertEquals("PLAYER 1 WINS!", PoolGame.hintText);
        }
        assertTrue(GMIDlet.playerResult.recorded);
        // The game counts as played even with every shot taken in PASS N PLAY.
        assertEquals(played + 1, GMIDlet.playerResult.gamesPlayed);
        // SELECT after game over shows the result, since the game was recorded.
        Host.press(-5);
        assertEquals(GameCanvas.RESULT, GMIDlet.gameCanvas.screen);
    }
}
