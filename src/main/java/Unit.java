/**
 * Holds one ball's position, velocity, size and status flags, while the static fields are shared
 * by every ball. init resets every per-ball field except legalTarget and ready, so a Unit can be
 * reused. speedTier ranks speed in steps of 640 and can clamp velocity. appendPoint and trimPath
 * use path as a queue of x, y, z triples, adding at the end and dropping from the front.
 */
public final class Unit {
    public static int legalTargetCount;
    public static int spinDx;
    public static int spinDy;
    public static int spinSteps;
    public static int sideSpin;
    public static int firstHit = -1;
    public static int firstHitY = -1;
    public static int targetBall = 1;
    public static int trackedBall = -1;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int size;
    public boolean movable;
    public int kind;
    public int subSteps;
    public int subStepsLeft;
    public boolean resting;
    public boolean offTable;
    public boolean inPocket;
    public int[] path;
    public Player2 owner;
    public int startX;
    public int startY;
    public int age;
    public boolean legalTarget;
    public boolean ready;

    public Unit(int x, int y, int dx, int dy, int kind) {
        ready = false;
        init(x, y, dx, dy, kind);
    }

    public final int speedTier() {
        int speedSq = dx * dx + dy * dy;

        // Thresholds are the squares of 640, 1280, 1920, 2560 and 3200, so tier n means speed
        // below n times 640; dx 1000 with dy 0 gives 1000000, which is tier 2.
        if (speedSq < 409600) {
            return 1;
        }

        if (speedSq < 1638400) {
            return 2;
        }

        if (speedSq < 3686400) {
            return 3;
        }

        if (speedSq < 6553600) {
            return 4;
        }

        if (speedSq < 10240000) {
            return 5;
        }

        // over above 35 means speedSq is at least 36 × 409600, a speed of 3840 or more; only then
        // does this method change dx and dy.
        int over = speedSq / 409600;
        if (over > 35) {
            // back to the top speed, sqrt(35) steps of 640
            int speed = CollisionWorld.sqrtApprox(speedSq >> 7);
            dx = dx * 3786 / speed;
            dy = dy * 3786 / speed;
        }

        return 6;
    }

    /**
     * Drops the oldest triple; with one triple left, the path becomes null.
     */
    public final void trimPath() {
        if (path != null) {
            if (path.length > 3) {
                int[] next = new int[path.length - 3];
                System.arraycopy(path, 3, next, 0, next.length);
                path = next;
            } else {
                path = null;
            }
        }
    }

    /**
     * Copies into a new array on each call, so appending costs time linear in the path length.
     */
    public final void appendPoint(int x, int y, int z) {
        if (path == null) {
            path = new int[] { x, y, z };
        } else {
            int len = path.length;
            int[] next = new int[len + 3];
            System.arraycopy(path, 0, next, 0, len);
            next[len] = x;
            next[len + 1] = y;
            next[len + 2] = z;
            path = next;
        }
    }

    public final void init(int x, int y, int dx, int dy, int kind) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        size = 640;
        movable = true;
        this.kind = kind;
        subSteps = 1;
        subStepsLeft = 1;
        resting = false;
        inPocket = false;
        offTable = false;
        owner = null;
        path = null;
        startX = x;
        startY = y;
        age = 0;
    }
}
