/**
 * One of BilliardMenu's menus: type 0 a list, 1 a text page, 2 a list of options.
 */
public final class Menu2 {
    public String title;
    public byte itemCount;
    public byte type;
    public byte parent;
    public byte savedIndex;
    public Label[] items;
    private byte added;

    public Menu2(String title, byte itemCount, byte type, byte parent) {
        this.title = title;
        this.itemCount = itemCount;
        this.type = type;
        this.parent = parent;
        items = new Label[itemCount];
    }

    public final void addItem(String text, int x, int y) {
        items[added++] = new Label(text, x, y);
    }

    // lays every item out again after the shot animation moved one
    public final void reset() {
        for (int i = 0; i < added; i++) {
            items[i].layout();
        }
    }
}
