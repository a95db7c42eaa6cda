/*
 * Drives BilliardMenu through the real MIDlet running in MicroEmulator, using Host's key presses
 * and reflective reads of BilliardMenu's private fields. Before the tests, the MIDlet is started,
 * START GAME is chosen, the test waits for the game's scene, and then goes through PAUSE to
 * BilliardMenu. Both menu tests share that one running emulator, along with the settings they
 * leave behind. The last test paints text into a plain image and checks two pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// BilliardMenu, the game's own menus, reached from the portal's pause menu
public class BilliardMenuTest {
    @BeforeClass
    public static void start() {
        Host.start();
        // The main menu opens on item 0, so SELECT (-5) picks START GAME.
        Host.press(-5); // START GAME
        // Host.waitFor checks the condition between frames, while it holds the canvas's lock.
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu);
        Host.toBilliardMenu();
    }

    private static boolean flag(int i) {
        return Menu.settings.getFlag((byte) i);
    }

    @Test
    public void menusOpenScrollGoBackAndOptionsToggle() throws Exception {
        Menu2[] menus = (Menu2[]) Host.field(Host.billiardMenu(), "menus");
        assertEquals("RESUME GAME", menus[0].items[0].text);
        // AudioPlayer.softRight holds the label index: 0 shows EXIT here, and 2 shows BACK inside
        // a submenu.
        assertEquals(0, AudioPlayer.getInstance().softRight); // EXIT
        Host.choose(3);
        assertEquals("OPTIONS", 3, Host.of("currentMenu"));
        assertEquals(2, AudioPlayer.getInstance().softRight); // BACK
        // Two rounds flip each of the four options and then flip it back, so the settings end as
        // they began.
        for (int i = 0; i < 2; i++) { // each option both ways
            boolean sound = flag(1), vibrate = flag(2), adv = flag(5);
            boolean practice = ((Boolean) Host.field(Host.billiardMenu(), "practice")).booleanValue();
            Host.choose(0);
            Host.choose(1);
            Host.choose(2);
            Host.choose(3);
            assertEquals(!sound, flag(1));
            assertEquals(!vibrate, flag(2));
            assertEquals(!adv, flag(5));
            assertEquals(!practice, ((Boolean) Host.field(Host.billiardMenu(), "practice")).booleanValue());
            // The first option's subtitle now shows the new state, the opposite of what sound was
            // before.
            assertEquals(menus[3].items[0].subtitle, sound ? "OFF" : "ON");
        }
        // Record 1 of the "saveSettings" store keeps flag i in byte i as 1 when the flag is on.
        RecordStore saved = RecordStore.openRecordStore("saveSettings", false);
        byte[] stored = saved.getRecord(1);
        saved.closeRecordStore();
        assertEquals("the options are saved", flag(1), stored[1] == 1);
        assertEquals(flag(5), stored[5] == 1);
        // -7, the right soft key, is BACK and returns from OPTIONS to menu 0.
        Host.press(-7);
        assertEquals(0, Host.of("currentMenu"));
        Host.choose(4);
        assertEquals("ABOUT", 4, Host.of("currentMenu"));
        Host.press(-5);
        assertEquals(0, Host.of("currentMenu"));
        Host.choose(5);
        assertEquals("HELP", 5, Host.of("currentMenu"));
        // HELP's items 0 to 4 open menus 6, 7, 8, 9 and 11, and BACK from each returns to HELP
        // (5).
        int[] pages = { 6, 7, 8, 9, 11 };
        for (int i = 0; i < pages.length; i++) {
            Host.choose(i);
            assertEquals(pages[i], Host.of("currentMenu"));
            Host.press(-7);
            assertEquals(5, Host.of("currentMenu"));
        }
        Host.choose(1);
        Host.press(-2);
        // The down key moves this text page by 10, and the up key brings it back to 0.
        assertEquals(10, ((Integer) Host.field(BilliardMenu.class, "scrollOffset")).intValue());
        Host.press(-1);
        assertEquals(0, ((Integer) Host.field(BilliardMenu.class, "scrollOffset")).intValue());
        Host.press(-7);
        Host.press(-7);
        assertEquals(0, Host.of("currentMenu"));
    }

    @Test
    public void playPassNPlayAndPracticeStartTheirGames() {
        // PLAY, 9 BALL: the tips, then a game against the computer
        Host.choose(1);
        // PLAY during a game first asks whether to leave it (menu 14), and item 0 goes on to GAME
        // TYPE.
        assertEquals("EXIT CURRENT GAME?", 14, Host.of("currentMenu"));
        Host.choose(0);
        assertEquals("GAME TYPE", 1, Host.of("currentMenu"));
        Host.choose(1);
        assertEquals("9 BALL TIPS", 10, Host.of("currentMenu"));
        Host.press(-5);
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu);
        // 10 balls for 9 ball (the cue ball and nine), 16 for 8 ball; controlType 2 is the
        // computer.
        assertEquals(10, PoolGame.balls.length);
        assertEquals(2, PoolGame.playerTwo.controlType);

        // PASS N PLAY, 8 BALL: two people
        Host.toBilliardMenu();
        Host.choose(2);
        Host.choose(0);
        assertEquals(2, Host.of("currentMenu"));
        Host.choose(0);
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu);
        assertEquals(16, PoolGame.balls.length);
        assertEquals("PLAYER 1", PoolGame.playerOne.name);
        assertEquals(0, PoolGame.playerTwo.controlType);

        // PRACTICE: alone, any order
        Host.toBilliardMenu();
        Host.choose(3);
        // Practice is toggled only when it is off, whatever the first test left.
        if (!((Boolean) Host.field(Host.billiardMenu(), "practice")).booleanValue()) {
            Host.choose(3);
        }
        Host.press(-7);
        Host.choose(1);
        Host.choose(0);
        Host.choose(0);
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu);
        assertNull(PoolGame.playerTwo);
        // A SELECT in the game brings up the practice hint that this line checks.
        Host.press(-5);
        assertEquals("SINK BALLS IN ANY_ORDER.", PoolGame.hintText);

        // ADV MODE: 9 BALL without the tips, ball in hand before the break
        Host.toBilliardMenu();
        Host.choose(3);
        Host.choose(3);
        // OPTIONS item 2 is ADV MODE, flag 5; it is turned on only if it is off.
        if (!flag(5)) {
            Host.choose(2);
        }
        Host.press(-7);
        Host.choose(1);
        Host.choose(0);
        Host.choose(1);
        Host.waitFor(() -> AudioPlayer.getInstance().current instanceof Menu);
        assertEquals(10, PoolGame.balls.length);
        // Ball 0 off the table is the cue ball in hand before the break.
        assertTrue(PoolGame.balls[0].offTable);
    }

    @Test
    public void linesOfTextStepDownFromTheirBottomAnchor() {
        Image image = Image.createImage(10, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 10, 40);
        // '_' splits the text into two lines drawn with a bottom anchor at y = 20; column 1 is
        // then read at rows 21 and 25.
        BitmapFont.drawText(g, "A_A", 0, 20, Graphics.BOTTOM | Graphics.LEFT);
        int[] gap = new int[1], second = new int[1];
        image.getRGB(gap, 0, 1, 1, 21, 1, 1);
        image.getRGB(second, 0, 1, 1, 25, 1, 1);
        // getRGB includes alpha, so the mask keeps only the colour.
        assertEquals("between the lines", 0, gap[0] & 0xFFFFFF);
        assertEquals("the second line", 0xFFFFFF, second[0] & 0xFFFFFF);
    }
}
