/*
 * Renders text with bitmap fonts whose glyphs sit side by side in one PNG strip, with a binary
 * file giving each glyph's advance width. load must run before stringWidth, lineHeight or
 * drawText, because all of them read the static fonts table it fills. fontFor picks the font for a
 * character and rangeWidth sums advances for measuring. drawText aligns each segment by the
 * Graphics anchor flags, draws the glyphs, then restores the caller's clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap-font text renderer. Each font is a horizontal strip of equally
 * sized glyph cells in a PNG image plus a table of per-glyph advance widths.
 * Glyphs are drawn one at a time by clipping the target graphics to a single
 * cell. An underscore in the drawn text starts a new line.
 */
public final class BitmapFont {
    /**
     * Index 0 is the fallback font for every character that no later entry covers; load creates
     * only that entry, so all text uses it.
     */
    private static BitmapFont[] fonts;

    private Image image;
    private byte[] widths;      // advance width of each glyph
    private char firstChar;
    private char lastChar;
    /**
     * Cell width, which is the image width divided by the glyph count; it is also the advance used
     * for characters outside the range.
     */
    private int glyphWidth;
    private int glyphHeight;
    private int yOffset;

    public static void load() throws IOException {
        fonts = new BitmapFont[1];
        // Codes 33 to 93 give 61 glyphs, so a 610-pixel strip yields 10-pixel cells; space (32)
        // falls outside the range and advances by one cell without drawing.
        fonts[0] = new BitmapFont("basic", (char) 33, (char) 93, 0);
    }

    private BitmapFont(String fontName, char startingChar, char endingChar,
                       int offset) throws IOException {
        firstChar = startingChar;
        lastChar = endingChar;
        yOffset = offset;
        widths = new byte[endingChar - startingChar + 1];

        System.out.println("======================DrawTextFont===" + fontName);

        image = Image.createImage("/" + fontName + ".png");
        // Integer division, so spare pixels at the strip's right edge are ignored.
        glyphWidth = image.getWidth() / widths.length;
        glyphHeight = image.getHeight();

        DataInputStream dataInputStream =
                new DataInputStream(getClass().getResourceAsStream(
                        "/" + fontName + ".bin"));
        // One signed byte per glyph; the .bin must hold at least widths.length bytes or readFully
        // throws.
        dataInputStream.readFully(widths);
        dataInputStream.close();
    }

    private static BitmapFont fontFor(char ch) {
        // Starts at 1 because fonts[0] is only ever the fallback.
        for (int i = 1; i < fonts.length; i++) {
            BitmapFont font = fonts[i];
            if (ch < font.firstChar || ch > font.lastChar) {
                continue;
            }
            return font;
        }

        return fonts[0];
    }

    private final int charAdvance(char ch) {
        if (ch < firstChar || ch > lastChar) {
            return glyphWidth;
        }
        return widths[ch - firstChar];
    }

    public static int stringWidth(String s) {
        return rangeWidth(s, 0, s.length());
    }

    /**
     * Sums advances over the half-open range [left, right). padding is zero, so adding it per
     * character and removing it once leaves the plain sum. An empty range gives 0.
     */
    private static int rangeWidth(String s, int left, int right) {
        int width = 0;
        int padding = 0;

        for (int charIndex = left; charIndex < right; charIndex++) {
            char ch = s.charAt(charIndex);
            BitmapFont font = fontFor(ch);
            width += font.charAdvance(ch) + padding;
        }

        return width - padding;
    }

    public static int lineHeight() {
        return fonts[0].glyphHeight;
    }

    public static void drawText(Graphics g, String txt, int cx, int cy,
                                int flags) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        int start = 0;
        do {
            int end = txt.indexOf('_', start);
            if (end == -1) {
                end = txt.length();
            }

            int x = cx;
            int lineWidth = 0;

            // RIGHT wins over HCENTER, and each line is measured on its own, so lines align
            // individually; a 40-pixel line centred at cx 120 starts at x 100.
            if ((flags & Graphics.RIGHT) != 0) {
                lineWidth = rangeWidth(txt, start, end);
                x -= lineWidth;
            } else if ((flags & Graphics.HCENTER) != 0) {
                lineWidth = rangeWidth(txt, start, end);
                x -= lineWidth / 2;
            }

            if (start != 0) {
                // the anchor places the first line; the others step down from it
            } else if ((flags & Graphics.BOTTOM) != 0) {
                // BASELINE is handled like BOTTOM, lifting the first line by one full line height,
                // and VCENTER centres that one line rather than the whole block; BOTTOM with
                // height 12 at cy 200 draws from 188.
                cy -= lineHeight();
            } else if ((flags & Graphics.BASELINE) != 0) {
                cy -= lineHeight();
            } else if ((flags & Graphics.VCENTER) != 0) {
                cy -= lineHeight() / 2;
            }

            for (int i = start; i < end; i++) {
                char ch = txt.charAt(i);
                BitmapFont font = fontFor(ch);

                if (ch < font.firstChar || ch > font.lastChar) {
                    x += font.glyphWidth;
                } else {
                    int glyph = ch - font.firstChar;
                    // The clip exposes one cell, and the whole strip is drawn shifted left by
                    // glyph cells; for glyph 5 with 10-pixel cells, strip pixels 50 to 59 land at
                    // x.
                    g.setClip(x, cy + font.yOffset, font.glyphWidth,
                            font.glyphHeight);
                    g.drawImage(font.image,
                            x - font.glyphWidth * glyph,
                            cy + font.yOffset, Graphics.TOP | Graphics.LEFT);
                    // Advancing by the table width instead of the cell width gives proportional
                    // spacing.
                    x += font.widths[glyph];
                }
            }

            // Line spacing is a fixed 10 pixels, independent of lineHeight.
            cy += 10;
            // Skips the underscore. The loop ends once a segment reached the string end, so a
            // trailing underscore still yields one more, empty, line.
            start = end + 1;
        } while (start != txt.length() + 1);

        // Restores the clip saved on entry, which every glyph draw replaced.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
