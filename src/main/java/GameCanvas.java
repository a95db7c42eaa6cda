/*
 * Paints the portal's screens and the game's scenes into an off-screen buffer, then copies that
 * buffer to the display, and routes the phone's keys to whichever screen is shown. init must run
 * before run(): it creates the buffer, the font and the AudioPlayer handle that every frame uses,
 * then opens the main menu. run starts a thread that calls frame every FRAME_MS. frame either
 * steps and paints AudioPlayer's current scene (GAME) or paints a portal screen, and then draws
 * the soft-key bar. frame, keyPressed and showResult all synchronize on the canvas, so a key press
 * or a result switch never lands in the middle of a frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The full-screen canvas: the portal's screens (main menu, pause menu, texts,
 * top scores, a game's result) and the game's scenes, painted each frame into
 * a buffer, with the soft-key bar at the foot.
 */
public final class GameCanvas extends Canvas {
    /**
     * The values of screen; only GAME passes frames and keys to AudioPlayer's current scene, and
     * the rest are painted by paintPortal.
     */
    public static final int MAIN_MENU = 0, PAUSE_MENU = 1, TEXT = 2, TOP_SCORE = 3, GAME = 4, RESULT = 5;
    /**
     * Used both as the sleep between frames and as the time given to update, so game time moves 50
     * per frame however long painting took.
     */
    private static final int FRAME_MS = 50;

    /**
     * Row index in the main or pause menu; showMenu resets it to 0 and keyPressed wraps it at both
     * ends.
     */
    public int selectedItem;
    public TextFont font;
    public int screenWidth;
    public Image arrowImage;
    public int screen;
    /**
     * Set by showPage from the current screen before the switch, so BACK on a text or score page
     * returns to the main or the pause menu, whichever opened it.
     */
    private int menuScreen; // the menu that a text or score page returns to
    private GMIDlet midlet;
    private AudioPlayer game;
    private TextPager pager;
    private String[][] topScores;
    private HighScoreTable scoreTable;
    private Image buffer;
    /**
     * The frame thread checks this once per loop, so clearing it on EXIT ends the loop after the
     * current frame.
     */
    private boolean running;

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void init() throws IOException {
        screenWidth = getWidth();
        buffer = Image.createImage(getWidth(), getHeight());
        font = new TextFont();
        BitmapFont.load();
        arrowImage = Image.createImage("/arrows.png");
        game = AudioPlayer.getInstance();
        // game must already be set here, because showMenu calls game.setSoftKeys.
        showMenu(MAIN_MENU);
    }

