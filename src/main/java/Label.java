/**
 * Holds a text string at an anchor point; layout places the text 14 left of and 1 above the
 * anchor, and static getters expose that anchor.
 */
public final class Label {
    public int textX;
    public int textY;
    public String text;
    public String subtitle;
    private int anchorX;
    private int anchorY;

    public Label(String str, int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
        this.text = str;
        this.layout();
    }

    public final void layout() {
        this.textX = this.anchorX - 14;
        this.textY = this.anchorY - 1;
    }

    public static int getAnchorX(Label lbl) {
        return lbl.anchorX;
    }

    public static int getAnchorY(Label lbl) {
        return lbl.anchorY;
    }
}
