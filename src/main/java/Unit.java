public final class Unit {
    public static int wave;
    public static int hits;
    public static int misses;
    public static int kills;
    public static int lives;
    public static int dirX = -1;
    public static int dirY = -1;
    public static int scale = 1;
    public static int maxStep = -1;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int size;
    public boolean alive;
    public int kind;
    public int stepX;
    public int stepY;
    public boolean visible;
    public boolean blocked;
    public boolean selected;
    public int[] path;
    public Player2 owner;
    public int startX;
    public int startY;
    public int age;
    public boolean active;
    public boolean ready;

    public Unit(int x, int y, int dx, int dy, int kind) {
        ready = false;
        init(x, y, dx, dy, kind);
    }

    public final int speedTier() {
        int speedSq = dx * dx + dy * dy;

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

        int over = speedSq / 409600;
        if (over > 35) {
            // back to the top speed, sqrt(35) steps of 640
            int speed = CollisionWorld.sqrtApprox(speedSq >> 7);
            dx = dx * 3786 / speed;
            dy = dy * 3786 / speed;
        }

        return 6;
    }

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
        alive = true;
        this.kind = kind;
        stepX = 1;
        stepY = 1;
        visible = false;
        selected = false;
        blocked = false;
        owner = null;
        path = null;
        startX = x;
        startY = y;
        age = 0;
    }
}
