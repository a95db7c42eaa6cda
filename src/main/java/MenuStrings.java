/**
 * Item labels for the main and pause menus: seven entries each, differing in the first, third and
 * sixth.
 */
public final class MenuStrings {
    public static final String[] mainMenuItems = new String[] { "START GAME",
            "INSTRUCTIONS", "SOUND ON", "TOP SCORE", "GLOBAL SCORECARD",
            "ABOUT", "EXIT" };
    public static final String[] pauseMenuItems = new String[] { "RESUME",
            "INSTRUCTIONS", "SOUND OFF", "TOP SCORE", "GLOBAL SCORECARD",
            "MAIN MENU", "EXIT" };
}
