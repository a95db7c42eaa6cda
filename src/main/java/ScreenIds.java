/**
 * The scenes that AudioPlayer.showScreen shows.
 */
public final class ScreenIds {
    public static final int menuScreen = 0; // BilliardMenu
    public static final int gameScreen = 1; // Menu, the game's scene
}
