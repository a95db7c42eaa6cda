/*
 * Checks PoolGame's turn rules by lining the cue ball and one or two object balls up on the side
 * pocket's row, shooting left, and reading the outcome. That outcome covers pocketed balls,
 * firstHit, groups, the current player, ball in hand and game over in state 11. Each test starts
 * fresh games with Host.newGame inside a block synchronized on the canvas. Where a rule needs
 * groups already chosen, groups 1 and 2 are set straight on the players.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// PoolGame.resolveTurn's rules, with the balls put where a rule is decided
public class RulesTest {
    private static final int POCKET_Y = 19904; // the left side pocket is at x 640

    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void pottedBallDropsRecordsFirstTouchAndAssignsTheGroup() {
        synchronized (GMIDlet.gameCanvas) {
            Player2 two = new Player2("B", 0);
            Host.newGame(true, two);
            Host.place(3, 2600, POCKET_Y);
            Host.place(0, 6000, POCKET_Y);
            // Struck left at power 1920 from x 6000, the cue drives the 3 at x 2600 into the
            // pocket. That first pot gives player one solids (1) and the other player stripes (2),
            // and player one keeps the turn.
            Host.shoot(-1, 0, 1920);
            assertTrue("drops in the pocket", PoolGame.balls[3].offTable);
            assertEquals("first ball touched", 3, Unit.firstHit);
            assertTrue(PoolGame.playerOne.pocketedBalls.contains(PoolGame.balls[3]));
            assertEquals("solids", 1, PoolGame.playerOne.group);
            assertEquals("stripes", 2, two.group);
            assertSame("shoots again", PoolGame.playerOne, PoolGame.currentPlayer);
        }
    }

    @Test
    public void scratchGivesTheOpponentBallInHand() {
        synchronized (GMIDlet.gameCanvas) {
            Player2 two = new Player2("B", 0);
            Host.newGame(true, two);
            // With no object ball in line, the cue ball itself drops. The turn passes and the cue
            // is taken off the table.
            Host.place(0, 3000, POCKET_Y);
            Host.shoot(-1, 0, 1920);
            assertSame(two, PoolGame.currentPlayer);
            assertTrue("cue ball taken", PoolGame.balls[0].offTable);
            // key 50 starts placing in state 5 at aimX, key 13 moves aimX by 640, and a second key
            // 50 puts the cue ball down at that x.
            Host.key(50);
            assertEquals("placing the cue ball", 5, PoolGame.gameState);
            int x = PoolGame.aimX;
            Host.key(13);
            assertEquals(x + 640, PoolGame.aimX);
            Host.key(50);
            assertFalse("placed", PoolGame.balls[0].offTable);
            assertEquals(x + 640, PoolGame.balls[0].x);
        }
    }

    @Test
    public void opponentsBallFirstPassesTheTurnThoughOwnBallDrops() {
        synchronized (GMIDlet.gameCanvas) {
            Player2 two = new Player2("B", 0);
            Host.newGame(true, two);
            PoolGame.playerOne.group = 1;
            two.group = 2;
            Host.place(3, 2600, POCKET_Y);
            // The 9 is nearer the cue, so it is hit first and knocks the 3 in. Hitting the
            // opponent's group first still passes the turn, though without ball in hand.
            Host.place(9, 4600, POCKET_Y);
            Host.place(0, 7000, POCKET_Y);
            Host.shoot(-1, 0, 2400);
            assertEquals(9, Unit.firstHit);
            assertTrue(PoolGame.balls[3].offTable);
            assertSame(two, PoolGame.currentPlayer);
            assertFalse("no ball in hand", PoolGame.balls[0].offTable);
        }
    }

    @Test
    public void eightBallEndsTheGame() {
        synchronized (GMIDlet.gameCanvas) {
            // early: lost
            Host.newGame(true, new Player2("OPPONENT", 2));
            PoolGame.playerOne.group = 1;
            PoolGame.playerTwo.group = 2;
            // With solids 1 to 7 still on the table, potting the 8 ends the game with player two
            // the winner.
            Host.place(8, 2600, POCKET_Y);
            Host.place(0, 6000, POCKET_Y);
            Host.shoot(-1, 0, 1920);
            assertEquals("game over", 11, PoolGame.gameState);
            assertFalse(PoolGame.playerOne.won);
            assertTrue(PoolGame.playerTwo.won);

            // after clearing the group: won
            Host.newGame(true, new Player2("OPPONENT", 2));
            PoolGame.playerOne.group = 1;
            PoolGame.playerTwo.group = 2;
            // The 1 to 7 are marked off the table and removed from CollisionWorld, as pots would
            // leave them. That clears player one's group, so the same pot of the 8 now wins.
            for (int i = 1; i < 8; i++) {
                PoolGame.balls[i].offTable = true;
                CollisionWorld.removeBody(PoolGame.balls[i]);
            }
            Host.place(8, 2600, POCKET_Y);
            Host.place(0, 6000, POCKET_Y);
            Host.shoot(-1, 0, 1920);
            assertEquals(11, PoolGame.gameState);
            assertTrue(PoolGame.playerOne.won);
        }
    }

    @Test
    public void nineBallByCombinationWinsAndStruckFirstIsAFoul() {
        synchronized (GMIDlet.gameCanvas) {
            Player2 two = new Player2("B", 0);
            // In the game made with false, the 1 is struck first and drives the 9 into the pocket,
            // which wins.
            Host.newGame(false, two);
            Host.place(9, 2600, POCKET_Y);
            Host.place(1, 4600, POCKET_Y);
            Host.place(0, 7000, POCKET_Y);
            Host.shoot(-1, 0, 2400);
            assertEquals(1, Unit.firstHit);
            assertEquals(11, PoolGame.gameState);
            assertTrue(PoolGame.playerOne.won);

            Host.newGame(false, two);
            Host.place(9, 2600, POCKET_Y);
            Host.place(0, 6000, POCKET_Y);
            // Striking the 9 first is a foul. The 9 is put back on the table, the turn passes, and
            // the cue ball is taken for ball in hand.
            Host.shoot(-1, 0, 1920);
            assertEquals(9, Unit.firstHit);
            assertFalse("the 9 is spotted again", PoolGame.balls[9].offTable);
            assertSame(two, PoolGame.currentPlayer);
            assertTrue("ball in hand", PoolGame.balls[0].offTable);
        }
    }

    @Test
    public void computerPlacesTheCueBallChoosesAShotAndShoots() {
        synchronized (GMIDlet.gameCanvas) {
            // The Player2 made with 2 places the cue ball itself. After the scratch it is
            // playerTwo's turn, and Pathfinder has already put the cue at x 10496 with y at least
            // 28873.
            Host.newGame(true, new Player2("OPPONENT", 2));
            Host.place(0, 3000, POCKET_Y);
            Host.shoot(-1, 0, 1920);
            assertSame(PoolGame.playerTwo, PoolGame.currentPlayer);
            Unit cue = PoolGame.balls[0];
            assertFalse("placed by Pathfinder", cue.offTable);
            assertEquals(10496, cue.x);
            assertTrue("in the kitchen", cue.y >= 28873);
            int x = cue.x, y = cue.y;
            // Up to 500 ticks let the computer choose its shot and reach state 10. Then the shot
            // is run, and the cue must have moved and hit a ball.
            for (int i = 0; i < 500 && PoolGame.gameState != 10; i++) {
                PoolGame.tick();
            }
            assertEquals("shooting", 10, PoolGame.gameState);
            Host.runShot();
            assertTrue("the cue ball was shot", cue.x != x || cue.y != y);
            assertTrue("a ball was hit", Unit.firstHit > 0);
        }
    }
}