    // starts the frame loop
    public final void run() {
        running = true;
        // The loop runs until running is false; each pass takes the frame's own time plus the
        // fixed 50 ms sleep.
        new Thread() {
            public void run() {
                while (running) {
                    frame();
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    private synchronized void frame() {
        Graphics g = buffer.getGraphics();
        if (screen == GAME) {
            // The scene is updated before it is painted, so the picture shows the state after this
            // frame's step.
            game.current.update(FRAME_MS);
            game.current.paint(g);
        } else {
            paintPortal(g);
        }
        int visible = getVisibleHeight();
        // The clip is reset because the scene or portal painting may leave a narrower clip, which
        // would keep the bar from reaching the bottom rows.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, visible, getWidth(), getHeight() - visible);
        // A soft-key value is an offset into labelText from index 63, and -1 hides the label; for
        // example, setSoftKeys(1, -1) shows labelText[64] on the left and nothing on the right.
        if (game.softLeft >= 0) {
            drawText(0, g, BilliardMenu.labelText[63 + game.softLeft], 2, visible + 2);
        }
        if (game.softRight >= 0) {
            String s = BilliardMenu.labelText[63 + game.softRight];
            // Right-aligned with a 2-pixel margin: x is the width minus the text's width minus 2.
            drawText(0, g, s, getWidth() - TextFont.stringWidth(s) - 2, visible + 2);
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void paintPortal(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int y = 30;
        switch (screen) {
        case MAIN_MENU:
        case PAUSE_MENU:
            String[] items = screen == MAIN_MENU ? MenuStrings.mainMenuItems : MenuStrings.pauseMenuItems;
            for (int i = 0; i < items.length; i++) {
                // Each item is centred at (width - textWidth) / 2, with rows two line heights
                // apart from y = 80; with a 12-pixel line height, item 2 sits at y = 128.
                drawText(0, g, items[i], (getWidth() - TextFont.stringWidth(items[i])) / 2, 80 + i * 2 * font.lineHeight);
                if (i == selectedItem) {
                    // The highlight box starts 2 pixels above the text, is inset 20 pixels on each
                    // side, and is 3 pixels taller than a line.
                    g.drawRect(20, 78 + i * 2 * font.lineHeight, getWidth() - 40, font.lineHeight + 3);
                }
            }
            break;
        case TEXT:
            g.setColor(0xFFFFFF);
            pager.paint(g);
            break;
        case TOP_SCORE:
            drawText(0, g, MenuStrings.mainMenuItems[3], 20, y);
            // When no records are loaded, i starts at -1 and only the heading is drawn; otherwise
            // rows are drawn from the last to the first, each one a line height plus 4 pixels
            // lower.
            for (int i = topScores == null ? -1 : topScores.length - 1; i >= 0; i--) {
                y += font.lineHeight + 4;
                drawText(0, g, topScores[i][0], 20, y);
                drawText(0, g, topScores[i][1], getWidth() - 60, y);
            }
            break;
        case RESULT:
            PlayerResult r = GMIDlet.playerResult;
            // Built anew on every frame from GMIDlet.playerResult, so the page follows any change
            // to those fields.
            String[] lines = { r.resultText, "POTTED: " + r.shownPotted, "FOULS: " + r.shownFouls,
                    "ACCURACY: " + r.accuracy + "%", "GAMES PLAYED: " + r.gamesPlayed, "WINS: " + r.wins,
                    "PLAY TIME: " + PlayerResult.formatTime((int) r.playTime) };
            for (int i = 0; i < lines.length; i++) {
                drawText(0, g, lines[i], 20, 10 + i * (font.lineHeight + 2));
            }
            scoreTable.paint(g);
            break;
        }
    }

    /**
     * Any menu opens on its first item, with soft key 1 on the left and no right label.
     */
    public final void showMenu(int menu) {
        screen = menu;
        selectedItem = 0;
        game.setSoftKeys(1, -1);
    }

    /**
     * Text and score pages show only a right soft key, label 2, which keyPressed takes as a way
     * back.
     */
    private void showPage(int page) {
        menuScreen = screen;
        screen = page;
        game.setSoftKeys(-1, 2);
    }

    // the result of a game that PoolGame.endGame recorded, else the main menu
    public final synchronized void showResult() {
        PlayerResult r = GMIDlet.playerResult;
        // Only a game that PoolGame.endGame recorded gets a result page; otherwise the player
        // lands on the main menu.
        if (!r.recorded) {
            showMenu(MAIN_MENU);
            return;
        }
        HighScoreStore store = new HighScoreStore();
        String[][] rows = store.loadRecords();
        // Stores the potted count as a local record, with the second column of the first saved row
        // (or an empty string when nothing is stored) and player one's name.
        store.saveRecord("" + r.potted, rows == null ? "" : rows[0][1], PoolGame.playerOne.name);
        final HighScoreTable table = new HighScoreTable(midlet, this);
        scoreTable = table;
        // loadScores runs on its own thread so this synchronized method, and with it the frame
        // loop, does not wait for it.
        new Thread() {
            public void run() {
                table.loadScores();
            }
        }.start();
        // screen changes only after scoreTable is assigned, and because frame is synchronized too,
        // it never sees RESULT with the old table.
        screen = RESULT;
        game.setSoftKeys(1, 2);
    }

    protected final synchronized void keyPressed(int keyCode) {
        // The two soft-key codes -6 and -7 become 1000 and 1001 before any screen sees them;
        // select is true for -5 or the left soft key, and -1 and -2 move up and down.
        if (keyCode == -6) {
            keyCode = 1000;
        } else if (keyCode == -7) {
            keyCode = 1001;
        }
        boolean select = keyCode == -5 || keyCode == 1000;
        switch (screen) {
        case GAME:
            game.current.onKey(keyCode);
            break;
        case MAIN_MENU:
        case PAUSE_MENU:
            int count = MenuStrings.mainMenuItems.length;
            if (keyCode == -1) {
                // Adding count - 1 instead of subtracting 1 keeps the modulo from going negative;
                // with 7 items, up from row 0 goes to row 6.
                selectedItem = (selectedItem + count - 1) % count;
            } else if (keyCode == -2) {
                selectedItem = (selectedItem + 1) % count;
            } else if (select) {
                selectItem();
            }
            break;
        case TEXT:
            if (keyCode == -1) {
                pager.scrollUp();
            } else if (keyCode == -2) {
                pager.scrollDown();
            } else if (select || keyCode == 1001) {
                showMenu(menuScreen);
            }
            break;
        case TOP_SCORE:
            if (select || keyCode == 1001) {
                showMenu(menuScreen);
            }
            break;
        case RESULT:
            if (keyCode == -1) {
                scoreTable.scrollUp();
            } else if (keyCode == -2) {
                scoreTable.scrollDown();
            } else if (keyCode == 1001) {
                showMenu(MAIN_MENU);
            } else if (select && midlet.userName == null) {
                GMIDlet.display.setCurrent(midlet.optionsScreen);
            } else if (select) {
                midlet.optionsScreen.email = midlet.userEmail;
                midlet.scoreSubmitForm.setResult(GMIDlet.playerResult.potted, midlet.userName);
                GMIDlet.display.setCurrent(midlet.scoreSubmitForm);
            }
            break;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Any key release clears the held key, whichever key it was.
        Menu.heldKey = 0;
    }

    private void selectItem() {
        // The main and the pause menu share item indexes, so main picks which of each pair of
        // meanings applies.
        boolean main = screen == MAIN_MENU;
        String[] text = BilliardMenu.labelText;
        switch (selectedItem) {
        case 0: // START GAME, RESUME
            screen = GAME;
            if (main) {
                // showScreen runs BilliardMenu's onShow before enter is called on it.
                game.showScreen(ScreenIds.menuScreen);
                ((BilliardMenu) game.scenes[ScreenIds.menuScreen]).enter();
            } else {
                game.showScreen(ScreenIds.gameScreen);
            }
            break;
        case 1: // INSTRUCTIONS
            // The three texts are joined with '_' and then every '_' becomes a line break,
            // including any '_' inside the texts.
            pager = new TextPager(this, font, (text[23] + "_" + text[24] + "_" + text[25]).replace('_', '\n'));
            showPage(TEXT);
            break;
        case 2: // SOUND ON, SOUND OFF
            if (main) {
                GMIDlet.playMusic();
            } else {
                GMIDlet.stopMusic();
            }
            break;
        case 3: // TOP SCORE
            topScores = new HighScoreStore().loadRecords();
            showPage(TOP_SCORE);
            break;
        case 4: // GLOBAL SCORECARD
            GMIDlet.display.setCurrent(midlet.globalScoreForm);
            // The global score form is shown first, then run on its own thread.
            new Thread(midlet.globalScoreForm).start();
            break;
        case 5: // ABOUT, MAIN MENU
            if (main) {
                pager = new TextPager(this, font, text[19].replace('_', '\n'));
                showPage(TEXT);
            } else {
                // The pause menu's MAIN MENU stays in GAME and shows BilliardMenu, the game's own
                // menus, rather than the portal's main menu.
                screen = GAME;
                game.showScreen(ScreenIds.menuScreen);
            }
            break;
        case 6: // EXIT
            // running is cleared before the MIDlet is destroyed, so the frame thread leaves its
            // loop.
            running = false;
            midlet.destroyApp2(true);
            midlet.notifyDestroyed2();
            break;
        }
    }

    /**
     * Copies the w by h region at (srcX, srcY) unrotated, with its top-left corner at (x, y).
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        g.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // light text, on the red banners and the black screens alike
    public final void drawText(int style, Graphics g, String s, int x, int y) {
        // style is not used: every string is drawn white in TextFont's font.
        g.setColor(0xFFFFFF);
        font.drawString(g, s, x, y);
    }

    // the height above the soft-key bar
    public final int getVisibleHeight() {
        // Reserves the font's height plus 4 pixels for the soft-key bar; on a 320-pixel screen
        // with a 14-pixel font, the scene gets 302 rows.
        return getHeight() - font.height - 4;
    }
}
