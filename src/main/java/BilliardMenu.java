/*
 * Runs a pool-themed menu system in which a ball cursor slides from a fixed base point to the
 * chosen item before that item takes effect. onShow builds the Menu2 objects from the labelText
 * table, and openMenu switches between them, resetting the cursor and its path. onKey records a
 * choice and sets state 1. paint then steps the animation through states 1, 3 and 4 back to 0.
 * Once state is 0 and actionPending is set, update calls activateSelected, which opens submenus,
 * toggles stored settings or starts a game through startGame. Cursor, step and offset values are
 * held in hundredths of a pixel.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BilliardMenu extends Scene {

	/**
	 * Shared string table filled by the constructor from createLabels; menus, subtitles and player
	 * names all look entries up by position.
	 */
	public static String[] labelText;
	/**
	 * Null while the scene is hidden; paint and onKey return at once when it is null.
	 */
	private Menu2[] menus;

	private boolean twoPlayer;
	private static boolean eightBall;
	private static boolean againstComputer;
	private static boolean advancedMode;
	private byte pulseIndex = 0;
	/**
	 * paint copies one entry per frame into aimDivisor during state 1, and after the tenth entry
	 * it wraps to 0 and moves on to state 3.
	 */
	private static final byte[] pulseTable = { 7, 6, 4, 2, 1, 3, 5, 7, 9, 11 };
	/**
	 * Divides the step vector to place the near end of the aim line; paint sets it to 8 when a
	 * flying item leaves the screen.
	 */
	private byte aimDivisor = pulseTable[pulseIndex];

	private byte selectedItem;
	private byte currentMenu;
	private byte cursorFrame;

	private int frameCounter = 0;
	/**
	 * cursorX and cursorY are in hundredths of a pixel, while baseX and baseY are in pixels, so
	 * openMenu starts the cursor at base times 100, e.g. base (105, 70) gives (10500, 7000).
	 */
	private int cursorX;
	private int cursorY;
	private int baseX;
	private int baseY;
	private int stepY; // vertical step in pixel * 100
	private int stepX; // horizontal step in pixel * 100
	private int offsetY; // vertical offset in pixel * 100
	private int offsetX; // horizontal offset in pixel * 100
	/**
	 * Pixel offset into a text menu, moved in steps of 10, which is one line of the layout that
	 * paint uses.
	 */
	private static int scrollOffset = 0;

	public Image background;
	/**
	 * Set by paint once the last text line is shown, and onKey then refuses to scroll further
	 * down.
	 */
	private static boolean scrollAtEnd;
	/**
	 * Four random ints made by startGame and passed to PoolGame.newGame.
	 */
	public static int[] seeds;

	private static AudioPlayer gameManager;
	private static SettingsStore settings;
	private static Player2 player1;
	private static Player2 player2;
	/**
	 * Set by the confirm key; update acts on it only after the animation has returned state to 0.
	 */
	private boolean actionPending;
	/**
	 * 0 idle, 1 aim-line pulse, 2 one-frame copy of offsets into step, 3 cursor travelling to the
	 * item, 4 selected item flying away.
	 */
	private byte state;
	/**
	 * Toggled by options item 3; when true, the play menu sets up a single-player game.
	 */
	private boolean practice;

	public final void onHide()

	{
		// Dropping the menus turns paint and onKey into no-ops until onShow rebuilds them.
		menus = null;
	}

	public final void onShow()

	{
		menus = new Menu2[16];
		// The main menu holds six items while a game is in play, with resume first, and five
		// otherwise; yOffset pushes the other items 15 px lower when resume is present.
		menus[0] = new Menu2(labelText[4], (byte) (6 - (PoolGame.inPlay ? 0 : 1)), (byte) 0, (byte) 0);
		int yOffset = 30;

		if (PoolGame.inPlay) {
			menus[0].addItem(labelText[29], 20, yOffset);
			yOffset += 15;
		}

		menus[0].addItem(labelText[5], 20, yOffset + 0);
		menus[0].addItem(labelText[6], 20, yOffset + 15);
		menus[0].addItem(labelText[7], 20, yOffset + 30);
		menus[0].addItem(labelText[8], 20, yOffset + 45);
		menus[0].addItem(labelText[9], 20, yOffset + 60);

		menus[1] = new Menu2(labelText[10], (byte) 2, (byte) 0, (byte) 0);
		menus[1].addItem(labelText[11], 20, 30);
		menus[1].addItem(labelText[12], 20, 45);
		menus[2] = new Menu2(labelText[10], (byte) 2, (byte) 0, (byte) 0);
		menus[2].addItem(labelText[11], 20, 30);
		menus[2].addItem(labelText[12], 20, 45);
		menus[3] = new Menu2(labelText[7], (byte) 4, (byte) 2, (byte) 0);
		menus[3].addItem(labelText[34], 20, 30);
		// Subtitles are read from the stored flags each time the scene is shown, so the ON/OFF
		// text matches the saved settings.
		menus[3].items[0].subtitle = (settings.getFlag((byte) 1)) ? labelText[30] : labelText[31];
		menus[3].addItem(labelText[13], 20, 45);
		menus[3].items[1].subtitle = (settings.getFlag((byte) 2)) ? labelText[30] : labelText[31];
		menus[3].addItem(labelText[14], 20, 60);
		menus[3].items[2].subtitle = (settings.getFlag((byte) 5)) ? labelText[30] : labelText[31];

		menus[3].addItem(labelText[15], 20, 75);
		menus[3].items[3].subtitle = practice ? labelText[30] : labelText[31];
		menus[4] = new Menu2(labelText[8], (byte) 1, (byte) 1, (byte) 0);
		// Type 1 menus hold a single text item whose underscores mark line breaks for paint's
		// scrolling.
		menus[4].addItem(labelText[19] + "_", 0, 0);
		menus[5] = new Menu2(labelText[9], (byte) 5, (byte) 0, (byte) 0);
		menus[5].addItem(labelText[20], 20, 30);
		menus[5].addItem(labelText[21], 20, 45);
		menus[5].addItem(labelText[22], 20, 60);
		menus[5].addItem(labelText[35], 20, 75);
		menus[5].addItem(labelText[6], 20, 90);
		menus[13] = new Menu2(labelText[16], (byte) 2, (byte) 0, (byte) 0); // exit game confirmation
		menus[13].addItem(labelText[32], 20, 30);
		menus[13].addItem(labelText[33], 20, 45);
		// Slots 14 and 15 hold the same object as 13, so their yes/no items are shared, and
		// activateSelected tells them apart only by currentMenu.
		menus[14] = menus[13];
		menus[15] = menus[13];
		// text menus
		menus[6] = new Menu2(labelText[20], (byte) 1, (byte) 1, (byte) 5);
		menus[6].addItem(labelText[23], 0, 0);
		menus[7] = new Menu2(labelText[21], (byte) 1, (byte) 1, (byte) 5);
		menus[7].addItem(labelText[24], 0, 0);
		menus[8] = new Menu2(labelText[22], (byte) 1, (byte) 1, (byte) 5);
		menus[8].addItem(labelText[25], 0, 0);
		menus[9] = new Menu2(labelText[35], (byte) 1, (byte) 1, (byte) 5);
		menus[9].addItem(labelText[26], 0, 0);
		menus[11] = new Menu2(labelText[6], (byte) 1, (byte) 1, (byte) 5);
		menus[11].addItem(labelText[27], 0, 0);
		// The tip text is chosen through AudioPlayer.randomIndex(4) each time onShow runs;
		// activateSelected and enter set this menu's parent before opening it.
		menus[10] = new Menu2(labelText[28], (byte) 1, (byte) 1, (byte) 0);
		menus[10].addItem(labelText[AudioPlayer.randomIndex(4)], 0, 0);
		// Starts on the main menu with the cursor reset and the first item selected.
		openMenu((byte) 0);
	}

	/**
	 * Draws the shadow slightly offset, then clips to a 10x10 cell so only one sprite of the sheet
	 * shows, at column v and row frame. The full-screen clip is restored afterwards so later
	 * drawing is not cut off.
	 */
	private static void drawBallMarker(Graphics g, int v, byte frame, int ballX, int ballY)

	{
		g.drawImage(PoolGame.ballShadowImage, ballX - 1, ballY + 3, Graphics.TOP | Graphics.LEFT);
		g.setClip(ballX, ballY, 10, 10);
		g.drawImage(PoolGame.ballImage, ballX - v * 10, ballY - 10 * frame, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GMIDlet.gameCanvas.getWidth(), GMIDlet.gameCanvas.getHeight());
	}

	/**
	 * The constructor stores the AudioPlayer instance and its settings in static fields that
	 * onShow and activateSelected read, so it must run before the scene is shown.
	 */
	public BilliardMenu() {
		seeds = new int[4];
		gameManager = AudioPlayer.getInstance();
		settings = gameManager.settings;
		try {
			labelText = createLabels();
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g1)

	{
		System.out.println("=========Testing phasing======= paint(Graphics g1)=====Menu=========="+this.state);
		if (menus == null)
			return;

		// Advances the selection animation by one frame before anything is drawn.
		switch (state)

		{
		case 0: // normal state
			break;
		case 1: // option was selected
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}

			// During the pulse, each frame uses the next divisor, so the near end of the aim line
			// moves for ten frames before the cursor starts to travel.
			aimDivisor = pulseTable[pulseIndex];

			if (++pulseIndex >= pulseTable.length) {
				pulseIndex = 0;
				state = 3;
			}

			break;
		// Copies the offsets computed in onKey, so the aim line points at the newly highlighted
		// item.
		case 2: // used to determine correct stepX/stepY
			state = 0;
			stepX = offsetX;
			stepY = offsetY;
			break;
		case 3: {
			// Hit test between the 10x10 cursor box and a 10x10 box at the item's text position.
			// Each frame moves the cursor a tenth of the step, so it arrives in about ten frames,
			// e.g. offsetY of -4000 moves it -400, i.e. -4 px per frame.
			int cx = cursorX / 100;
			int right = cx + 10;
			int cy = cursorY / 100;
			int bottom = cy + 10;
			int menuX1 = menus[currentMenu].items[selectedItem].textX;
			int menuY1 = menus[currentMenu].items[selectedItem].textY;

			if (bottom >= menuY1 && cy <= menuY1 + 10 && right >= menuX1 && cx <= menuX1 + 10) {
				// Only list-type menus (types 0 and 2) send the item flying in state 4, and other
				// types stay in state 3.
				if (menus[currentMenu].type == 0 || menus[currentMenu].type == 2) {
					state = 4;

					// Options item 0 is skipped here because activateSelected plays the same
					// effect itself after toggling that flag.
					if (!(currentMenu == 3 && selectedItem == 0))
						gameManager.playEffect(1);
				}

				// Returning here skips all drawing for the hit frame.
				return;
			}

			cursorY += stepY / 10;
			cursorX += stepX / 10;
			break;
		}

		case 4:
			// The item keeps flying until it passes the left, right or top edge, and then state 0
			// lets update carry out the action.
			if (menus[currentMenu].items[selectedItem].textX < 0
					|| menus[currentMenu].items[selectedItem].textX > GMIDlet.gameCanvas.getWidth()
					|| menus[currentMenu].items[selectedItem].textY < 0) {
				aimDivisor = 8;
				state = 0;
				return;
			}

			// stepY / 100 / 10 is a tenth of the step in whole pixels, truncated, e.g. stepY -4000
			// moves the item -4 px per frame.
			menus[currentMenu].items[selectedItem].textY += stepY / 100 / 10;
			menus[currentMenu].items[selectedItem].textX += stepX / 100 / 10;
		}

		// The cursor sprite advances one frame every fourth update tick and cycles through frames
		// 0 to 2.
		if (frameCounter % 4 == 0) {
			cursorFrame++;

			if (cursorFrame >= 3)
				cursorFrame = 0;
		}

		g1.setClip(0, 0, GMIDlet.gameCanvas.getWidth(), GMIDlet.gameCanvas.getHeight());
		g1.setColor(0x7700);
		g1.fillRect(0, 0, GMIDlet.gameCanvas.getWidth(), GMIDlet.gameCanvas.getHeight());

		// Walks the underscore-separated lines, giving each a nominal y of 30 plus 10 per line.
		// Lines above 30 + scrollOffset are skipped, and at most 14 are kept. With scrollOffset
		// 20, the first two lines are skipped and startIndex points at the third line's start.
		if (menus[currentMenu].type == 1) {
			int labelStart = 0;
			int labelEnd = -1;
			String labelText = menus[currentMenu].items[0].text;
			int line = 0;
			int startLine = 30;
			int startIndex = -1;

			do {
				labelStart = labelEnd + 1;
				labelEnd = labelText.indexOf("_", labelStart);

				if (labelEnd == -1)
					labelEnd = labelText.length();

				if (startLine >= 30 + scrollOffset) {
					if (startIndex == -1)
						startIndex = labelStart;

					line++;
				}

				startLine += 10;
			} while (labelEnd != labelText.length() && line < 14);

			// The kept lines go to BitmapFont.drawText as one substring, underscores included,
			// starting at y 30.
			BitmapFont.drawText(g1, labelText.substring(startIndex, labelEnd), 1, 30, Graphics.TOP | Graphics.LEFT);
			// The bracket glyphs mark that more text lies above or below.
			if (scrollOffset > 0) {
				BitmapFont.drawText(g1, "[", 88, 208, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (labelEnd != labelText.length()) {
				BitmapFont.drawText(g1, "]", 88, 208, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				// Reaching the end of the text here stops onKey from scrolling further.
				scrollAtEnd = true;
			}
		}

		BitmapFont.drawText(g1, menus[currentMenu].title, 88, 10, Graphics.TOP | Graphics.HCENTER);

		if (menus[currentMenu].type != 1) {

			g1.drawImage(background, 88, 45, Graphics.HCENTER | Graphics.TOP);
			drawBallMarker(g1, 0, cursorFrame, cursorX / 100, cursorY / 100);

			g1.setColor(0xCCAA66);
			// Three parallel lines, one pixel apart, run from base + 5 minus step/aimDivisor to
			// base + 5 minus the full step, so they point away from the target. For example, stepX
			// 3000 with divisor 6 gives a span from 5 px to 30 px back.
			g1.drawLine(baseX + 5 - stepX / 100 / aimDivisor - 1, baseY + 5 - stepY / 100 / aimDivisor, baseX + 5
					- stepX / 100 - 1, baseY + 5 - stepY / 100);
			g1.drawLine(baseX + 5 - stepX / 100 / aimDivisor, baseY + 5 - stepY / 100 / aimDivisor, baseX + 5 - stepX
					/ 100, baseY + 5 - stepY / 100);
			g1.drawLine(baseX + 5 - stepX / 100 / aimDivisor + 1, baseY + 5 - stepY / 100 / aimDivisor, baseX + 5
					- stepX / 100 + 1, baseY + 5 - stepY / 100);
		}

		if (menus[currentMenu].type == 1)
			return;

		// Items are counted from 1 here, and the sprite column used is item + 1.
		for (byte item = 1; item <= menus[currentMenu].itemCount; item++) {
			Label item1 = menus[currentMenu].items[item - 1];
			int itemX = item1.textX;
			int itemY = item1.textY;

			// While an animation runs (states 1, 3 and 4), only the selected label is drawn.
			if ((menus[currentMenu].type == 0 || menus[currentMenu].type == 2)
					&& (state == 0 || state == 2 || item - 1 == selectedItem)) {
				BitmapFont.drawText(g1, item1.text, Label.getAnchorX(item1), Label.getAnchorY(item1), Graphics.TOP | Graphics.LEFT);
				if (item1.subtitle != null) {
					BitmapFont.drawText(g1, item1.subtitle, 88 + 33, Label.getAnchorY(item1), Graphics.TOP | Graphics.LEFT);
				}
			}

			if (selectedItem == item - 1) {
				drawBallMarker(g1, item + 1, cursorFrame, itemX, itemY);

				// The underline is left out in state 4 because the label itself is moving.
				if (state != 4) {
					int stringWidth = BitmapFont.stringWidth(item1.text);
					g1.setColor(0xffff00);
					g1.drawLine(Label.getAnchorX(item1), Label.getAnchorY(item1)+BitmapFont.lineHeight()+1, 
							Label.getAnchorX(item1)+stringWidth, Label.getAnchorY(item1)+BitmapFont.lineHeight()+1);

				}
			} else
				drawBallMarker(g1, item + 1, (byte) 0, itemX, itemY);
		}
	}

	public final void onKey(int keyCode)

	{
		if (menus == null)
			return;

		// A confirm key pressed mid-animation jumps straight to state 0 with actionPending still
		// set, so update carries out the action on its next tick.
		if (state != 0 && keyCode == -5) {
			state = 0;
			stepY = offsetY;
			stepX = offsetX;
			return;
		}

		// Key 1001 backs out to the parent menu; on the main menu it opens the exit confirmation,
		// but only while a game is in play.
		if (keyCode == 1001) {
			if (currentMenu != 0)
				openMenu((byte) -1);
			else if (PoolGame.inPlay)
				openMenu((byte) 13);
		} else if (keyCode == -5 || keyCode == 1000) {
			// Text menus close on confirm, except menu 10, which goes on to set actionPending so
			// update starts the game.
			if (menus[currentMenu].type == 1 && currentMenu != 10) {
				openMenu((byte) -1);
				return;
			}

			actionPending = true;

			if (menus[currentMenu].type == 0 || menus[currentMenu].type == 2) {
				state = 1;
				return;
			}
		} else if (keyCode == -1)

		{
			if (menus[currentMenu].type == 1) {
				scrollOffset = Math.max(0, scrollOffset - 10);
				scrollAtEnd = false;
				return;
			}

			// Moving up wraps to the last item. Offsets are measured from the cursor's current
			// position, and state 2 lets paint apply them on the next frame.
			if (--selectedItem < 0)
				selectedItem = (byte) (menus[currentMenu].itemCount - 1);

			state = 2;
			computeOffsets();

			if (selectedItem == menus[currentMenu].itemCount - 1 || currentMenu == 3) {
				stepX = offsetX;
				stepY = offsetY;
			}
		} else if (keyCode == -2) {
			if (menus[currentMenu].type == 1) {
				if (!scrollAtEnd) {
					// Each down press scrolls one 10 px line unless paint has already shown the
					// end.
					scrollOffset += 10;
				}

				return;
			}

			if (++selectedItem > menus[currentMenu].itemCount - 1)
				selectedItem = 0;

			state = 2;
			computeOffsets();

			if (selectedItem == 0 || currentMenu == 3) {
				stepX = offsetX;
				stepY = offsetY;
			}
		}
	}

	private void openMenu(byte menuIndex)

	{
		// A menuIndex of -1 means go back to the parent menu and restore its saved selection.
		if (menuIndex == -1) {
			currentMenu = menus[currentMenu].parent; // return to parent menu
			selectedItem = menus[currentMenu].savedIndex; // restore previously selected item
			// Without a game in play, activateSelected adds 1 to the main menu index before saving
			// it. So OPTIONS at visible index 2 is saved as 3, and this decrement brings it back
			// to 2.
			if (currentMenu == 0 && !PoolGame.inPlay)
				selectedItem--;
		} else {
			menus[currentMenu].savedIndex = selectedItem; // remember the chosen item for returning later
			currentMenu = menuIndex;
			selectedItem = 0;
		}

		if (currentMenu == 0)
			gameManager.setSoftKeys(1, 0);
		else
			gameManager.setSoftKeys(1, 2);

		// Each menu group has its own base point, where the cursor restarts and where the aim line
		// is anchored.
		if (currentMenu == 3 || currentMenu == 5) {
			baseX = 115;
			baseY = 97;
		} else {
			if (currentMenu == 0) {
				baseX = 105;
				baseY = 70;
			} else {
				baseX = 115;
				baseY = 90;
			}
		}

		cursorX = baseX * 100;
		cursorY = baseY * 100;

		if (menus[currentMenu].type == 1)

		{
			scrollOffset = 0;
			scrollAtEnd = false;
		}

		state = 0;
		actionPending = false;
		// computeOffsets must run after reset because it reads the selected item's text position.
		menus[currentMenu].reset();
		computeOffsets();
		stepX = offsetX;
		stepY = offsetY;
	}

	private void activateSelected()

	{
		System.out.println("=======startGame()======="+currentMenu+"=="+selectedItem);
		switch (currentMenu)

		{
		case 0: // main menu
			// Adding 1 maps the visible index onto fixed cases, so without the resume item,
			// visible 0 becomes case 1.
			if (!PoolGame.inPlay)
				selectedItem++;

			switch (selectedItem) {
			case 0:
				gameManager.showScreen(ScreenIds.gameScreen);
				break;
			case 1:
				// While a game is in play, starting a new one first asks for confirmation through
				// menus 14 and 15.
				if (PoolGame.inPlay)
					openMenu((byte) 14);
				else
					openMenu((byte) 1);

				break;
			case 2:
				if (PoolGame.inPlay)
					openMenu((byte) 15);
				else
					openMenu((byte) 2);

				break;
			case 3:
				openMenu((byte) 3);
				break;
			case 4:
				openMenu((byte) 4);
				break;
			case 5:
				openMenu((byte) 5);
				break;
			}

			break;
		case 1:
			// Item 0 is eight-ball. Nine-ball without advanced flag 5 first shows the tip menu,
			// whose parent is set so backing out returns here.
			eightBall = (selectedItem == 0);
			twoPlayer = !practice;
			againstComputer = twoPlayer;

			if (eightBall || settings.getFlag((byte) 5)) {
				startGame();
				return;
			} else {
				menus[10].parent = currentMenu;
				openMenu((byte) 10);
				break;
			}
		case 2:
			eightBall = (selectedItem == 0);
			twoPlayer = true;
			againstComputer = false;

			if (eightBall || settings.getFlag((byte) 5)) {
				startGame();
				return;
			} else {
				menus[10].parent = currentMenu;
				openMenu((byte) 10);
				break;
			}
		case 10:
			startGame();
			break;
		case 3: // NOTE just change boolean, change menu label
			switch (selectedItem) {
			case 0:
				settings.setFlag((byte) 1, !settings.getFlag((byte) 1));
				menus[currentMenu].items[selectedItem].subtitle = (settings.getFlag((byte) 1)) ? labelText[30]
						: labelText[31];
				gameManager.playEffect(1);
				break;
			case 1:
				settings.setFlag((byte) 2, !settings.getFlag((byte) 2));
				menus[currentMenu].items[selectedItem].subtitle = (settings.getFlag((byte) 2)) ? labelText[30]
						: labelText[31];
				gameManager.resetSound();
				break;
			case 2:
				settings.setFlag((byte) 5, !settings.getFlag((byte) 5));
				menus[currentMenu].items[selectedItem].subtitle = (settings.getFlag((byte) 5)) ? labelText[30]
						: labelText[31];
				break;
			case 3:
				practice = !practice;
				menus[currentMenu].items[selectedItem].subtitle = practice ? labelText[30] : labelText[31];
				break;
			}

			// After any toggle the settings are saved, and the cursor goes back to base with a
			// fresh path so the animation can run again.
			settings.save();
			cursorX = baseX * 100;
			cursorY = baseY * 100;
			computeOffsets();
			stepX = offsetX;
			stepY = offsetY;
			menus[currentMenu].reset();
			break;
		case 4:
			openMenu((byte) 0);
			break;
		case 5:
			switch (selectedItem) {
			case 0:
				openMenu((byte) 6);
				break;
			case 1:
				openMenu((byte) 7);
				break;
			case 2:
				openMenu((byte) 8);
				break;
			case 3:
				openMenu((byte) 9);
				break;
			case 4:
				openMenu((byte) 11);
				break;
			}

			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
			openMenu((byte) 5);
			break;
		case 13: // exit game confirmation
			switch (selectedItem) {
			case 0:
				PoolGame.inPlay = false;
				// inPlay is cleared first so the rebuilt main menu has no resume item.
				GMIDlet.gameCanvas.showMenu(GameCanvas.MAIN_MENU);
				break;
			case 1:
				openMenu((byte) 0);
				break;
			}

			break;
		case 14:
			switch (selectedItem) {
			case 0:
				openMenu((byte) 1);
				break;
			case 1: // back
				openMenu((byte) 0);
				break;
			}

			break;
		case 15:
			switch (selectedItem) {
			case 0:
				openMenu((byte) 2);
				break;
			case 1: // back
				openMenu((byte) 0);
				break;
			}

			break;
		}
	}

	private void startGame()

	{
		// Builds the players for the chosen mode: one player with player2 null, a player against a
		// second created with argument 2, or two named human players. Four fresh random seeds go
		// to PoolGame.newGame.
		advancedMode = settings.getFlag((byte) 5);

		if (!twoPlayer) {
			player1 = new Player2(labelText[36], 0);
			player2 = null;
		} else if (againstComputer) {
			player1 = new Player2(labelText[36], 0);
			player2 = new Player2(labelText[37], 2);
		} else {
			player1 = new Player2(labelText[38], 0);
			player2 = new Player2(labelText[39], 0);
		}

		Random random = new Random();

		for (int index = 0; index < 4; index++)
			seeds[index] = random.nextInt();

		PoolGame.newGame(player1, player2, eightBall, seeds, advancedMode);
		gameManager.showScreen(ScreenIds.gameScreen);
	}

	private void computeOffsets()

	{
		// These locals shadow the baseX and baseY fields. For an item at (20, 30) with the cursor
		// at (10500, 7000), this gives offsetX -8500 and offsetY -4000.
		int baseX = menus[currentMenu].items[selectedItem].textX * 100;
		int baseY = menus[currentMenu].items[selectedItem].textY * 100;
		offsetY = baseY - cursorY;
		offsetX = baseX - cursorX;
	}

	public final void update(long millis)

	{
		// Waiting for state 0 lets the selection animation finish before the chosen action runs.
		if (actionPending) {
			if (state == 0) {
				activateSelected();
				actionPending = false;
			}
		}

		frameCounter++;
	}

	private static String[] createLabels()

	{
		// Other code reads entries by position, with every tenth index marked, so the order must
		// be kept; underscores inside entries mark line breaks for paint.
		return new String[] {
				/* 0 */"THE OBJECT OF 9_BALL IS TO SINK_BALLS IN ORDER_FROM 1 THROUGH 9.",
				"IN 9 BALL, THE_PLAYER WHO LEGALLY_SINKS THE 9 BALL_WINS THE GAME.",
				"SINK ANY BALL TO_SHOOT AGAIN BUT_YOU MUST HIT THE_LOWEST BALL FIRST._SLOP COUNTS!",
				"COMBINATIONS ARE_THE KEY TO 9 BALL._SINKING THE 9 BALL_WITH A COMBO SHOT_WINS THE GAME!",
				"MAIN MENU", "PLAY", "PASS N PLAY", "OPTIONS", "ABOUT", "HELP",
				/* 10 */"GAME TYPE", "8 BALL", "9 BALL", "VIBRATE", "ADV MODE", "PRACTICE",
				"EXIT CURRENT GAME?",
				"SUPPORT",
				"FOR CUSTOMER SERVICE,_PLEASE E-MAIL:_HELP@PUBLISHER.EXAMPLE",
				"FOR CUSTOMER SERVICE,_PLEASE E-MAIL:_HELP@PUBLISHER.EXAMPLE__PUBLISHED BY:_SAMPLE PUBLISHER CO._(C) SAMPLE PUBLISHER CO. 2004._ALL RIGHTS RESERVED.__SAMPLE, SAMPLE PUBLISHER AND_THE BUBBLES LOGO ARE_REGISTERED TRADEMARKS OF_SAMPLE PUBLISHER CO.__DEVELOPED BY:_SAMPLE STUDIO_JOHN DOE_JANE ROE__EXAMPLE LABS, LLC._ALEX SMITH_SAM JONES__VERSION: ",
				/* 20 */"CONTROLS",
				"8 BALL RULES",
				"9 BALL RULES",
				"LEFT/RIGHT: AIM_UP/DOWN: FLIP CUE_SELECT: SHOOT_2,8: ADJUST VIEW_1: UNDO ACTION_3: SHOW SCORES_9: TOGGLE ADV MODE_*: TOGGLE SOUND_#: TOGGLE NUMBERS",
				"THE OBJECT OF 8 BALL IS_TO SINK ALL OF YOUR BALL_GROUP, EITHER STRIPES_(9-15) OR SOLIDS (1-7), AND_THEN THE 8 BALL. A BALL_GROUP IS ASSIGNED WHEN A_PLAYER CLEANLY SINKS ONE_OR MORE BALLS OF THAT_TYPE. UNTIL THEN, THE_TABLE IS CONSIDERED 'OPEN'._WHEN YOU MAKE A FOUL,_YOUR OPPONENT GETS_BALL-IN-KITCHEN._EXAMPLES OF FOULS: SINKING_THE CUE BALL ('SCRATCH'),_FAILING TO HIT ANY BALLS_ON A SHOT ('TABLE_SCRATCH'), OR DIRECTLY_SHOOTING AT A BALL IN THE_KITCHEN DURING BALL-IN-_KITCHEN. IT IS ILLEGAL_TO SINK AN OPPONENT'S_BALL OR STRIKE IT BEFORE_YOUR OWN AND IS A LOSS_OF TURN. AFTER CLEARING_YOUR GROUP, YOU MUST SINK_THE 8 BALL CLEANLY (NO_FOULS OR ILLEGAL SHOTS)._STRIKING THE 8 BALL_BEFORE CLEARING YOUR_GROUP IS A LOSS OF GAME._",
				"THE OBJECT OF 9 BALL IS_TO SINK THE 9 BALL ON A_LEGAL SHOT. LEGAL SHOTS_ONLY REQUIRE THAT THE CUE_BALL FIRST STRIKE THE_LOWEST NUMBERED BALL ON_THE TABLE. STRIKING ANY_OTHER BALL FIRST, SINKING_THE CUE BALL, OR NOT_STRIKING ANY BALLS ARE_FOULS AND GIVES THE_OPPONENT BALL-IN-HAND._SINKING ANY NUMBERED BALL_ON A LEGAL SHOT ALLOWS_THE SHOOTER TO GO AGAIN._",
				"ADVANCED MODE LETS YOU_ADD BALL SPIN (AKA_ENGLISH) AFTER AIMING,_GIVES YOU BALL-IN-KITCHEN_BEFORE A BREAK, AND_DISABLES 9 BALL TIPS.",
				"PLAY AGAINST A FRIEND ON_THE SAME PHONE IN PASS_N PLAY MODE. TAKE YOUR_TURN, AND THEN PASS THE_PHONE TO YOUR OPPONENT_SO THEY CAN PLAY THEIRS.",
				"9 BALL TIPS", "RESUME GAME",
				/* 30 */"ON", "OFF", "YES", "NO", "SOUND", "ADVANCED MODE", "YOU", "OPPONENT", "PLAYER 1", "PLAYER 2",
				/* 40 */" VERSUS ", "SINGLE PLAYER_GAME", "PRESS 4/6 TO CHOOSE ANGLE", " GO AGAIN.",
				"SINK BALLS IN ANY_ORDER.", ". READY?", "'S TURN", "BALL IN", "KITCHEN", "HAND",
				/* 50 */"AIMING", "STRIPES", "SOLIDS", "SPIN", "PRESS 5 TO SELECT POWER", "SHOOTING", "GAME OVER",
				"WINS!", "YOU WIN!", "BALL LABELS:",
				/* 60 */"AUTO", "ADD SPIN", "LOADING...", "EXIT", "SELECT", "BACK", "OK", "PAUSE"
		};
	}

	public final void enter()

	{
		// Takes the game type from the shared game state as the selection and sets up the mode the
		// way play menu item 0 or 1 would.
		selectedItem = (byte) AudioPlayer.getInstance().gameState.gameType;
		eightBall = (selectedItem == 0);
		twoPlayer = !practice;
		againstComputer = twoPlayer;

		if (eightBall || settings.getFlag((byte) 5)) {
			startGame();
			return;
		} else {
			menus[10].parent = currentMenu;
			openMenu((byte) 10);

			// When the stored type is 1, the game starts right after the tip menu is opened.
			if (selectedItem == 1) {
				startGame();
				return;
			}

		}
	}
}
