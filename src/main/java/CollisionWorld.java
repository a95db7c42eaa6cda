/**
 * Collision handling for balls and cushions. Bodies are bucketed into
 * horizontal zones by their y coordinate so that only nearby bodies are tested.
 */
public final class CollisionWorld {
    // Friction multipliers (in 1/128), indexed by squared speed / 51200.
    public static final int[] frictionTable = {111, 121, 121, 122, 122};

    // Y coordinates of the zone boundaries.
    public static final int[] zoneBounds = {-12800, 1280, 3712,5760, 7936,16640, 38400};
    public static final int zoneCount = zoneBounds.length - 1;

    /**
     * Only slots below zoneSizes[z] are live; removals move the zone's last body into the gap, so
     * the order within a zone is not kept.
     */
    public static Unit[][] zoneBodies;
    /**
     * Built once by setup; a cushion spanning several zones is listed in each of them.
     */
    public static Cushion[][] zoneWalls;

    public static int[] zoneSizes;

    /**
     * Zero-size fixed body that resolveWall reuses for cushion end points.
     */
    public static Unit scratchBody;
    /**
     * Cleared by updateBodies and set by resolveCollision when the second body's kind is 0 or
     * more.
     */
    public static boolean collided;

    /**
     * Must run before the other methods; each zone gets a fixed capacity of 16 bodies that is
     * never grown, and any bodies added earlier are discarded.
     */
    public static void setup(Cushion[] allWalls) {
        // One row beyond the zones stays empty, so updateBodies can read zone z2 + 1 when z2 is
        // the top zone.
        zoneBodies = new Unit[zoneCount + 1][];
        zoneSizes = new int[zoneCount + 1];
        for(int z = 0; z < zoneBodies.length; z++) {
            zoneBodies[z] = new Unit[16];
            zoneSizes[z] = 0;
        }
        zoneWalls = partitionWalls(allWalls);
        scratchBody = new Unit(0, 0, 0, 0, -1);
    }


    // Collects, for every zone, the cushions that overlap its y range.
    private static Cushion[][] partitionWalls(Cushion[] allWalls) {
        // One pass counts and a second pass fills, so each zone's array is sized exactly.
        Cushion[][] zoned = new Cushion[zoneCount][];
        for(int z = 0; z < zoneCount; z++) {
            int zLo = zoneBounds[z];
            int zHi = zoneBounds[z + 1];
            int overlap = 0;
            int i, j;
    
            for(i = 0; i < allWalls.length; i++) {
                // A cushion qualifies if it starts below the zone top and ends at or above its
                // bottom, or lies inside the zone: y1 = 1000, y2 = 2000 joins zones 0 and 1 but
                // not zone 2.
                if(allWalls[i].y1 < zHi && allWalls[i].y2 >= zLo ||
                        allWalls[i].y1 >= zLo && allWalls[i].y2 < zHi) {
                    overlap++;
                }
            }
            zoned[z] = new Cushion[overlap];
            j = 0;
            for(i = 0; i < allWalls.length; i++) {
                if(allWalls[i].y1 < zHi && allWalls[i].y2 >= zLo ||
                        allWalls[i].y1 >= zLo && allWalls[i].y2 < zHi) {
                    zoned[z][j++] = allWalls[i];
                }
            }
        }
        return zoned;
    }

    // Index of the zone containing the given y coordinate.
    private static final int zoneOf(int y) {
        // A y below 1280, even one under -12800, gives zone 0; a y at or above 16640, even one
        // past 38400, gives zone 5.
        for(int z = 0; z < zoneCount; z++) {
            if(y < zoneBounds[z + 1]) {
                return z;
            }
        }
        return zoneCount - 1;
    }

