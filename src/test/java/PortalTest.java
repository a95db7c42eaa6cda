/*
 * Walks GameCanvas's menus with Host key presses and checks the screen reached, pager fields read
 * through Host.field, the music player, the local top scores, and a finished game's result and
 * submission. start points the JVM's HTTP proxy at a port that was opened and closed again, so
 * score requests find nothing listening. The tests share one running MIDlet and static game state.
 * Several therefore begin with showMenu or startGame to put the canvas on a known screen first.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// the portal: GameCanvas's main menu, pause menu, texts, music, top scores and a game's result
public class PortalTest {
    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 gets a free port from the system, and closing it at once leaves no
        // listener there.
        ServerSocket closed = new ServerSocket(0); // the score server is not running here
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        Host.start();
        assertEquals("the first screen", GameCanvas.MAIN_MENU, GMIDlet.gameCanvas.screen);
    }

    /**
     * Presses -2 until the wanted item is selected, then -5. It does not return until that item
     * comes up.
     */
    private static void select(int item) {
        while (GMIDlet.gameCanvas.selectedItem != item) {
            Host.press(-2);
        }
        Host.press(-5);
    }

    /**
     * The -7 press first leaves whatever screen an earlier test left behind. Then main menu item 0
     * is chosen, and the wait holds until AudioPlayer's current is a Menu and gameState is 2.
     */
    private static void startGame() {
        Host.press(-7);
        GMIDlet.gameCanvas.showMenu(GameCanvas.MAIN_MENU);
        select(0);
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu && PoolGame.gameState == 2);
    }

    @Test
    public void startsOnTheCanvasAndResumesWhereItWas() throws Exception {
        assertSame(GMIDlet.gameCanvas, GMIDlet.display.getCurrent());
        GMIDlet.gameCanvas.showMenu(GameCanvas.MAIN_MENU);
        // One -1 press from a freshly shown main menu selects item 6. Pausing and restarting the
        // MIDlet must keep both the canvas on display and that selection.
        Host.press(-1);
        assertEquals("EXIT", 6, GMIDlet.gameCanvas.selectedItem);
        GMIDlet.instance.pauseApp();
        GMIDlet.instance.startApp();
        assertSame(GMIDlet.gameCanvas, GMIDlet.display.getCurrent());
        assertEquals(6, GMIDlet.gameCanvas.selectedItem);
    }

    @Test
    public void instructionsAndAboutPageThroughTheirText() {
        GMIDlet.gameCanvas.showMenu(GameCanvas.MAIN_MENU);
        select(1);
        assertEquals(GameCanvas.TEXT, GMIDlet.gameCanvas.screen);
        Object pager = Host.field(GMIDlet.gameCanvas, "pager");
        assertEquals("LEFT/RIGHT: AIM", ((String[]) Host.field(pager, "lines"))[0].trim());
        Host.press(-2);
        Host.press(-2);
        assertEquals(2, ((Integer) Host.field(pager, "firstLine")).intValue());
        Host.press(-1);
        assertEquals(1, ((Integer) Host.field(pager, "firstLine")).intValue());
        // -7 goes back to the main menu, and item 5 opens the second text page in the same pager.
        Host.press(-7);
        assertEquals(GameCanvas.MAIN_MENU, GMIDlet.gameCanvas.screen);
        select(5);
        pager = Host.field(GMIDlet.gameCanvas, "pager");
        assertEquals("FOR CUSTOMER SERVICE,", ((String[]) Host.field(pager, "lines"))[0].trim());
    }

    @Test
    public void soundOnStartsTheMusicAndSoundOffStopsIt() {
        GMIDlet.gameCanvas.showMenu(GameCanvas.MAIN_MENU);
        select(2);
        // Item 2 toggles sound. The first selection leaves the music Player STARTED, and selecting
        // it again from the paused game's menu leaves musicPlayer null.
        assertEquals(Player.STARTED, ((Player) Host.field(GMIDlet.class, "musicPlayer")).getState());
        startGame();
        Host.press(-7);
        select(2);
        assertNull(Host.field(GMIDlet.class, "musicPlayer"));
    }

    @Test
    public void gameIsPausedResumedAndLeft() {
        startGame();
        // The balls array is kept so RESUME from the pause menu can be shown to return to this
        // same game, not a new one.
        Unit[] game = PoolGame.balls;
        Host.press(-7);
        assertEquals(GameCanvas.PAUSE_MENU, GMIDlet.gameCanvas.screen);
        select(0);
        assertEquals(GameCanvas.GAME, GMIDlet.gameCanvas.screen);
        assertSame("the same game", game, PoolGame.balls);
        // Once a game is running, the billiard menu's first item reads RESUME GAME. -7 there opens
        // menu 13, and choosing 0 leaves for the main menu with inPlay false.
        Host.toBilliardMenu();
        assertEquals("RESUME GAME", ((Menu2[]) Host.field(Host.billiardMenu(), "menus"))[0].items[0].text);
        Host.press(-7);
        assertEquals("EXIT CURRENT GAME?", 13, Host.of("currentMenu"));
        Host.choose(0);
        assertEquals(GameCanvas.MAIN_MENU, GMIDlet.gameCanvas.screen);
        assertFalse(PoolGame.inPlay);
    }

    @Test
    public void topScoreKeepsSixLowestReplaced() {
        GMIDlet.gameCanvas.showMenu(GameCanvas.PAUSE_MENU);
        // With recorded false, this leaveGame adds no top score, and it moves the canvas to
        // MAIN_MENU.
        GMIDlet.playerResult.recorded = false; // a PRACTICE game
        Menu.leaveGame();
        assertEquals(GameCanvas.MAIN_MENU, GMIDlet.gameCanvas.screen);
        PoolGame.playerOne = new Player2("YOU", 0);
        // Seven recorded games with these potted counts leave six rows, all named YOU. The 1 is
        // dropped, and the rest are listed lowest first: 3, 4, 5, 7, 8, 9.
        int[] potted = { 5, 3, 8, 1, 9, 4, 7 };
        for (int i = 0; i < potted.length; i++) {
            GMIDlet.playerResult.recorded = true;
            GMIDlet.playerResult.potted = potted[i];
            Menu.leaveGame();
        }
        GMIDlet.gameCanvas.showMenu(GameCanvas.MAIN_MENU);
        select(3);
        assertEquals(GameCanvas.TOP_SCORE, GMIDlet.gameCanvas.screen);
        String[][] rows = (String[][]) Host.field(GMIDlet.gameCanvas, "topScores");
        String[] expected = { "3", "4", "5", "7", "8", "9" };
        assertEquals(6, rows.length);
        for (int i = 0; i < rows.length; i++) {
            assertEquals("YOU", rows[i][0]);
            assertEquals(expected[i], rows[i][1]);
        }
    }

    @Test
    public void finishedGameShowsItsResultAndSubmitsThroughOptionsMenu() {
        startGame();
        Host.press(-5);
        Host.waitFor(() -> PoolGame.gameState == 4);
        synchronized (GMIDlet.gameCanvas) { // past the break, the 8 ball before the pocket
            Host.pastTheBreak();
            PoolGame.playerOne.group = 1;
            PoolGame.playerTwo.group = 2;
            // The 8 lies in line with the side pocket while player one's solids are all still on
            // the table. Potting it loses the game, with resultText YOU LOST! and potted 1.
            Host.place(8, 2600, 19904);
            Host.place(0, 6000, 19904);
            // Two -5 presses step into aiming. Heading and power are then set straight on
            // ChaseCamera, and the third press fires.
            Host.press(-5);
            Host.press(-5);
            ChaseCamera.setHeading(ChaseCamera.angleOf(-1, 0));
            ChaseCamera.power = 1920;
            Host.press(-5);
        }
        Host.waitFor(() -> PoolGame.gameState == 11);
        PlayerResult r = GMIDlet.playerResult;
        assertEquals("YOU LOST!", r.resultText);
        assertEquals(1, r.potted);
        assertEquals(1, r.gamesPlayed);
        assertTrue(r.playTime > 0 && r.playTime < 60000);
        // A fresh PlayerResult reads the stored record back, so gamesPlayed and playTime outlast a
        // restart.
        PlayerResult restarted = new PlayerResult();
        assertEquals("the record survives", 1, restarted.gamesPlayed);
        assertEquals(r.playTime, restarted.playTime);

        // -5 on game over opens RESULT. A second -5 opens the options form, whose first three
        // items are TextFields.
        Host.press(-5);
        assertEquals(GameCanvas.RESULT, GMIDlet.gameCanvas.screen);
        Host.press(-5);
        OptionsMenu options = GMIDlet.instance.optionsScreen;
        Host.waitFor(() -> GMIDlet.display.getCurrent() == options);
        ((TextField) options.get(0)).setString("ANN");
        ((TextField) options.get(1)).setString("ann@example.com");
        ((TextField) options.get(2)).setString("NZ");
        // OK moves to the score form carrying score 1 and the typed name. Clearing userName and
        // calling loadUserInfo then shows that the name and email were stored.
        options.commandAction(new Command("OK", Command.OK, 1), options);
        ScoreSubmitForm submit = GMIDlet.instance.scoreSubmitForm;
        Host.waitFor(() -> GMIDlet.display.getCurrent() == submit);
        assertEquals(1, submit.score);
        assertEquals("ANN", submit.playerName);
        GMIDlet.instance.userName = null;
        GMIDlet.instance.loadUserInfo();
        assertEquals("the player is remembered", "ANN", GMIDlet.instance.userName);
        assertEquals("ann@example.com", GMIDlet.instance.userEmail);
        // Cancel on the score form returns the display to the canvas.
        submit.commandAction(submit.cancelCommand, submit);
        Host.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.gameCanvas);
    }
}
