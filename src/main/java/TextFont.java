import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The phone's own small font, for the portal's texts and the game's banners.
 */
public final class TextFont {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int height = font.getHeight();
    public int lineHeight = font.getHeight();
    public int charWidth = font.charWidth('W');

    public final void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
