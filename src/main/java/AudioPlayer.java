import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game manager: the two scenes (BilliardMenu and Menu, the game's), the
 * settings, the soft-key labels, the sounds and the vibration.
 * Settings flags: 1 SOUND, 2 VIBRATE, 5 ADV MODE.
 */
public final class AudioPlayer {
    private static AudioPlayer instance;
    private static final Random random = new Random();

    public SettingsStore settings;
    public Scene[] scenes;
    public Scene current;
    public GameState gameState = new GameState();
    public int softLeft = -1;  // soft-key labels, as indexes from labelText[63]
    public int softRight = -1;
    private Player[] sounds = new Player[4];

    // the game that START GAME plays: 0 is 8 BALL, 1 is 9 BALL
    public static final class GameState {
        public int gameType;
    }

    private AudioPlayer() {
        // Set before the scenes are built, because Menu's constructor calls getInstance and would
        // otherwise build a second AudioPlayer.
        instance = this;
        settings = new SettingsStore();
        settings.addFlag(false);
        scenes = new Scene[2];
        scenes[ScreenIds.menuScreen] = new BilliardMenu();
        // Menu comes after BilliardMenu because Menu's constructor sets the background image on
        // the BilliardMenu already in scenes.
        scenes[ScreenIds.gameScreen] = new Menu();
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            new AudioPlayer();
        }
        return instance;
    }

    public static int randomIndex(int n) {
        return random.nextInt(n);
    }

    public final void showScreen(int id) {
        if (current != null) {
            current.onHide();
        }
        current = scenes[id];
        current.onShow();
    }

    public final void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    public final void play(int id, int loops) {
        // With SOUND off nothing is loaded or played.
        if (!settings.getFlag((byte) 1)) {
            return;
        }
        // A missing file, an id outside 0..3 or a player error is swallowed, so the sound just
        // doesn't play.
        try {
            if (sounds[id] == null) {
                sounds[id] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
                sounds[id].realize();
            }
            // setLoopCount is not allowed on a started Player, so it is stopped first.
            sounds[id].stop();
            sounds[id].setLoopCount(loops);
            sounds[id].start();
        } catch (Exception e) {
        }
    }

    public final void playSound(int id) {
        play(id, 1);
    }

    public final void playEffect(int id) {
        play(id, 1);
    }

    // stops every sound and lets each be made again on its next play
    public final void resetSound() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].close();
                sounds[i] = null;
            }
        }
    }

    public final void playAlert() {
        if (settings.getFlag((byte) 2)) {
            GMIDlet.display.vibrate(300);
        }
    }
}
