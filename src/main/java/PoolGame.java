/*
 * Runs a pool game on a MIDP canvas, keeping the balls, players, camera offset, on-screen text and
 * a numeric game state in shared static fields that tick, paint and handleKeys read and change.
 * start must run first to build the cushions and register them with CollisionWorld. newGame then
 * racks the balls from a seed table and enters the intro state. From there tick and the key
 * handlers step through states 4 to 10: cue-ball placement (5), aiming (6), an optional placement
 * step (7), power (8), a wind-up (9) and ball motion (10). When every ball stops, resolveTurn
 * applies the rack's rules and either hands over through nextTurn or finishes through endGame,
 * which records the player's results.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolGame {

    /**
     * Game states compare as numbers: tick, paint, checkIdle and nudge logic test ranges such as 5
     * to 10 and "below 8", so the numeric order carries meaning. States 7, 9 and 10 have no
     * constant and appear as bare numbers below.
     */
    private static final int GS_MAIN_MENU = 1, GS_INTRO = 2, GS_TWO_PLAYER = 3, GS_TAP_TO_CONTINUE = 4,
            GS_SHOW_AIM = 5, GS_SHOW_RETRACT = 6, GS_SHOW_CUE = 8, GS_SHOW_END = 11, GS_SHOW_PAUSE = 12;

    /**
     * newGame builds each Unit with kind equal to its array index, so the cue ball is both
     * balls[0] and kind 0.
     */
    private static final int CUE_INDEX = 0;

    /**
     * Holds 29 x/y points in world units; the last pair repeats the first. buildCushions joins
     * consecutive points into 28 segments that close into one loop.
     */
    public static final int[] CUSHION_POINTS = {
            896, 2432, 2944, 896, 3456, 1536, 18176, 1536, 19456, 896, 20736, 2560, 20224, 3072,
            20224, 17920, 21120, 18816, 21376, 18816, 21376, 20992, 21120, 20992, 20224, 21760, 20224,
            36224, 21120, 37120, 19456, 39168, 18176, 38144, 3584, 38144, 2560, 39168, 896, 37120, 1536,
            36480, 1536, 21760, 896, 20992, 640, 20992, 640, 18816, 896, 18816, 1536, 17920, 1536, 3328, 896, 2432
    };
    /**
     * Ascending segment indices flagged as pocket segments by buildCushions. The final 999 is
     * larger than any segment index, so the cursor stops on it and never reads past the array.
     */
    public static final int[] POCKET_CUSHIONS = {0, 4, 9, 14, 18, 23, 999};
    public static final int[] POCKET_LAYOUT = {2560, 2560, 19200, 2560, 19840, 19968, 19200, 37632, 2560, 37632, 1792, 19968};
    /**
     * Holds 16 x/y spots. Pair 0 is the cue ball's start, pair 1 the first object ball and pair 5
     * the ball placed last by assignBalls; the spot tables below index the other pairs.
     */
    public static final int[] TRIANGLE = {
            10496, 28873, 10496, 9910, 9856, 8800, 11136, 8800, 9216, 7690, 10496, 7690, 11776, 7690, 8576, 6580, 9856,
            6580, 11136, 6580, 12416, 6580, 7936, 5470, 9216, 5470, 10496, 5470, 11776, 5470, 13056, 5470
    };
    /**
     * Indices into TRIANGLE pairs. The solid table has 6 entries for balls 2..7 and the stripe
     * table 7 for balls 9..15, so each ball gets a distinct spot. The short-rack table has 7
     * entries for balls 2..8.
     */
    public static final int[] SOLID_SPOTS = {4, 6, 11, 12, 14, 15};
    public static final int[] STRIPE_SPOTS = {2, 3, 7, 8, 9, 10, 13};
    public static final int[] NINE_BALL_SPOTS = {2, 3, 4, 6, 8, 9, 13};
    /**
     * Used by updateBalls while spin steps remain: the cue velocity is pushed 80 units toward the
     * spin target, but only when the scaled gap times 5 exceeds 128.
     */
    private static final int CUE_SPEED = 80;
    private static final int CUE_FORCE = 128;

    /**
     * Indexed by Player2.group: 4 is set at the start of a game, 3 (open table) or 0 after the
     * break, and 1 or 2 once resolveTurn assigns solids or stripes.
     */
    public static String[] groupPrompts = {"YOUR TURN", "YOU'RE SOLIDS", "YOU'RE STRIPES", "TABLE IS OPEN", "YOUR BREAK"};
    /**
     * Camera target bounds used by setCameraTarget: element 0 is the upper bound and element 1 the
     * lower. nextTurn moves the upper bound between 0 and 1280 depending on who plays.
     */
    public static int[] scrollLimits = {0, -16640};

    /*** These prime numbers are used for random number generation ***/
    public static final int[] primeTable = {7727, 7741, 7753, 7757, 7759, 7789, 7793};

    /**
     * Bounds used by nudgeAim for the cue-ball placement marker; the lower y bound is raised to
     * 28233 plus 640 in some cases.
     */
    private static final int MIN_AIM_Y = 896, MAX_AIM_Y = 37120, MIN_AIM_X = 1920, MAX_AIM_X = 19072;

    /**
     * balls holds both racks' units in index order; unitsSortedByDepth holds the same units
     * ordered by y and is rebuilt by sortByDepth.
     */
    public static Unit[] balls;
    public static Unit[] unitsSortedByDepth;

    public static Image ballImage;
    public static Image ballShadowImage;
    public static Image tableImage;
    public static Image bottomBarImage;
    public static Image feltTile;
    public static Image shadowStripImage;

    public static Cushion[] cushions;
    public static Menu controller;

    /**
     * paint shows statusText while statusExpiry is still ahead of frameCounter, and hintText after
     * that.
     */
    public static String hintText, statusText, overlayText;
    public static int statusExpiry;

    /**
     * ballsMoving becomes true on the first collision of a game and marks the break as done.
     * foulFlag becomes true once a turn ends after that and changes how a pocketed eight is
     * judged.
     */
    public static boolean ballsMoving;
    public static boolean foulFlag;

    public static int hintExpiry;
    public static int gameState;
    public static int frameCounter;

    public static Player2 playerOne;
    public static Player2 playerTwo;
    public static Player2 currentPlayer, otherPlayer;

    public static int aimX, aimY;
    public static boolean aimFree;
    public static int[] seedTable;
    public static boolean eightBall;

    /**
     * The player panel slides 8 pixels per tick in tick until panelY reaches targetPanelY.
     * maxPanelY is its shown position and the canvas height its hidden one.
     */
    public static int panelY, maxPanelY, targetPanelY;

    public static int repeatCount;

    public static boolean aimRequested, cueBallScratched;

    /**
     * The camera moves toward cameraTarget over cameraSteps ticks; cameraY is in world units and
     * is shifted right by 7 when drawing.
     */
    public static int cameraY, cameraTarget, cameraSteps;

    public static Image centerBanner, centerBannerAlt;

    public static int blinkCounter;
    /**
     * sightLength (0 to 7) is the height in pixels of the strips that drawSights draws above each
     * ball. animPhase (0 to 28) drives the blink of legal targets.
     */
    public static int sightLength;
    public static int animPhase;
    /**
     * Picks the branch nextTurn takes: 0 after the intro, 1 when the same player continues, 2
     * after a swap, 4 in single-player play.
     */
    public static int nextAction;
    public static int currentRun, bestRun, playerPocketCount;

    /**
     * pocketedTypes is a queue of ball kinds that paint rolls along the bottom bar and drains
     * itself. pocketedIds lists the kinds pocketed in the current shot for resolveTurn, and
     * pocketedThisTurn is its length.
     */
    public static int[] pocketedTypes;
    public static int pocketedCount;
    public static int[] pocketedIds;
    public static int pocketedThisTurn;

    /**
     * Cycled by key 22 through 1, 0 and 2. Mode 0 turns the growing sights off, and mode 2 shows
     * them at full length.
     */
    public static int gameMode;

    public static AudioPlayer audio;
    public static SettingsStore optionStore;

    public static Image overlayImage;
    public static boolean inPlay;

    /**
     * While true, renderBanner always builds banner images. Once the first shot has moved balls,
     * it stops building them in states above 3 until reset sets this again.
     */
    private static boolean introPending = true;
    public static Image sideImage = null;
    public static int offsetX = 0;
    public static boolean hintPresent = false;
    public static boolean humanTurn = false, gameEnded = false;
    /**
     * firstUpdate marks that the current shot has already counted a shot and played its start
     * sound. Both flags are cleared each tick in state 9.
     */
    private static boolean firstUpdate = false, soundPlayed = false;

    public static long lastTouchTime = 0;

    public static String[] wrappedLines = null;

    /**
     * Read when the class is loaded, so GMIDlet.gameCanvas must already exist by then.
     */
    public static int pocketAnimY = GMIDlet.gameCanvas.getHeight();
    public static int pocketAnimMargin = 42;


    /**
     * Must run before newGame: it builds the cushions, hands them to CollisionWorld and caches the
     * audio player and its settings store.
     */
    public static void start(Menu menuRef) {
        controller = menuRef;
        audio = AudioPlayer.getInstance();
        optionStore = audio.settings;
        cushions = buildCushions();
        CollisionWorld.setup(cushions);
        ChaseCamera.reset();
        hintText = BilliardMenu.labelText[62];
        gameState = GS_MAIN_MENU;
    }

    /**
     * seeds must hold at least 4 values, since the rack reads seeds[i % 4]. When cueInHand is set,
     * the cue ball starts off the table and the first turn begins with placement.
     */
    public static void newGame(Player2 first, Player2 second, boolean fullRack, int[] seeds, boolean cueInHand) {
        playerOne = first;
        playerTwo = second;
        inPlay = true;
        currentPlayer = first;
        otherPlayer = second;
        repeatCount = 0;
        aimX = 0;
        aimY = 0;
        aimFree = false;
        eightBall = fullRack;
        seedTable = seeds;
        // Builds 16 units for the eight-ball rack and 10 for the shorter one. Each unit is created
        // at the origin and positioned by assignBalls.
        balls = new Unit[fullRack ? 16 : 10];
        unitsSortedByDepth = new Unit[balls.length];
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new Unit(0, 0, 0, 0, i);
        }
        // In the full rack only the second call passes true, because that call clears
        // CollisionWorld and registers every ball. Passing true earlier would register balls
        // before they had spots.
        if (fullRack) {
            assignBalls(SOLID_SPOTS, 2, 7, false);
            assignBalls(STRIPE_SPOTS, 9, 15, true);
        } else {
            assignBalls(NINE_BALL_SPOTS, 2, 8, true);
        }
        sortByDepth();
        // This must follow assignBalls, which has just added the cue ball to the collision world.
        if (cueInHand) {
            Unit cue = balls[CUE_INDEX];
            cue.offTable = true;
            CollisionWorld.removeBody(cue);
        }
        pocketedTypes = new int[16];
        pocketedIds = new int[16];
        pocketedCount = 0;
        pocketedThisTurn = 0;
        currentPlayer.group = 4;
        if (otherPlayer != null) {
            otherPlayer.group = 4;
            hintText = first.name + BilliardMenu.labelText[40] + second.name;
        } else {
            hintText = BilliardMenu.labelText[41];
        }
        statusText = "";
        statusExpiry = 0;
        overlayText = "";
        frameCounter = 0;
        hintExpiry = 15;
        // The panel sits one portrait height above the bottom, or two when there is a second
        // player. It starts hidden at the canvas height and slides up.
        maxPanelY = GMIDlet.gameCanvas.getHeight() - currentPlayer.portrait.getHeight();
        if (second != null) {
            maxPanelY -= currentPlayer.portrait.getHeight();
        }
        panelY = GMIDlet.gameCanvas.getHeight();
        targetPanelY = maxPanelY;
        gameState = GS_INTRO;
        currentRun = 0;
        bestRun = 0;
        playerPocketCount = 0;
        sightLength = 0;
        gameMode = 1;
        ChaseCamera.state = 0;
        // The first call clears hintPresent, and the second builds the alternate banner that paint
        // blinks against the first.
        centerBanner = renderBanner("");
        centerBannerAlt = renderBanner(BilliardMenu.labelText[54]);
        overlayImage = null;
        cameraY = 0;
        // The target is rounded down to a multiple of 128 before clamping. For example, -10550
        // becomes -10624, which lies within the limits, and the camera scrolls there over 15
        // ticks.
        setCameraTarget(-10550, 15);
        playerOne.updatePanel();
        if (playerTwo != null) {
            playerTwo.updatePanel();
        }
    }

    /**
     * Builds a framed text image 70 pixels narrower than the table. The side effects happen even
     * when it returns null: humanTurn set from the "YOU" or "OPPONENT" text, blinkCounter reset
     * and hintPresent set for non-empty text.
     */
    private static Image renderBanner(String text) {
        System.gc();
        if (text.equals("YOU")) {
            humanTurn = true;
        } else if (text.equals("OPPONENT")) {
            humanTurn = false;
        }
        blinkCounter = 0;
        if (!text.equals("")) {
            hintPresent = true;
        } else {
            hintPresent = false;
        }
        // Once introPending is cleared, banners in states above 3 are not built and callers
        // receive null.
        if (!introPending && gameState > 3) {
            return null;
        }
        wrappedLines = (new TextPager(GMIDlet.gameCanvas, GMIDlet.gameCanvas.font, text,
                tableImage.getWidth() - 70)).getLines();
        // Each line takes lineHeight plus 3 pixels, with 3 extra for a single line and 2 for more.
        // For example, two lines at lineHeight 10 give 28 pixels.
        int height = wrappedLines.length * (GMIDlet.gameCanvas.font.lineHeight + 3);
        if (wrappedLines.length < 2) {
            height += 3;
        } else {
            height += 2;
        }
        Image image = Image.createImage(tableImage.getWidth() - 70, height);
        Graphics g = image.getGraphics();
        g.setColor(255, 255, 255);
        g.drawRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(164, 44, 17);
        g.fillRect(1, 1, image.getWidth() - 2, image.getHeight() - 2);
        for (int i = 0; i < wrappedLines.length; i++) {
            GMIDlet.gameCanvas.drawText(4, g, wrappedLines[i],
                    (image.getWidth() - TextFont.stringWidth(wrappedLines[i])) / 2,
                    3 + (GMIDlet.gameCanvas.font.lineHeight + 2) * i);
        }
        return image;
    }

    // Insertion sort of the balls by their y coordinate
    private static void sortByDepth() {
        unitsSortedByDepth[0] = balls[0];
        for (int i = 1; i < balls.length; i++) {
            Unit b = balls[i];
            int y = b.y;
            int j;
            // Using >= moves a ball ahead of earlier balls with the same y, so ties end up in
            // reverse index order.
            for (j = i; j > 0 && unitsSortedByDepth[j - 1].y >= y; j--) {
                unitsSortedByDepth[j] = unitsSortedByDepth[j - 1];
            }
            unitsSortedByDepth[j] = b;
        }
    }

    /**
     * Sets legalTarget on the balls the current group may hit first and stores their count in
     * Unit.legalTargetCount. Group 0 allows only the lowest-numbered ball on the table among 1..9.
     */
    private static void markLegalTargets(int group, boolean aboveLineOnly) {
        for (int i = 0; i < balls.length; i++) {
            balls[i].legalTarget = false;
        }
        int count = 0;
        int first = 1;
        int last = 15;
        switch (group) {
            case 0:
                for (int i = 1; i <= 9; i++) {
                    Unit b = balls[i];
                    if (!b.offTable) {
                        b.legalTarget = true;
                        count = 1;
                        break;
                    }
                }
                break;
            case 1:
                // Group 1 covers balls 1..8 and group 2 covers 8..15. Other groups keep the full
                // 1..15 range.
                last = 8;
                break;
            case 2:
                first = 8;
                break;
            default:
                break;
        }
        if (group != 0) {
            for (int i = first; i <= last; i++) {
                Unit b = balls[i];
                if (!b.offTable) {
                    b.legalTarget = true;
                    count++;
                }
            }
            // The eight stays legal only when it is the sole candidate. For example, with solids
            // and only balls 3 and 8 left, the count drops from 2 to 1 and only 3 is marked.
            if (count > 1 && balls[8].legalTarget) {
                balls[8].legalTarget = false;
                count--;
            }
            // With the cue ball in hand, candidates below y 28233 are dropped one by one, but the
            // loop stops as soon as one candidate remains, so at least one stays legal.
            for (int i = 1; i < balls.length && count != 1; i++) {
                Unit b = balls[i];
                if (aboveLineOnly && b.y > 28233 && b.legalTarget) {
                    b.legalTarget = false;
                    count--;
                }
            }
        }
        Unit.legalTargetCount = count;
    }

    /**
     * Starts the next turn for currentPlayer. Human turns either prompt and wait in the
     * tap-to-continue state, or go straight to prepareShot, depending on nextAction. Computer
     * turns always go straight to prepareShot.
     */
    private static void nextTurn() {
        targetPanelY = maxPanelY;
        animPhase = 0;
        if (currentPlayer.controlType != 0) {
            // A computer turn starts with the blink phase finished, so drawSights shows its legal
            // targets steadily.
            animPhase = 28;
        }
        if (gameMode == 2) {
            sightLength = 7;
        }
        // The cue ball is in hand in the eight-ball game, so legal targets are limited to balls
        // above y 28233.
        cueBallScratched = eightBall && balls[CUE_INDEX].offTable;
        if (ballsMoving) {
            markLegalTargets(currentPlayer.group, cueBallScratched);
        }
        if (currentPlayer.controlType == 0) {
            scrollLimits[0] = 0;
            setCameraTarget(cameraTarget, 2);
            sortByDepth();
            // The player's name is added to prompts unless names are hidden or the name is label
            // 36.
            String name = !Menu.namesHidden && currentPlayer.name != BilliardMenu.labelText[36]
                    ? ", " + currentPlayer.name : " ";
            switch (nextAction) {
                case 0:
                case 2:
                    break;
                // The same player continues: a timed status replaces the hint and the shot starts
                // at once. The return skips the tap-to-continue setup below.
                case 1:
                    hintText = "";
                    statusText = groupPrompts[currentPlayer.group] + name + BilliardMenu.labelText[43];
                    statusExpiry = frameCounter + 15;
                    prepareShot();
                    return;
                case 3:
                    overlayImage = null;
                    break;
                case 4:
                    prepareShot();
                    centerBanner = renderBanner(currentPlayer.name);
                    return;
                default:
                    centerBanner = renderBanner(currentPlayer.name);
                    return;
            }
            currentRun = 0;
            if (playerTwo == null) {
                hintText = BilliardMenu.labelText[44];
                hintExpiry = frameCounter + 15;
            } else if (playerTwo.controlType == 2) {
                hintText = groupPrompts[currentPlayer.group] + BilliardMenu.labelText[45];
            } else {
                hintText = groupPrompts[currentPlayer.group] + name + BilliardMenu.labelText[45];
            }
            // Waits for fire, for checkIdle's injected key, or for frameCounter to reach
            // hintExpiry in tick (single-player only sets the expiry) before prepareShot runs.
            gameState = GS_TAP_TO_CONTINUE;
            lastTouchTime = System.currentTimeMillis();
        } else {
            scrollLimits[0] = 1280;
            setCameraTarget(cameraTarget, 2);
            hintText = "";
            statusText = currentPlayer.name + BilliardMenu.labelText[46];
            statusExpiry = frameCounter + 15;
            prepareShot();
        }
        centerBanner = renderBanner(currentPlayer.name);
    }

    private static void prepareShot() {
        if (currentPlayer.controlType == 0) {
            hintText = "";
        }
        // Hides the player panel while a shot is set up.
        targetPanelY = GMIDlet.gameCanvas.getHeight();
        Unit cue = balls[CUE_INDEX];
        if (currentPlayer.controlType == 2) {
            // The computer asks Pathfinder for a cue-ball spot. A null result leaves the cue ball
            // where it is.
            int[] spot = Pathfinder.begin(currentPlayer.group, cue.offTable);
            if (spot != null) {
                cue.init(spot[0], spot[1], 0, 0, 0);
                CollisionWorld.addBody(cue);
            }
            startAiming();
            return;
        }
        if (gameMode == 1 && nextAction == 1 && playerTwo != null && currentPlayer.controlType == 0) {
            sightLength = 7;
        }
        if (!cue.offTable) {
            startAiming();
            return;
        }
        // With the cue ball in hand, the marker starts at the cue ball's last position if that is
        // inside the table and the game is not eight-ball. Otherwise it starts at 9216,9216,
        // nudged 512 right.
        if (1280 < cue.x && cue.x < 19712 && 896 < cue.y && cue.y < 37760 && !eightBall) {
            aimX = cue.x;
            aimY = cue.y;
        } else {
            aimX = 9216;
            aimY = 9216;
            nudgeAim(512, 0);
        }
        // Applies the clamping in nudgeAim. In eight-ball the marker starts at (9728, 28873): y
        // 9216 rises to 28233 plus 640.
        nudgeAim(0, 0);
        if (currentPlayer.controlType == 0) {
            statusText = BilliardMenu.labelText[47] + " "
                    + (!eightBall && ballsMoving ? BilliardMenu.labelText[49] : BilliardMenu.labelText[48]);
            centerBanner = renderBanner(statusText);
            if (currentPlayer.name != BilliardMenu.labelText[36]) {
                statusText = currentPlayer.name + ": " + statusText;
            }
            statusExpiry = frameCounter + 15;
        }
        gameState = GS_SHOW_AIM;
    }

    /**
     * Places balls firstIdx..lastIdx on distinct spots from pool, picking a slot from the ball's
     * seed and a prime and probing forward to the next free slot. For example, seed 10000 for ball
     * 2 gives 10000 % 7753 = 2247, and 2247 % 6 = 3, so the ball lands on SOLID_SPOTS[3], which is
     * TRIANGLE pair 12.
     */
    private static void assignBalls(int[] pool, int firstIdx, int lastIdx, boolean placeAll) {
        boolean[] slotUsed = new boolean[pool.length];
        for (int i = firstIdx; i <= lastIdx; i++) {
            int seed = seedTable[i % 4];
            // The seed's sign is dropped so the modulo below gives a non-negative slot.
            if (seed < 0) seed = -seed;
            int poolIndex = seed % primeTable[i % primeTable.length] % pool.length;
            while (slotUsed[poolIndex]) poolIndex = (poolIndex + 1) % pool.length;
            int triIndex = pool[poolIndex];
            balls[i].x = TRIANGLE[2 * triIndex];
            balls[i].y = TRIANGLE[2 * triIndex + 1];
            slotUsed[poolIndex] = true;
        }
        // The final call also places the cue ball, ball 1 and the last ball (8 in the full rack, 9
        // in the short one), then registers every ball with a fresh collision world.
        if (placeAll) {
            CollisionWorld.clearBodies();
            balls[0].x = TRIANGLE[0];
            balls[0].y = TRIANGLE[1];
            balls[1].x = TRIANGLE[2];
            balls[1].y = TRIANGLE[3];
            balls[balls.length == 10 ? 9 : 8].x = TRIANGLE[10];
            balls[balls.length == 10 ? 9 : 8].y = TRIANGLE[11];
            for (int i = 0; i < balls.length; i++) {
                balls[i].init(balls[i].x, balls[i].y, 0, 0, balls[i].kind);
                balls[i].resting = true;
                CollisionWorld.addBody(balls[i]);
            }
            ballsMoving = false;
            foulFlag = false;
        }
    }

    // Walks down and then left from the foot spot until a free place is found
    private static void repositionBall(int ballKind) {
        // The start point is TRIANGLE pair 1. The y value drops by 640 while a body is near, down
        // to 1536, and then x moves 1280 to the left and y starts again. For example, if 9910 and
        // 9270 are both taken, the ball goes to y 8630.
        int w = 10496, c = 9910;
        while (true) {
            while (CollisionWorld.hasBodyNear(w, c) && c >= 1536) c -= 640;
            if (c >= 1536) {
                balls[ballKind].init(w, c, 0, 0, balls[ballKind].kind);
                balls[ballKind].resting = true;
                CollisionWorld.addBody(balls[ballKind]);
                return;
            }
            w -= 1280;
            c = 9910;
        }
    }

    /**
     * Advances the simulation by one frame and returns true when every ball was resting or off the
     * table at the start of the frame. It also handles the break's first contact and moves newly
     * pocketed balls off the table.
     */
    private static boolean updateBalls() {

        // While spin steps remain, the cue velocity is pushed toward (spinDx, spinDy) along the
        // normalised difference. The push happens only when the scaled gap a is at least 26, since
        // 5 * a must exceed 128.
        if (Unit.spinSteps-- > 0) {
            Unit cue = balls[0];
            int x = Unit.spinDx - cue.dx;
            int y = Unit.spinDy - cue.dy;
            int a = CollisionWorld.sqrtApprox((x * x + y * y) >> 7);
            if (5 * a > CUE_FORCE) {
                cue.dx += x * CUE_SPEED / a;
                cue.dy += y * CUE_SPEED / a;
            }
        }
        // Once the cue ball is above y 28233 before touching any ball, the cue-in-hand restriction
        // no longer applies to this shot.
        if (balls[0].y < 28233 && Unit.firstHit == -1) {
            cueBallScratched = false;
        }
        // Decays the spin x target by 122/128 each frame, so 1280 becomes 1220.
        Unit.spinDx = Unit.spinDx * 122 >> 7;
        boolean allStopped = true;

        Unit b;
        for (int i = 0; i < balls.length; i++) {
            b = balls[i];
            b.subStepsLeft = b.speedTier();
            b.subSteps = b.subStepsLeft;
            if (!b.resting && !b.offTable) {
                allStopped = false;
                int x = b.x - b.startX;
                int y = b.y - b.startY;
                // The rolling frame advances after a ball travels more than about 1004 units (the
                // square root of 1,008,000). age cycles 0..3, and drawTable maps it to sprite rows
                // 0, 1, 2, 1.
                if (x * x + y * y > 42 * 24 * 1000) {
                    b.startX = b.x;
                    b.startY = b.y;
                    b.age++;
                    if (b.age >= 4) b.age = 0;
                }
            }
        }
        boolean newCollision = CollisionWorld.updateBodies();

        // The first collision of the game is the break: the rack is scattered, groups become open
        // (3) for eight-ball or 0 otherwise, and ballsMoving is set so this runs once.
        if (!ballsMoving && newCollision) {
            settleBalls();
            playerOne.group = eightBall ? 3 : 0;
            if (playerTwo != null) {
                playerTwo.group = eightBall ? 3 : 0;
            }
            ballsMoving = true;
            if (newCollision) {
                audio.playSound(0);
                soundPlayed = true;
            }
        } else {
            if (newCollision && !soundPlayed) {
                audio.playSound(0);
                soundPlayed = true;
            }

            for (int i = 0; i < balls.length; i++) {
                b = balls[i];
                // Newly pocketed balls leave the table and the collision world. They are moved to
                // the canvas width so paint can roll them in from the right, and they are credited
                // by name to playerOne ("YOU") or to playerTwo.
                if (b.inPocket && !b.offTable) {
                    b.offTable = true;
                    b.owner = currentPlayer;
                    CollisionWorld.removeBody(b);
                    audio.playSound(2);
                    b.x = GMIDlet.gameCanvas.getWidth();
                    int ballKind = b.kind;
                    if (currentPlayer.name.equals("YOU")) {
                        if (ballKind == 0) {
                            playerOne.scratches++;
                        } else {
                            playerOne.ballsPocketed++;
                        }
                        playerOne.pocketedBalls.addElement(b);
                    } else {
                        if (ballKind == 0) {
                            playerTwo.scratches++;
                        } else {
                            playerTwo.ballsPocketed++;
                        }
                        playerTwo.pocketedBalls.addElement(b);
                    }
                    // pocketedTypes feeds the bottom-bar animation, while pocketedIds records this
                    // shot's pots for resolveTurn.
                    pocketedTypes[pocketedCount++] = ballKind;
                    pocketedIds[pocketedThisTurn++] = ballKind;
                    if (ballKind == CUE_INDEX && currentPlayer == playerOne) {
                        playerPocketCount++;
                    }
                    if (ballKind == 0) {
                        audio.playAlert();
                    }
                    // If the camera was following the pocketed ball, it switches to the cue ball,
                    // or to nothing when the cue ball itself went down.
                    if (Unit.trackedBall == i) {
                        Unit.trackedBall = (i != CUE_INDEX ? CUE_INDEX : -1);
                    }

                }
            }
        }
        // Runs on the first frame of each shot: it counts a shot for the human player and plays
        // sound 1.
        if (!firstUpdate) {
            if (humanTurn) {
                GMIDlet.playerResult.shots++;
            }
            audio.playSound(1);
        }
        firstUpdate = true;
        return allStopped;
    }

    // Scatters the rack when the break shot first hits it
    private static void settleBalls() {
        // Scales the break's push by the cue ball's distance from y 6110. With the cue at 28873
        // this is (-22763 << 7) * 3 / 3500 = -2497, which is added to each ball's vertical random
        // term.
        int dodgeAmount = (6110 - balls[CUE_INDEX].y) << 7;
        dodgeAmount *= 3;
        dodgeAmount /= 3500;
        int rx, ry;
        for (int i = 2; i < balls.length; i++) { // skip the cue ball and the head ball
            if (balls[i].y != 7220) {
                // Push balls away from the cue, with a bit of slop
                balls[i].resting = false;
                // Each ball gets a pseudo-random push from its seed, taken modulo primes and then
                // 640. The vertical part is scaled by the camera's shot power over 7680.
                int r = seedTable[i % 4];
                rx = r % primeTable[(2 * i) % primeTable.length];
                ry = r % primeTable[(2 * i + 1) % primeTable.length];
                balls[i].dx += rx % 640;
                balls[i].dy += (ry % 640 + dodgeAmount) * 3 * ChaseCamera.power / 7680;
            }
        }
        audio.playAlert();
    }

    /**
     * Judges the finished shot. It ends the game or picks the next player and nextAction, takes
     * the cue ball off the table after a failed shot, and updates playerOne's run counts.
     */
    private static void resolveTurn() {
        int numPocketed = 0;
        for (int i = 0; i < balls.length; i++) {
            Unit b = balls[i];
            if (b != null) {
                b.owner = null;
                if (b.offTable && i > 0) numPocketed++;
            }
        }

        // In single-player play the turn always continues. The game ends when every object ball
        // (balls.length - 1 of them) is off the table.
        if (playerTwo == null) {
            nextAction = 4;
            playerOne.updatePanel();
            if (numPocketed == balls.length - 1) {
                endGame();
            } else {
                nextTurn();
            }

            return;
        }
        boolean toggleTurn = false;
        boolean inflictFoul = false;
        boolean switchPlayer = false;
        boolean fail = false;

        if (eightBall) {
            // The shot is a scratch only when the cue ball was in hand, some ball was hit and the
            // first ball hit lay below y 28233.
            boolean scratch = cueBallScratched && Unit.firstHit != -1 && Unit.firstHitY > 28233;
            int type = currentPlayer.group;
            boolean onEight = false;
            // onEight is true when the player owns a group and all seven of its balls (1..7 or
            // 9..15) are down.
            if (type == 1 || type == 2) {
                int start = (type == 2) ? 9 : 1;
                onEight = true;
                for (int i = start; i < start + 7; i++) {
                    if (!balls[i].offTable) onEight = false;
                }
            }
            // A pocketed eight decides the game: inflictFoul marks a win for the current player
            // and switchPlayer a win for the other.
            if (balls[8].offTable) {

                // After the break, the win needs the eight as the only ball pocketed, hit first
                // while on the eight and without a scratch. On the break itself, the win needs
                // only that the cue ball stayed on the table.
                if (foulFlag) {
                    inflictFoul = onEight && pocketedThisTurn == 1 && pocketedIds[0] == 8 && Unit.firstHit == 8 && !scratch;
                } else {
                    inflictFoul = !balls[0].offTable;
                }
                switchPlayer = !inflictFoul;
            } else if (scratch || ((Unit.firstHit == 8) && (type != 3) && !onEight)) {

                // Put back any balls pocketed on a foul shot
                for (int i = 0; i < pocketedThisTurn; i++) {
                    int kind = pocketedIds[i];
                    if (kind > 0) repositionBall(kind);
                }
                fail = true;
            } else {// A legal shot: work out which group was pocketed
                if (balls[CUE_INDEX].offTable) fail = true;
                else if (pocketedThisTurn > 0) {
                    boolean pickedUpSolids = false;
                    boolean pickedUpStripes = false;
                    for (int i = 0; i < pocketedThisTurn; i++) {
                        // Any pocketed kind below 8 counts as a solid, and any other as a stripe.
                        if (pocketedIds[i] < 8) pickedUpSolids = true;
                        else pickedUpStripes = true;
                    }
                    switch (type) {
                        case 1:
                            // A solids player loses the turn after potting a stripe or hitting a
                            // stripe first. The stripes case mirrors this.
                            toggleTurn = pickedUpStripes || Unit.firstHit > 8;
                            break;
                        case 2:
                            toggleTurn = pickedUpSolids || Unit.firstHit < 8;
                            break;
                        case 3:
                            // On an open table the groups are assigned only when a single kind was
                            // potted; a mixed pot leaves the table open and the turn continues.
                            if (pickedUpSolids && !pickedUpStripes) {
                                currentPlayer.group = 1;
                                otherPlayer.group = 2;
                            } else if (pickedUpStripes && !pickedUpSolids) {
                                currentPlayer.group = 2;
                                otherPlayer.group = 1;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // With nothing potted, hitting no ball fails the shot, and any other shot
                    // passes the turn.
                    if (Unit.firstHit == -1) fail = true;
                    else toggleTurn = true;
                }
            }
        } else {
            // In the short rack the shot fails when the cue ball is pocketed or the first ball hit
            // is not Unit.targetBall. Pocketing ball 9 on a good shot wins the game for the
            // current player.
            fail = (balls[CUE_INDEX].offTable || Unit.firstHit != Unit.targetBall);
            if (fail) {
                if (balls[9].offTable)
                    repositionBall(9);
            } else if (balls[9].offTable) {
                inflictFoul = true;
            } else {
                if (pocketedThisTurn == 0) toggleTurn = true;
            }
        }

        // If nothing was struck this game (the break never happened), the shot fails. Otherwise
        // foulFlag is set so later eights are judged by the stricter rule.
        if (ballsMoving) {
            foulFlag = true;
        } else fail = true;

        if (fail) {
            toggleTurn = true;
            // A failed shot always leaves the cue ball off the table, so the next player starts by
            // placing it.
            if (!balls[CUE_INDEX].offTable) {
                balls[CUE_INDEX].offTable = true;
                CollisionWorld.removeBody(balls[CUE_INDEX]);
            }
        }
        if (currentPlayer == playerOne) {
            // Pots extend playerOne's run while the turn is kept, and the best run is updated when
            // the turn ends. For example, runs of 2 then 1 followed by a miss give bestRun 3.
            if (!toggleTurn) currentRun += pocketedThisTurn;
            if ((toggleTurn || inflictFoul) && currentRun > bestRun) bestRun = currentRun;
        }
        if (!inflictFoul && !switchPlayer) {
            if (pocketedThisTurn > 0) {
                playerOne.updatePanel();
                if (playerTwo != null) playerTwo.updatePanel();
            }
            if (toggleTurn) {
                Player2 swap = currentPlayer;
                currentPlayer = otherPlayer;
                otherPlayer = swap;
                nextAction = 2;
            } else nextAction = 1;
            nextTurn();

        } else {
            // Converts the win flags into playerOne's result: playerOne wins when it holds
            // inflictFoul or when playerTwo holds switchPlayer.
            inflictFoul = (inflictFoul && currentPlayer == playerOne) || (switchPlayer && currentPlayer == playerTwo);
            playerOne.won = inflictFoul;
            if (playerTwo != null) playerTwo.won = !inflictFoul;
            endGame();
        }
    }

    /**
     * Hands control to ChaseCamera and enters state 6. Coming from states 7 or 8 keeps the current
     * aim; otherwise it aims at ball 1 before the break, or at the first legal target after it.
     */
    private static void startAiming() {
        Unit.trackedBall = -1;
        boolean humanControl = currentPlayer.controlType == 0;
        ChaseCamera.start(humanControl);
        if (gameState != GS_SHOW_CUE && gameState != 7) {
            if (ballsMoving) {
                for (int i = 1; i < balls.length; i++) {
                    if (balls[i].legalTarget) {
                        ChaseCamera.aimAt(i, true);
                        break;
                    }
                }
            } else {
                ChaseCamera.aimAt(1, true);
            }
        }
        if (humanControl) {
            centerBanner = renderBanner(BilliardMenu.labelText[42]);
        } else clampCamera(balls[CUE_INDEX].y, false);
        gameState = GS_SHOW_RETRACT;
    }

    /**
     * State 7 is entered only when settings flag 5 is set, from state 6 by fire or from state 8 by
     * select.
     */
    private static void enterPlacement() {
        ChaseCamera.startRetract();
        centerBanner = renderBanner(BilliardMenu.labelText[53]);
        targetPanelY = GMIDlet.gameCanvas.getHeight();
        gameState = 7;
    }

    private static void enterCueState() {
        ChaseCamera.startPowerGauge();
        centerBanner = null;
        gameState = GS_SHOW_CUE;
    }

    /**
     * State 9 waits in tick until ChaseCamera.update reports done, then calls startShooting.
     */
    private static void resetMessage() {
        overlayText = "";
        centerBanner = null;
        sightLength = 0;
        gameState = 9;
    }

    /**
     * Resets per-shot tracking before motion starts in state 10: the camera follows the cue ball,
     * no first hit is recorded and this shot's pocket list is emptied.
     */
    private static void startShooting() {
        Unit.trackedBall = 0;
        Unit.firstHit = -1;

        pocketedThisTurn = 0;
        aimRequested = false;
        gameState = 10;
    }

    /**
     * Ends play in state 11. With two players it names the winner and records playerResult once,
     * guarded by its recorded flag.
     */
    private static void endGame() {
        gameEnded = true;
        gameState = GS_SHOW_END;
        inPlay = false;
        AudioPlayer.getInstance().play(3, -1);
        scrollLimits[0] = 0;
        setCameraTarget(cameraTarget, 2);
        centerBanner = renderBanner(BilliardMenu.labelText[56]);
        playerOne.updatePanel();
        if (playerTwo != null) {
            playerTwo.updatePanel();
            if (playerTwo.controlType == 0) {
                hintText = (playerOne.won ? playerOne.name : playerTwo.name) + " " + BilliardMenu.labelText[57];
            } else {
                hintText = playerOne.won ? BilliardMenu.labelText[58] : playerTwo.name + " " + BilliardMenu.labelText[57];
            }
            if (!GMIDlet.playerResult.recorded) {
                GMIDlet.playerResult.recorded = true;
                if (playerOne.won) {
                    GMIDlet.playerResult.wins++;
                    GMIDlet.playerResult.resultText = "YOU WON!";
                } else {
                    GMIDlet.playerResult.resultText = "YOU LOST!";
                }
                GMIDlet.playerResult.playTime += System.currentTimeMillis() - GMIDlet.playerResult.startTime;
                GMIDlet.playerResult.gamesPlayed++;
                GMIDlet.playerResult.potted = playerOne.ballsPocketed;
                GMIDlet.playerResult.shownPotted = GMIDlet.playerResult.potted;
                GMIDlet.playerResult.fouls = playerOne.scratches;
                GMIDlet.playerResult.shownFouls = GMIDlet.playerResult.fouls;
                // Accuracy is potted balls per shot as a whole percentage, so 5 potted in 20 shots
                // gives 25. With no shots it is 0, which avoids dividing by zero.
                GMIDlet.playerResult.accuracy = GMIDlet.playerResult.shots == 0 ? 0
                        : 100 * GMIDlet.playerResult.potted / GMIDlet.playerResult.shots;
                PlayerResult.savePlayerResult(GMIDlet.playerResult.gamesPlayed + "~" + GMIDlet.playerResult.wins + "~"
                        + GMIDlet.playerResult.playTime);
            }
            if (!playerOne.won) {
                audio.playAlert();
            }
        }
        targetPanelY = GMIDlet.gameCanvas.getHeight();
    }

    /**
     * Advances one frame: it slides the panel, scrolls the camera, grows the sights, repeats held
     * keys and then runs the per-state step.
     */
    public static void tick() {
        frameCounter++;
        boolean advancedMode = optionStore.getFlag((byte) 5);
        if (panelY != targetPanelY) {
            if (panelY < targetPanelY) {
                panelY += 8;
                if (panelY > targetPanelY) panelY = targetPanelY;
            } else {
                panelY -= 8;
                if (panelY < targetPanelY) panelY = targetPanelY;
            }
        }
        if (cameraY != cameraTarget) {
            // Each tick moves a 1/cameraSteps share of the remaining distance, rounded down to a
            // multiple of 128, and snaps to the target when the steps run out. From 0 toward
            // -10624 over 15 steps, the first move is -708, which rounds to -768.
            cameraY += (cameraTarget - cameraY) / cameraSteps;
            cameraY &= ~0x7f;
            cameraSteps--;
            if (cameraSteps == 0) cameraY = cameraTarget;
            ChaseCamera.setYOffset(cameraY);
        }

        if (gameMode != 0 && GS_SHOW_AIM <= gameState && gameState < 9 && ballsMoving
                && currentPlayer.controlType == 0 && playerTwo != null) {
            if (sightLength < 7) sightLength++;
            if (animPhase < 28) animPhase++;
        }
        if (Menu.heldKey != 0 && Menu.activeDialog == null && overlayImage == null && gameState != GS_SHOW_PAUSE) {
            // A held key repeats from its second tick on, passing the hold count as the magnitude
            // so rotation speeds up the longer the key is held.
            if (Menu.holdCount > 1) handleKeyAction(Menu.heldKey, Menu.holdCount);
            Menu.holdCount++;
        }
        boolean blockHightlightBlink = (gameState == GS_SHOW_AIM || gameState == GS_SHOW_RETRACT) && !advancedMode && overlayImage == null;
        if (blockHightlightBlink) {
            blinkCounter++;
        }

        switch (gameState) {
            case GS_INTRO:
                // This is an equality test, so the intro ends on the exact frame newGame set,
                // frame 15.
                if (hintExpiry == frameCounter) {
                    nextAction = 0;
                    nextTurn();
                    return;
                }
                break;
            case GS_TWO_PLAYER:
                nextTurn();
                return;
            case GS_TAP_TO_CONTINUE:
                if (hintExpiry == frameCounter) {
                    prepareShot();
                    return;
                }
                break;
            // With no break, the computer's state falls through to the camera update. When
            // Pathfinder finishes, resetMessage has already moved the state to 9, yet the camera
            // still updates this tick.
            case GS_SHOW_RETRACT: // computer player works out its shot
                if (currentPlayer.controlType == 2 && Pathfinder.advance()) {
                    resetMessage();
                }
            case 7:
            case GS_SHOW_CUE:
                ChaseCamera.update();
                return;
            case 9:
                firstUpdate = false;
                soundPlayed = false;
                if (ChaseCamera.update()) {
                    startShooting();
                    return;
                }
                break;
            case 10:
                introPending = false;
                // After fire during motion, the simulation runs to rest within this tick, and
                // frameCounter advances once per step so timed text stays consistent.
                if (aimRequested) {
                    while (!updateBalls()) {
                        frameCounter++;
                    }
                    resolveTurn();
                    return;
                }
                if (updateBalls()) resolveTurn();
                // The camera follows the tracked ball one step ahead (y plus dy). A value of -2,
                // set by manual scrolling, stops the following.
                if (Unit.trackedBall >= 0) {
                    Unit tracked = balls[Unit.trackedBall];
                    clampCamera(tracked.y + tracked.dy, false);
                }
                break;
            default:
                return;
        }
    }

    /**
     * The first call only starts the timer. Later, after 3 seconds without a touch in states 4 or
     * 6, it sends key -5 to the controller and restarts the timer; in states 5 and 7 it only
     * restarts the timer.
     */
    public static void checkIdle() {
        if (lastTouchTime != 0) {
            if ((System.currentTimeMillis() - lastTouchTime) > 3000 && gameState >= GS_TAP_TO_CONTINUE && gameState < GS_SHOW_CUE) {
                lastTouchTime = System.currentTimeMillis();
                if (gameState != GS_SHOW_AIM && gameState != 7) {
                    controller.onKey(-5);
                }
            } else return;

        } else {
            lastTouchTime = System.currentTimeMillis();
        }
    }

    private static void setCameraTarget(int target, int steps) {
        cameraTarget = target;
        cameraTarget &= ~0x7f;
        // The clamp compares the unrounded target, so a target just inside a limit still rounds
        // down by up to 127.
        if (target > scrollLimits[0]) {
            cameraTarget = scrollLimits[0];
        } else if (target < scrollLimits[1]) {
            cameraTarget = scrollLimits[1];
        }
        cameraSteps = steps;
    }

    /**
     * Keeps the point at y bias between pixel rows 35 and 137 of the view (4480 >> 7 and 17536 >>
     * 7), or rows 15 and 157 when hideCrosshair is set. Later clamping by scrollLimits takes
     * priority.
     */
    public static void clampCamera(int bias, boolean hideCrosshair) {
        int crosshairOffsetY = (hideCrosshair) ? 1920 : 4480;
        int topBorder = crosshairOffsetY - bias;
        int bottomBorder = 22016 - bias - crosshairOffsetY;
        if (cameraTarget < topBorder) setCameraTarget(topBorder, 2);
        else if (cameraTarget >= bottomBorder) setCameraTarget(bottomBorder, 2);
    }

    /**
     * Draws the felt, side image, table and bottom bar, then each ball on the table within the
     * vertical cull range, as a 10x10 sprite with the column set by kind and the row by roll
     * frame.
     */
    private static void drawTable(Graphics g, boolean allBalls) {
        int baseY = cameraY;
        if (allBalls) baseY = 0;
        int yh, xh;
        for (yh = 0; yh < (GMIDlet.gameCanvas.getHeight() / feltTile.getHeight()) + 1; yh++) {
            for (xh = 0; xh < (GMIDlet.gameCanvas.getWidth() / feltTile.getWidth()) + 1; xh++) {
                g.drawImage(feltTile, xh * feltTile.getWidth(), yh * feltTile.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(sideImage, tableImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tableImage, offsetX + 0, baseY >> 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bottomBarImage, offsetX + 0, GMIDlet.gameCanvas.getVisibleHeight() - bottomBarImage.getHeight(),
                Graphics.TOP | Graphics.LEFT);

        // Balls more than 704 units above the view's top are skipped. On computer turns that band
        // narrows by another 1280.
        int bottomCull = -(baseY + 640 + 64);

        if (currentPlayer.controlType != 0 && !allBalls) {
            bottomCull += 1280;
        }
        int y, x;
        int maxCull = 42592 - baseY;
        if (allBalls) {
            g.setClip(10, 7, 144, 288);
            for (int i = 0; i < balls.length; i++) {
                if (!balls[i].offTable) {
                    // The world position is shifted by 576 units, which places the 10-pixel
                    // sprite's corner 4.5 pixels left of and above the ball's centre.
                    x = (balls[i].x - 640 + 64) >> 7;
                    y = (balls[i].y - 640 + 64 + baseY) >> 7;
                    g.drawImage(ballShadowImage, offsetX + x - 1, y + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            maxCull = 36864;
        }


        for (int i = 0; i < balls.length; i++) {
            if (!balls[i].offTable && bottomCull <= balls[i].y && balls[i].y < maxCull) {
                x = (balls[i].x - 640 + 64) >> 7;
                y = (balls[i].y - 640 + 64 + baseY) >> 7;
                int sx = (balls[i].kind) * 10;

                int frame = balls[i].age;
                // Maps age 0..3 to sprite rows 0, 1, 2, 1 so the roll swings back and forth.
                if (frame >= 3) frame = 4 - frame;
                g.setClip(offsetX + x, y, 10, 10);
                g.drawImage(ballImage, offsetX + x - sx, y - frame * 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a 7-pixel-wide strip sightLength tall above each object ball, clipped from column 7 *
     * i of the strip image. Legal targets are hidden while animPhase % 8 is below 4. With
     * animPhase held at 28 (28 % 8 = 4), they stay visible.
     */
    private static void drawSights(Graphics g, boolean allBalls) {
        int baseY = cameraY;
        if (allBalls) baseY = 0;
        int blinkOnOff = animPhase % 8;
        boolean blink = (blinkOnOff < 4);
        for (int i = 1; i < balls.length; i++) {
            if (!balls[i].offTable && (!balls[i].legalTarget || !blink)) {
                int x = (balls[i].x - 640 + 64) >> 7;
                int y = ((balls[i].y + baseY) >> 7) - sightLength + 3;
                int sx = 7 * i;

                x++;
                // Strips whose top lies within 7 pixels of the canvas bottom, or below it, are
                // skipped.
                if (y + 7 < GMIDlet.gameCanvas.getHeight()) {
                    g.setClip(offsetX + x, y, 7, sightLength);
                    g.drawImage(shadowStripImage, offsetX + x - sx, y, Graphics.TOP | Graphics.LEFT);
                }

            }
        }
    }

    private static void drawHighlights(Graphics g) {
        int minY = 384 - cameraY;
        int edgeY = minY + 1280;
        int maxY = 22400 - cameraY;

        int blinkOnOff = animPhase % 8;
        boolean blink = (blinkOnOff < 4);

        for (int i = 0; i < balls.length; i++) {
            Unit b = unitsSortedByDepth[i];
            if (!b.offTable && b.kind != CUE_INDEX && (!b.legalTarget || !blink)) {
                int ballY = b.y;
                int y = -99;
                if (ballY < edgeY) {
                    y = -1;
                    if (ballY >= minY) {
                        y = ((b.y + cameraY) >> 7) - 7;
                    }
                } else if (ballY >= maxY) y = 165;

                if (y != -99) {
                    int x = (b.x - 640 + 64) >> 7;
                    g.setClip(offsetX + x, y, 7, 7);
                }
            }
        }
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, GMIDlet.gameCanvas.getWidth(), GMIDlet.gameCanvas.getHeight());
        g.setColor(0);
        // Fills a 12-pixel black column at x 164 before the table is drawn.
        g.fillRect(164, 0, 12, GMIDlet.gameCanvas.getHeight());

        if (gameState == 10) {
            drawTable(g, false);
        } else {
            drawTable(g, false);
            if (gameState < GS_SHOW_CUE) {
                // Once the sights are fully grown and the blink has ended, the strips are drawn
                // before drawHighlights; while they are still growing, they are drawn after it.
                if (sightLength == 7 && animPhase == 28) {
                    drawSights(g, false);
                }
                if (sightLength > 0) {
                    if (sightLength == 7) drawHighlights(g);
                    if (sightLength != 7 || animPhase != 28) drawSights(g, false);
                }
            }
        }

        g.setClip(0, 0, GMIDlet.gameCanvas.getWidth(), GMIDlet.gameCanvas.getHeight());
        if (GS_SHOW_AIM <= gameState && gameState <= 10) {
            if (gameState == GS_SHOW_AIM) {
                // In placement state the cue ball is shown at the marker only where it fits. The
                // marker is black when the spot is free and red when it is blocked.
                if (aimFree) drawBallSprite(g, 0, 0, (aimX - 640 + 64) >> 7, (aimY - 640 + 64 + cameraY) >> 7);

                // Draw the little targetting square
                g.setColor(aimFree ? 0 : 0xff0000);
                // Draws a cross 9 pixels each way from the marker centre, with short 3-pixel ticks
                // at the arm ends.
                int xc = aimX >> 7, yc = (aimY + cameraY) >> 7;
                for (int i = -1; i < 2; i += 2) {
                    for (int j = -1; j < 2; j += 2) {
                        int i2 = (xc + i * 9);
                        g.drawLine(offsetX + i2, yc, offsetX + i2 - i * 3, yc + j * 3);
                        int j2 = (yc + i * 9);
                        g.drawLine(offsetX + xc, j2, offsetX + xc + j * 3, j2 - i * 3);
                    }
                }
                g.drawLine(offsetX + xc - 9, yc, offsetX + xc + 9, yc);
                g.drawLine(offsetX + xc, yc - 9, offsetX + xc, yc + 9);
            } else if (gameState != 10) {
                ChaseCamera.paint(g);
            }
        }

        String overlay = statusExpiry <= frameCounter ? hintText : statusText;
        if (hintPresent && overlay == "" && centerBanner != null && centerBannerAlt != null) {
            // The banner alternates every 22 ticks of blinkCounter: ticks 0..21 show centerBanner
            // and 22..43 the alternate.
            g.drawImage(blinkCounter % 44 >= 22 ? centerBannerAlt : centerBanner,
                    (offsetX + tableImage.getWidth() / 2), GMIDlet.gameCanvas.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Shows the portrait of the side whose turn renderBanner last recorded.
        if (humanTurn) {
            g.drawImage(playerOne.portrait, offsetX + 0, GMIDlet.gameCanvas.getVisibleHeight() - (playerOne.portrait.getHeight()),
                    Graphics.TOP | Graphics.LEFT);
        } else if (playerTwo != null) {
            g.drawImage(playerTwo.portrait, offsetX + 0, GMIDlet.gameCanvas.getVisibleHeight() - (playerTwo.portrait.getHeight()),
                    Graphics.TOP | Graphics.LEFT);
        }

        overlay = statusExpiry <= frameCounter ? hintText : statusText;
        if (overlayImage != null) {
            g.drawImage(overlayImage, (offsetX + tableImage.getWidth() / 2), GMIDlet.gameCanvas.getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else if (overlay != "") {
            wrappedLines = (new TextPager(GMIDlet.gameCanvas, GMIDlet.gameCanvas.font, overlay,
                    tableImage.getWidth() - 70)).getLines();
            int sleng = wrappedLines.length * (GMIDlet.gameCanvas.font.lineHeight + 3);
            g.setColor(255, 255, 255);
            g.drawRect(offsetX + 70 / 2, 130, tableImage.getWidth() - 70, sleng);
            g.setColor(164, 44, 17);
            g.fillRect(offsetX + 70 / 2 + 1, 131, tableImage.getWidth() - 70 - 2, sleng - 2);
            for (int i = 0; i < wrappedLines.length; i++) {
                GMIDlet.gameCanvas.drawText(4, g, wrappedLines[i],
                        offsetX + (tableImage.getWidth() - TextFont.stringWidth(wrappedLines[i])) / 2,
                        132 + (GMIDlet.gameCanvas.font.lineHeight + 2) * i);
            }

        }
        // Rolling balls stop 10 pixels further right for each ball the shown player has pocketed
        // beyond the first. For example, with 3 pocketed they stop at offsetX + 28 + 20.
        int xOffset = 0;
        if (humanTurn) {
            xOffset = playerOne.ballsPocketed == 0 ? playerOne.ballsPocketed : playerOne.ballsPocketed - 1;
        } else if (playerTwo != null) {
            xOffset = playerTwo.ballsPocketed == 0 ? playerTwo.ballsPocketed : playerTwo.ballsPocketed - 1;
        }
        xOffset *= 10;

        // Pocketed balls roll along the bottom bar
        for (int pb = 0; pb < pocketedCount; pb++) {
            Unit b = balls[pocketedTypes[pb]];
            // The rolling frame comes from x / 3 modulo 4, mapped to rows 0, 1, 2, 1 like balls on
            // the table.
            int frame = b.x / 3 % 4;
            if (frame >= 3) frame = 4 - frame;
            int off = GMIDlet.gameCanvas.getWidth() - tableImage.getWidth();
            // While a ball is more than 160 pixels in from the table's left edge, it rises 2
            // pixels per frame; otherwise it sits on the bottom bar.
            if (b.x - off > 160) {
                pocketAnimY -= 2;
            } else pocketAnimY = GMIDlet.gameCanvas.getVisibleHeight() - bottomBarImage.getHeight() / 2 - 5;

            pocketAnimMargin = 28;
            drawBallSprite(g, b.kind, frame, b.x - off, pocketAnimY);

            // Each ball moves 4 pixels left per paint.
            b.x -= 4;
            if (pocketAnimMargin > GMIDlet.gameCanvas.getWidth() || (b.x - off < (offsetX + pocketAnimMargin + xOffset)) || !b.offTable || (gameState == GS_SHOW_AIM && b.kind == CUE_INDEX)) {
                // A finished ball is removed by moving the last queue entry into its slot, and pb
                // is stepped back so that entry is drawn this frame too. Balls put back on the
                // table, and the cue ball during placement, are dropped the same way.
                pocketedTypes[pb--] = pocketedTypes[--pocketedCount];

                pocketAnimY = GMIDlet.gameCanvas.getVisibleHeight();
                pocketAnimMargin = 42;
                b.ready = true;
            }
        }

        if (humanTurn) {
            playerOne.paint(g);
        } else if (playerTwo != null)
            playerTwo.paint(g);
    }


    /**
     * Processes queued key codes in order. An overlay image lets only keys 50 and 60 through, and
     * the pause state lets only key 50 through.
     */
    public static void handleKeys(Vector keys) {
        Enumeration en = keys.elements();
        while (en.hasMoreElements()) {
            int key = ((Integer) en.nextElement()).intValue();
            if ((overlayImage != null && key != 50 && key != 60) || (gameState == GS_SHOW_PAUSE && key != 50)) continue;

            // Repeated key 6 presses are counted. From 20 on, each press shows one of two messages
            // chosen by the parity of a seed-based value, and any other key resets the count.
            if (key == 6) {
                repeatCount++;
                if (repeatCount >= 20) {
                    int r = BilliardMenu.seeds[repeatCount % 4] % (repeatCount * 2 + 1);
                    if (r < 0) r = -r;
                    if (r % 2 != 0) {
                        statusText = "Time to die.";
                    } else {
                        statusText = "Die.";
                    }
                    statusExpiry = frameCounter + 15;
                }
            } else repeatCount = 0;

            switch (key) {
                case 1:
                    handleSelect();
                    break;

                case 2:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                    handleKeyAction(key, 1);
                    break;

                case 3:
                    // Toggles the panel: a target at maxPanelY becomes the canvas height, and a
                    // target at the canvas height becomes maxPanelY.
                    targetPanelY = GMIDlet.gameCanvas.getHeight() + maxPanelY - targetPanelY;
                    break;
                case 9:
                    // Flips settings flag 5, saves it and shows the new setting for 10 ticks. Flag
                    // 5 also decides whether states 7 and 8 lead to placement.
                    boolean advancedMode = !optionStore.getFlag((byte) 5);
                    optionStore.setFlag((byte) 5, advancedMode);
                    optionStore.save();
                    statusText = BilliardMenu.labelText[35] + ": " + (advancedMode ? BilliardMenu.labelText[30] : BilliardMenu.labelText[31]);
                    statusExpiry = frameCounter + 10;
                    break;
                case 22:
                    statusText = BilliardMenu.labelText[59];

                    // (gameMode + 2) % 3 cycles 1 to 0, 0 to 2 and 2 to 1, setting sightLength to
                    // match each mode.
                    gameMode = (gameMode + 2) % 3;
                    animPhase = 28;
                    switch (gameMode) {
                        case 0:
                            statusText += BilliardMenu.labelText[31];
                            sightLength = 0;
                            break;
                        case 1:
                            statusText += BilliardMenu.labelText[60];
                            sightLength = 0;
                            break;
                        case 2:
                            statusText += BilliardMenu.labelText[30];
                            sightLength = 7;
                            break;
                        default:
                            break;
                    }
                    statusExpiry = frameCounter + 10;
                    break;
                case 23:
                    boolean soundOn = optionStore.getFlag((byte) 1);
                    optionStore.setFlag((byte) 1, !soundOn);
                    optionStore.save();
                    // soundOn holds the value before the flip, so the message shows the new state.
                    statusText = BilliardMenu.labelText[34] + ": " + (soundOn ? BilliardMenu.labelText[31] :
                            BilliardMenu.labelText[30]);
                    statusExpiry = frameCounter + 10;
                    break;
                case 50:
                    handleFire();
                    break;
                default:
            }
        }
    }


    /**
     * Keys 2 and 8 scroll the camera 3584 units (28 pixels) in either direction in any state and
     * stop ball following. The other keys act only on human turns, with a meaning that depends on
     * the state.
     */
    private static void handleKeyAction(int key, int magnitude) {
        if (key == 2) {
            Unit.trackedBall = -2;
            setCameraTarget(cameraY + 3584, 2);
            return;
        } else if (key == 8) {
            Unit.trackedBall = -2;
            setCameraTarget(cameraY - 3584, 2);
            return;
        }
        if (currentPlayer.controlType == 0) {
            if (gameState == GS_SHOW_AIM) {
                switch (key) {
                    case 10:
                        // In placement state each press moves the marker 640 units (5 pixels),
                        // clamped by nudgeAim.
                        nudgeAim(0, -640);
                        break;
                    case 11:
                        nudgeAim(0, 640);
                        break;
                    case 12:
                        nudgeAim(-640, 0);
                        break;
                    case 13:
                        nudgeAim(640, 0);
                        break;
                    default:
                        break;
                }
            } else if (gameState == GS_SHOW_CUE) {
                switch (key) {
                    case 10:
                    case 11:
                        // Up and down rotate by 7680 once per press, and holding the key does not
                        // repeat it. Left and right rotate by 7 times the hold count.
                        if (magnitude == 1) ChaseCamera.rotate(7680);
                        break;
                    case 12:
                        ChaseCamera.rotate(-7 * magnitude);
                        break;
                    case 13:
                        ChaseCamera.rotate(7 * magnitude);
                        break;
                    default:
                        break;
                }
            } else if (gameState == 7) {
                switch (key) {
                    case 10:
                        ChaseCamera.moveOffset(0, -2);
                        break;
                    case 11:
                        ChaseCamera.moveOffset(0, 2);
                        break;
                    case 12:
                        ChaseCamera.moveOffset(-2, 0);
                        break;
                    case 13:
                        ChaseCamera.moveOffset(2, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Select returns from state 7 to aiming. In state 8 it moves to placement when flag 5 is set,
     * and to aiming otherwise.
     */
    private static void handleSelect() {
        if (currentPlayer.controlType == 0) {
            switch (gameState) {
                case 7:
                    startAiming();
                    break;

                case GS_SHOW_CUE:
                    if (Menu.settings.getFlag((byte) 5)) {
                        enterPlacement();
                    } else {
                        startAiming();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fire leaves the game from end or pause, dismisses an overlay, or fast-forwards a moving
     * shot. On human turns it advances the state one step.
     */
    private static void handleFire() {
        if (gameState == GS_SHOW_END || gameState == GS_SHOW_PAUSE) {
            Menu.leaveGame();
        } else if (overlayImage != null) {
            overlayImage = null;
        } else if (gameState == 10) {
            aimRequested = true;
        } else if (currentPlayer.controlType == 0) {

            switch (gameState) {
                case GS_INTRO:
                    nextAction = 0;
                    nextTurn();
                    break;
                case GS_TAP_TO_CONTINUE:
                    prepareShot();
                    break;
                case GS_SHOW_AIM:
                    // The cue ball is placed only where nudgeAim found no body nearby; a blocked
                    // spot ignores the press.
                    if (aimFree) {
                        balls[CUE_INDEX].init(aimX, aimY, 0, 0, 0);
                        CollisionWorld.addBody(balls[CUE_INDEX]);
                        startAiming();
                    }
                    break;
                case GS_SHOW_RETRACT:
                    if (Menu.settings.getFlag((byte) 5)) {
                        enterPlacement();
                    } else {
                        enterCueState();
                    }
                    break;

                case 7:
                    enterCueState();
                    break;

                case GS_SHOW_CUE:
                    // Starts the shot with the power the camera holds and moves to state 9, where
                    // tick waits for the stroke before motion.
                    ChaseCamera.beginShot(ChaseCamera.power, false);
                    resetMessage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the placement marker and clamps it to the table. The y floor is 1536 after the break
     * in the short rack, and 28873 in eight-ball or before the break.
     */
    private static void nudgeAim(int x, int y) {
        int minY = (!eightBall && ballsMoving ? MIN_AIM_Y : 28233);
        aimX += x;
        aimY += y;

        if (aimX < MIN_AIM_X) aimX = MIN_AIM_X;
        else if (aimX > MAX_AIM_X) aimX = MAX_AIM_X;
        if (aimY < minY + 640) aimY = minY + 640;
        else if (aimY > MAX_AIM_Y) aimY = MAX_AIM_Y;
        aimFree = !CollisionWorld.hasBodyNear(aimX, aimY);
        clampCamera(aimY, false);
    }

    /**
     * Draws the 10x10 cell at column frame and row row of the ball sheet, saving and restoring the
     * caller's clip around it.
     */
    public static void drawBallSprite(Graphics g, int frame, int row, int x, int y) {
        int px = g.getClipX();
        int py = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(offsetX + x, y, 10, 10);
        g.drawImage(ballImage, offsetX + x - frame * 10, y - row * 10, Graphics.TOP | Graphics.LEFT);
        g.setClip(px, py, cw, ch);
    }

    /**
     * Joins point i to point i+1 for each of the 28 segments. It flags a segment as a pocket when
     * its index equals the next POCKET_CUSHIONS entry, which requires that table to be ascending.
     */
    private static Cushion[] buildCushions() {
        Cushion[] out = new Cushion[28];
        int p = 0;
        boolean isPocket;
        for (int i = 0; i < out.length; i++) {
            isPocket = (POCKET_CUSHIONS[p] == i);
            out[i] = new Cushion(CUSHION_POINTS[i * 2], CUSHION_POINTS[i * 2 + 1], CUSHION_POINTS[(i * 2 + 2)],
                    CUSHION_POINTS[(i * 2 + 3)], isPocket);
            if (isPocket) p++;
        }
        return out;
    }

    /**
     * Restores the per-game flags that newGame does not reset: the end flag, the pocket animation
     * start, the idle timer and banner building.
     */
    public static void reset() {
        gameEnded = false;
        pocketAnimY = 194;
        pocketAnimMargin = 42;
        lastTouchTime = 0;
        introPending = true;
    }
}