    // True if any body lies within 1280 units of (x, y).
    public static boolean hasBodyNear(int x, int y) {
        for(int z = 0; z < zoneCount; z++) {
            for(int i = 0; i < zoneSizes[z]; i++) {
                int dx = zoneBodies[z][i].x - x;
                int dy = zoneBodies[z][i].y - y;
                if(dx * dx + dy * dy <= 1280 * 1280) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Files the body by its current y; adding the same body twice lists it twice.
     */
    public static void addBody(Unit b) {
        int z = zoneOf(b.y);
        zoneBodies[z][zoneSizes[z]++] = b;
    }

    /**
     * Matches by reference and removes only the first match, moving the zone's last body into its
     * slot; does nothing if the body is absent.
     */
    public static void removeBody(Unit b) {
        for(int z = 0; z < zoneCount; z++) {
            for(int i = 0; i < zoneSizes[z]; i++) {
                if(zoneBodies[z][i] == b) {
                    zoneBodies[z][i] = zoneBodies[z][--zoneSizes[z]];
                    zoneBodies[z][zoneSizes[z]] = null;
                    return;
                }
            }
        }
    }

    public static void clearBodies() {
        for(int z = 0; z < zoneCount; z++) {
            for(int i = 0; i < zoneSizes[z]; i++) {
                zoneBodies[z][i] = null;
            }
            zoneSizes[z] = 0;
        }
    }


    /**
     * Moves every body that is not at rest through its remaining sub-steps and
     * resolves collisions with other bodies and cushions.
     * Returns true if a body hit a ball.
     */
    public static boolean updateBodies() {
        collided = false;

        // Top zone first: a body dropping into zone z - 1 finishes its sub-steps when that zone
        // comes up, while one rising into the already visited zone z + 1 is followed there at
        // once.
        for (int z = zoneCount - 1; z >= 0; z--) {
            for(int i = 0; i < zoneSizes[z]; i++) {
                int z2;
                Unit b = zoneBodies[z][i];

                // Skipped bodies can still be hit, because resolveCollision clears resting on
                // contact.
                if(b.resting) {
                    continue;
                }
                boolean moved = false;
                // One sub-step per pass, until the sub-steps run out or the body changes zone.
                do {
                    if(b.subStepsLeft <= 0) {
                        break;
                    }
                    // Fraction of a step per sub-step, in 1/128: with 4 sub-steps px = 32, and
                    // each sub-step moves dx * 32 >> 7, a quarter of dx.
                    int px = 128 / b.subSteps;
                    z2 = z;
                    // Steer along the planned path, if any.
                    if(b.path != null) {
                        // path[0] is compared with body kinds, and path[1], path[2] are the point
                        // to reach.
                        int adx = b.path[1] - b.x;
                        int ady = b.path[2] - b.y;
                        int pocketsteps;
                        // Using the larger offset axis avoids dividing by a small component;
                        // pocketsteps is 128 times the sub-steps needed, e.g. adx = 100, dx = 400,
                        // px = 32 gives (100 << 14) / 12800 = 128, one sub-step; 99999 marks a
                        // zero velocity component.
                        if(adx * adx > ady * ady) {
                            pocketsteps = b.dx != 0 ? (adx << 14) / (b.dx * px) : 99999;
                        } else {
                            pocketsteps = b.dy != 0 ? (ady << 14) / (b.dy * px) : 99999;
                        }
                        if(pocketsteps <= 128) {
                            int id = b.path[0];
                            if(id >= 0) {
                                // Snap to the path point and hit the target body.
                                b.x = b.path[1];
                                b.y = b.path[2];
                                // Looks 1920 above and below the point for the body whose kind
                                // equals the path id; setting z3 = hi before the break ends both
                                // loops.
                                int lo = zoneOf(b.y - 1920);
                                int hi = zoneOf(b.y + 1920);
                                Unit c = null;
                                for(int z3 = lo; z3 <= hi; z3++) {
                                    for(int j = 0; j < zoneSizes[z3]; j++) {
                                        if(zoneBodies[z3][j].kind == id) {
                                            c = zoneBodies[z3][j];
                                            z3 = hi;
                                            break;
                                        }
                                    }
                                }
                                // continue goes to the loop test with moved still false, so the
                                // sub-step is retried with the next path entry before any advance.
                                if(c == null) {
                                    b.trimPath();
                                    continue;
                                }
                                resolveCollision(b, c);
                                // resolveCollision clears c.resting only on a real overlap, so b
                                // closes a tenth of the gap to c until the contact registers.
                                while (c.resting) {
                                    b.x -= (b.x - c.x) / 10;
                                    b.y -= (b.y - c.y) / 10;
                                    resolveCollision(b, c);
                                }
                            } else if(pocketsteps < 0) {
                                b.trimPath();
                                b.trimPath();
                            }
                        } else {
                            // Correct the velocity so the body reaches the path point.
                            int rpx = pocketsteps * b.dx * px >> 14;
                            int rpy = pocketsteps * b.dy * px >> 14;
                            int rem = ((adx - rpx) * (adx - rpx) + (ady - rpy) *
                                    (ady - rpy)) / pocketsteps;
                            if(rem != 0) {
                                b.dx = (adx << 14) / (pocketsteps * px);
                                b.dy = (ady << 14) / (pocketsteps * px);
                            }
                        }
                    }
                    // Advance one sub-step.
                    b.x += (b.dx * px) >> 7;
                    b.y += (b.dy * px) >> 7;
                    // Move the body to a neighbouring zone when it crosses a boundary.
                    moved = false;
                    // Swap-removal puts the zone's last body in slot i, so i-- makes the for loop
                    // revisit that slot; the moved body waits in zone z - 1.
                    if(b.y < zoneBounds[z]) {
                        z2 = z - 1;
                        zoneBodies[z2][zoneSizes[z2]++] = zoneBodies[z][i];
                        zoneBodies[z][i] = zoneBodies[z][--zoneSizes[z]];
                        zoneBodies[z][zoneSizes[z]] = null;
                        i--;
                        moved = true;
                    } else if(z + 1 < zoneCount && b.y >= zoneBounds[z + 1]) {
                        z2 = z + 1;
                        zoneBodies[z2][zoneSizes[z2]++] = zoneBodies[z][i];
                        zoneBodies[z][i] = zoneBodies[z][--zoneSizes[z]];
                        zoneBodies[z][zoneSizes[z]] = null;
                        // Setting i = zoneSizes[z] - 2 makes the next i++ land on the body's new
                        // last slot; after that zone, z-- restarts the old zone at index 0, where
                        // bodies already stepped have no sub-steps left.
                        if(b.subStepsLeft > 0) {
                            z++;
                            i = zoneSizes[z] - 2; // continue with the moved body in its new zone
                        } else {
                            i--;
                        }
                        moved = true;
                    }
                    // Bodies in the same zone.
                    for(int i2 = 0; i2 < zoneSizes[z2]; i2++) {
                        Unit a = zoneBodies[z2][i2];
                        if(a != b && ((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y))
                                < 1280 * 1280) {
                            resolveCollision(b, a);
                        }
                    }
                    // Bodies in the adjacent zone when close to its boundary.
                    if(b.y - 1280 < zoneBounds[z2]) {
                        for (int i2 = 0; i2 < zoneSizes[z2 - 1]; i2++) {
                            Unit a = zoneBodies[z2 - 1][i2];
                            if((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y) < 1280 * 1280) {
                                resolveCollision(b, a);
                            }
                        }
                    } else if(b.y + 1280 >= zoneBounds[z2 + 1]) {
                        for (int i2 = 0; i2 < zoneSizes[z2 + 1]; i2++) {
                            Unit a = zoneBodies[z2 + 1][i2];
                            if((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y) < 1280 * 1280) {
                                resolveCollision(b, a);
                            }
                        }
                    }
                    // Cushions whose bounding box overlaps the body.
                    for(int i2 = 0; i2 < zoneWalls[z2].length; i2++) {
                        boolean inZone = true;
                        Cushion w = zoneWalls[z2][i2];
                        if(b.x < w.x1) {
                            if(b.x + b.size < (w.x1 >= w.x2 ? w.x2 : w.x1)) {
                                inZone = false;
                            }
                        } else {
                            if(b.x - b.size > (w.x1 <= w.x2 ? w.x2 : w.x1)) {
                                inZone = false;
                            }
                        }
                        if(inZone) {
                            if(b.y < w.y1) {
                                if(b.y + b.size < (w.y1 >= w.y2 ? w.y2 : w.y1)) {
                                    inZone = false;
                                }
                            } else {
                                if(b.y - b.size > (w.y1 <= w.y2 ? w.y2 : w.y1)) {
                                    inZone = false;
                                }
                            }
                        }
                        if(inZone) {
                            resolveWall(b, zoneWalls[z2][i2]);
                        }
                    }
                    // Friction, applied on the first sub-step of a step.
                    if(b.subStepsLeft-- == b.subSteps) {
                        int rpx;
                        int speedIdx = (b.dx * b.dx + b.dy * b.dy) / (256 * 200);
                        rpx = speedIdx >= frictionTable.length ? 123 : frictionTable[speedIdx];
                        // Shifting a negative value rounds down, so -1 * 111 >> 7 stays -1; adding
                        // 1 first lets negative components decay to 0 as positive ones do.
                        if(b.dx < 0) {
                            b.dx++;
                        }
                        if(b.dy < 0) {
                            b.dy++;
                        }
                        b.dx = (b.dx * rpx) >> 7;
                        b.dy = (b.dy * rpx) >> 7;
                        // The body has come to rest.
                        if(b.dx == 0 && b.dy == 0) {
                            b.resting = true;
                            b.subStepsLeft = 0;
                        }
                    }
                } while (!moved);
            }
        }
        return collided;
    }

    // Integer square root of v * 128, found bit by bit.
    public static final int sqrtApprox(int v) {
        // Tries bits 15 down to 0, keeping each whose square stays within v * 128, which gives
        // floor(sqrt(v * 128)); v = 1953 gives 499.
        int r = 0;
        int x = v << 7;
        int b = 32768;
        do {
            r ^= b;
            if(r * r > x) {
                r ^= b;
            }
        } while ((b >>= 1) > 0);
        return r;
    }

    // Separates two overlapping bodies and exchanges their normal velocities.
    private static final void resolveCollision(Unit a, Unit b) {
        int nx;
        int ny;
        int ra;
        int rb;
        // d and dd are squared lengths over 128, and sqrtApprox multiplies by 128 again, so r is
        // about the distance: dx = 300, dy = 400 give d = 1953, r = 499 and the normal (76, 102)
        // in 1/128.
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        if(dx * dx + dy * dy >= (a.size + b.size) * (a.size + b.size)) {
            return;
        }
        int dd = (a.size + b.size) * (a.size + b.size) >> 7;
        int d = (dx * dx + dy * dy) >> 7;
        int r = sqrtApprox(d);
        if(r == 0) {
            return;
        }
        nx = (dx << 7) / r;
        ny = (dy << 7) / r;

        // Only a real overlap clears resting, which updateBodies and castRay use to detect
        // contact.
        if(!(d < dd && r < a.size + b.size)) {
            return;
        }
        else {
            a.resting = false;
            b.resting = false;
        }
        int ny2 = -ny;
        int nxnx = nx;
        // Velocity components along the normal (ra, rb) and the tangent (lax, lbx).
        ra = (a.dx * nx + a.dy * ny) >> 7;
        rb = (b.dx * nx + b.dy * ny) >> 7;
        int lax = (a.dx * ny2 + a.dy * nxnx) >> 7;
        int lbx = (b.dx * ny2 + b.dy * nxnx) >> 7;
        // Overlap depth plus 2, so the pair ends slightly apart.
        int rd2 = a.size + b.size - r + 2 ;
        if(a.dx * a.dx + a.dy * a.dy > b.dx * b.dx + b.dy * b.dy) {
            // Push the faster body out of the overlap.
            a.x += (nx * rd2) >> 7;
            a.y += (ny * rd2) >> 7;
        } else {
            b.x += (-nx * rd2) >> 7;
            b.y += (-ny * rd2) >> 7;
        }
        // A path-following body that touches a body of kind 0 or more other than its target is
        // only separated; touching the target consumes that path entry.
        if(a.path != null) {
            if(a.path[0] == b.kind) {
                a.trimPath();
            } else if(b.kind >= 0) {
                return;
            }
        } else if(b.path != null) {
            if(b.path[0] == a.kind) {
                b.trimPath();
            } else if(a.kind >= 0) {
                return;
            }
        }
        if(b.kind >= 0) {
            collided = true;
        }
        // The bodies are already moving apart.
        if(ra > rb) {
            return;
        }
        ra = (ra * 119) >> 7;
        rb = (rb * 119) >> 7;
        lax = (lax * 126) >> 7;
        lbx = (lbx * 126) >> 7;
        // A fixed obstacle only reflects the moving body.
        if(!b.movable) {
            a.dx = (-ra * nx + lax * ny2) >> 7;
            a.dy = (-ra * ny + lax * nxnx) >> 7;
            return;
        }
        // Normal components are swapped, as for equal masses, and each body keeps its own damped
        // tangent.
        a.dx = (rb * nx + lax * ny2) >> 7;
        a.dy = (rb * ny + lax * nxnx) >> 7;
        // Sub-step counts only grow, by the shortfall against speedTier, in both the total and the
        // remainder.
        int exa = a.speedTier() - a.subSteps;
        if(exa > 0) {
            a.subSteps += exa;
            a.subStepsLeft += exa;
        }
        b.dx = (ra * nx + lbx * ny2) >> 7;
        b.dy = (ra * ny + lbx * nxnx) >> 7;
        int exb = b.speedTier() - b.subSteps;
        if(exb > 0) {
            b.subSteps += exb;
            b.subStepsLeft += exb;
        }
        // Remember the first ball touched by the cue ball.
        if(Unit.firstHit == -1) {
            if(a.kind == 0 && b.kind > 0) {
                Unit.firstHit = b.kind;
                Unit.firstHitY = b.y;
            } else if(b.kind == 0 && a.kind > 0) {
                Unit.firstHit = a.kind;
                Unit.firstHitY = a.y;
            }
        }

        // A negative trackedBall means none; otherwise it passes to the other body of this
        // contact.
        if(Unit.trackedBall < 0) {
            return;
        }
        if(Unit.trackedBall == a.kind) {
            Unit.trackedBall = b.kind;
        } else if(Unit.trackedBall == b.kind) {
            Unit.trackedBall = a.kind;
        }
    }

    // Bounces a body off a cushion segment, or off its end points.
    private static final void resolveWall(Unit b, Cushion w) {
        // Unit direction in 1/128, so length must be nonzero; (nx, ny) is that direction turned a
        // quarter turn.
        int dx = (w.x2 - w.x1 << 7) / w.length;
        int dy = (w.y2 - w.y1 << 7) / w.length;
        int nx = -dy;
        int ny = dx;
        // Distance from the cushion line.
        int d = (nx * (b.x - w.x1) + ny *
                (b.y - w.y1)) >> 7;
        if(d > b.size) {
            return;
        }
        // r is the position along the cushion; 0 <= r < length means a hit on the segment itself.
        int r = (dx * (b.x - w.x1) + dy * (b.y - w.y1))
                >> 7;
        if((0 <= r && r < w.length) == false) {
            // Any body within size before the start hits the end point, but past the end only
            // bodies of kind -5 do, such as castRay's probe.
            if((-b.size < r && r < 0) || (b.kind == -5
                    && w.length < r && r < w.length + b.size)) {
                // Collide with the end point as with a fixed body of zero size.
                scratchBody.init(r < 0? w.x1 : w.x2,
                        r < 0? w.y1 : w.y2, 0, 0, -5);
                scratchBody.size = 0;
                scratchBody.movable = false;
                // nx now keeps dy from before the hit, so the path entry is trimmed only if the
                // end point changed the motion.
                nx = b.dy;
                resolveCollision(b, scratchBody);
                if(b.path != null && b.path[0] == -1 && b.dy != nx) {
                    b.trimPath();
                }
            }
            return;
        }
        b.resting = false;
        int ra = (nx * b.dx + ny * b.dy) >> 7;
        int lax = (dx * b.dx + dy * b.dy) >> 7;
        // Push the body out of the cushion.
        d = b.size - d;
        b.x += (nx * d) >> 7;
        b.y += (ny * d) >> 7;
        if(w.pocket) {
            b.inPocket = true;
        }
        // Reflect only when moving into the cushion.
        if(ra < 0) {
            // Both components keep 104/128; for kind 0, side spin comes off the tangent and
            // shrinks by a third per cushion, 30 then 20 then 13.
            ra = (ra * 104) >> 7;
            lax = (lax * 104) >> 7;
            if(b.kind == 0 && Unit.sideSpin != 0) {
                lax -= Unit.sideSpin;
                Unit.sideSpin = 2 * Unit.sideSpin / 3;
            }
            b.dx = (-ra * nx + lax * dx) >> 7;
            b.dy = (-ra * ny + lax * dy) >> 7;
        }
        // A path entry with id -1 is consumed on any cushion contact that gets this far.
        if(b.path != null && b.path[0] == -1) {
            b.trimPath();
        }
    }

    // Finds the first body or cushion hit by a body moving along (dx, dy).
    // Returns {body.kind, x, y, dx, dy, hit.kind, hit.x, hit.y, hit dx, hit dy},
    // or null if nothing is hit.
    public static int[] castRay(Unit body, int dx, int dy) {
        // rr is the nearest hit so far, in 1/128 of (dx, dy); b and h are probes reused for every
        // candidate.
        int[] rval = null;
        int rr = Integer.MAX_VALUE;
        Unit b = new Unit(body.x, body.y, 0, 0, -1);
        Unit h = new Unit(0, 0, 0, 0, -2);
        // Walk the zones in the direction of travel.
        int r, ida, idb, ire;
        // The walk starts one contact distance behind the body and runs to the last zone in the
        // direction of travel; dy == 0 walks downward.
        if(dy > 0) {
            ire = 1;
            ida = zoneOf(body.y - 1280);
            idb = zoneCount;
        } else {
            ire = -1;
            ida = zoneOf(body.y + 1280);
            idb = -1;
        }

        for(int z = ida; z != idb; z += ire) {
            for(int i = 0; i < zoneSizes[z]; i++) {
                Unit a = zoneBodies[z][i];
                if(a.kind == body.kind) {
                    continue;
                }
                int abx = body.x - a.x;
                int aby = body.y - a.y;
                int t, t2, disc;
                // disc equals (1280² * |d|² - cross²) / 2^21 up to rounding, cross being the
                // offset crossed with the direction; a negative value means the line misses a's
                // centre by more than 1280.
                int n = (dx * dx + dy * dy) >> 7;
                int q1 = aby * dx - abx * dy >> 7;
                int q2 = 12800 * n >> 7;
                int q3 = (q1 >> 3) * (q1 >> 4);
                disc = q2 - q3;
                if(disc < 0 || n == 0) {
                    continue;
                }
                int u = dx * abx + dy * aby;
                int uu = sqrtApprox(disc) << 7;
                // Shifting the root left by 7 undoes the scaling, so t and t2 are exit and entry
                // in 1/128 of (dx, dy), with t2 never the larger.
                t = (-u + uu) / n;
                t2 = (-u - uu) / n;
                r = t;
                // Opposite signs mean the caster starts inside: r is 0 if it heads towards a and
                // is discarded otherwise; if either root is zero the smaller one is taken, and two
                // positive roots give the nearer.
                if(t * t2 < 0) {
                    r = (u < 0)? 0 : -1;
                } else if(t * t2 == 0) {
                    r = (t < t2)? t : t2;
                }
                else if(0 < t && 0 < t2 && t2 < t) {
                    r = t2;
                }
                if(r < 0 || r >= rr) {
                    continue;
                }
                // Contact point, nudged slightly towards the target.
                int rx = body.x + ((r * dx) >> 7);
                int ry = body.y + ((r * dy) >> 7);
                // A twentieth nudge towards a makes the probes overlap; if h stays resting there
                // was no real contact, and the candidate is dropped.
                rx += (a.x - rx) / 20;
                ry += (a.y - ry) / 20;
                b.init(rx, ry, dx, dy, -1);
                h.init(a.x, a.y, 0, 0, -2);
                h.resting = true;
                resolveCollision(b, h);
                if(h.resting) {
                    continue;
                }
                rr = r;
                rval = new int[]{body.kind, rx, ry, b.dx, b.dy, a.kind, a.x, a.y, h.dx, h.dy};
                // Stop searching zones beyond the hit.
                if(ire == 1) {
                    // Zones past the one holding ry + 1280 (ry - 1280 when going down) are no
                    // longer scanned.
                    int n2 = zoneOf(ry + 1280) + 1;
                    if(z < n2 && n2 < idb) {
                        idb = n2;
                    }
                } else {
                    int n2 = zoneOf(ry - 1280) - 1;
                    if(idb < n2 && n2 < z) {
                        idb = n2;
                    }
                }
            }
            for(int i = 0; i < zoneWalls[z].length; i++) {
                Cushion w = zoneWalls[z][i];
                int wx = (w.x2 - w.x1 << 7) / w.length;
                int wy = (w.y2 - w.y1 << 7) / w.length;
                // Normal pointing towards the body.
                int nx = wy;
                int ny = -wx;
                // z2 is 128 times the distance to the line; flipping makes it positive and turns
                // the normal towards the body.
                int z2 = nx * (body.x - w.x1) + ny * (body.y - w.y1);
                if(z2 < 0) {
                    nx = -nx;
                    ny = -ny;
                    z2 = -z2;
                }
                // a is the speed along that normal; zero or more means the body moves parallel to
                // the cushion or away from it.
                int a = (dx * nx + dy * ny) >> 7;
                if(a >= 0) {
                    continue;
                }
                // 81920 is 640 * 128, so r aims where the body is 640 from the line; a body that
                // is already closer gets r = 0.
                if(z2 < 80 * 1024) {
                    z2 = 80 * 1024;
                }
                r = ((z2 - 80 * 1024) / (-a));
                if(r < 0 || r >= rr) {
                    continue;
                }
                int rx = body.x + ((r * dx) >> 7);
                int ry = body.y + ((r * dy) >> 7);
                // Position along the cushion must be within its length plus a margin.
                int wl = wx * (rx - w.x1) + wy * (ry -
                        w.y1) >> 7;
                if(wl < -10 * 64 || wl >= w.length + 10 * 64) {
                    continue;
                }
                // Kind -5 lets the probe use end points past the segment; it advances a sixteenth
                // of the velocity at a time, up to nine times, until resolveWall deflects it.
                int z3 = 0;
                Unit h2 = new Unit(rx, ry, dx, dy, -5);
                resolveWall(h2, w);
                while(h2.dx == dx && h2.dy == dy) {
                    if(z3++ > 8) {
                        break;
                    }
                    h2.x += dx / 16;
                    h2.y += dy / 16;
                    resolveWall(h2, w);
                }
                int dx2 = h2.dx;
                int dy2 = h2.dy;
                // z3 is 9 or less only if the velocity changed; giving up leaves it at 10.
                if(z3 <= 9) {
                    rr = r;
                    // The first slot is -2 for a pocket cushion and -1 otherwise; slot 5 holds the
                    // caster's kind.
                    rval = new int[]{(w.pocket)? -2 : -1, 0,
                            0, 0, 0, body.kind, rx, ry, dx2, dy2};
                    if(ire == 1) {
                        int n2 = zoneOf(ry + 1280) + 1;
                        if(z < n2 && n2 < idb) {
                            idb = n2;
                        }
                    } else {
                        int n2 = zoneOf(ry - 1280) - 1;
                        if(idb < n2 && n2 < z) {
                            idb = n2;
                        }
                    }
                }
            }
        }
        return rval;
    }
}
