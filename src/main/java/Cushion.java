/**
 * One cushion segment of the table, in the table's fixed-point units.
 * A pocket segment drops the ball that touches it.
 */
public final class Cushion {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int length;
    public boolean pocket;

    public Cushion(int x1, int y1, int x2, int y2, boolean pocket) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.pocket = pocket;
        int dx = x2 - x1;
        int dy = y2 - y1;
        length = CollisionWorld.sqrtApprox((dx * dx + dy * dy) >> 7);
    }
}
