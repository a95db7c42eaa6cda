/**
 * Picks an automatic shot for the cue ball through a search kept in static fields, so the search
 * can run one step per call. begin takes the balls from PoolGame, optionally finds a free starting
 * spot, and orders the legal target balls by distance. advance then checks one ball per call and
 * returns true once it has started a shot through ChaseCamera.beginShot. If no ball gives a clear
 * line, the best blocked option seen is used once the list runs out, or else a fixed power. reset
 * drops the sorted arrays.
 */
public final class Pathfinder {
    // The six pocket target points as consecutive x, y pairs.
    public static final int[] targets =
            PoolGame.POCKET_LAYOUT;

    public static Unit[] units;
    public static int[] sortedIndices;
    public static int[] distances;
    public static int candidateIndex;
    /**
     * bestIndex, bestTarget and bestValue record the sortedIndices slot, the pocket number and the
     * shot score of the best fallback; each is -1 until one is found.
     */
    public static int bestIndex;
    public static int bestTarget;
    public static int bestValue;

    public static void reset() {
        sortedIndices = null;
        distances = null;
    }

    /**
     * Mode 4 leaves no candidates, so the next advance shoots at power 3840 straight away. With
     * returnStart, the returned x and y replace the cue ball's position as the distance origin;
     * otherwise begin returns null.
     */
    public static int[] begin(int mode, boolean returnStart) {
        units = PoolGame.balls;

        int startX;
        int startY;
        if (returnStart) {
            // Steps startY by 640 while the trial point is occupied; with two occupied spots,
            // startY ends at 30153.
            for (startX = 10496, startY = 28873;
                 CollisionWorld.hasBodyNear(10496, startY); startY += 640) {
            }
        } else {
            startX = units[0].x;
            startY = units[0].y;
        }

        if (mode == 4) {
            sortedIndices = new int[0];
            distances = new int[0];
        } else {
            collectSorted(startX, startY);
        }

        // Clearing the cursor and best marks keeps the results of an earlier search from leaking
        // in.
        candidateIndex = 0;
        bestIndex = -1;
        bestTarget = -1;
        bestValue = -1;

        if (returnStart) {
            return new int[]{startX, startY};
        } else {
            return null;
        }
    }

    private static void collectSorted(int x, int y) {
        // Unit.legalTargetCount must equal the number of balls from index 1 with legalTarget set:
        // a smaller count overflows the arrays, and a larger one leaves slots holding index 0 and
        // distance 0.
        sortedIndices = new int[Unit.legalTargetCount];
        distances = new int[Unit.legalTargetCount];

        int found = 0;
        for (int i = 1; i < units.length; i++) {
            Unit unit = units[i];
            if (unit.legalTarget) {
                sortedIndices[found] = i;
                int dx = x - unit.x;
                int dy = y - unit.y;
                distances[found++] = CollisionWorld
                        .sqrtApprox(dx * dx + dy * dy >> 7);
            }
        }

        // selection sort: repeatedly pull the nearest remaining ball to the front
        for (int i = 0; i < sortedIndices.length - 1; i++) {
            int nearest = i;
            for (int j = i + 1; j < sortedIndices.length; j++) {
                if (distances[j] < distances[nearest]) {
                    nearest = j;
                }
            }

            if (i != nearest) {
                int tmp = sortedIndices[i];
                sortedIndices[i] = sortedIndices[nearest];
                sortedIndices[nearest] = tmp;
                int dtmp = distances[i];
                distances[i] = distances[nearest];
                distances[nearest] = dtmp;
            }
        }
    }


    public static boolean advance() {
        Unit cueball = units[0];

        // List exhausted. With no candidates at all, power is 3840. With no fallback, power is
        // 1920 and no path is set. Otherwise the best blocked shot is aimed.
        if (candidateIndex >= sortedIndices.length) {
            int power = 1920;

            if (sortedIndices.length == 0) {
                power = 3840;
            } else if (bestIndex != -1) {
                Unit target = units[sortedIndices[bestIndex]];
                int tx = targets[bestTarget * 2] - target.x;
                int ty = targets[bestTarget * 2 + 1] - target.y;
                int ttp = CollisionWorld.sqrtApprox(tx * tx + ty * ty >> 7);
                // The aim point sits 1280 behind the ball on the side away from the pocket; with
                // the pocket straight to the right, tx equals ttp and cueTargetX is target.x minus
                // 1280.
                int cueTargetX = target.x - tx * 640 * 2 / ttp;
                int cueTargetY = target.y - ty * 640 * 2 / ttp;
                int[] path = CollisionWorld.castRay(cueball,
                        (cueTargetX - cueball.x) * 1280 / distances[bestIndex],
                        (cueTargetY - cueball.y) * 1280 / distances[bestIndex]);
                // Longer total travel or a lower score raises power: dist 5000, ttp 3000 and score
                // 200 give 21 × 8000 / 200 = 840.
                power = 21 * (distances[bestIndex] + ttp) / bestValue;
                ChaseCamera.setPath(new int[][]{path});
            }

            ChaseCamera.beginShot(power, false);
            return true;
        }

        Unit target = units[sortedIndices[candidateIndex]];
        ChaseCamera.aimAt(target.kind, false);
        int dist = distances[candidateIndex];
        int[] toPockets = new int[6];
        int[] shotScore = new int[6];

        for (int i = 0; i < 6; i++) {
            int tx = targets[i * 2] - target.x;
            int ty = targets[i * 2 + 1] - target.y;
            toPockets[i] = CollisionWorld.sqrtApprox(tx * tx + ty * ty >> 7);
            // Clamped to 1 because it divides below.
            if (toPockets[i] == 0) {
                toPockets[i] = 1;
            }

            int cueVx = target.x - cueball.x;
            int cueVy = target.y - cueball.y;
            // Dot product of the cue-to-ball direction with the ball-to-pocket vector, over the
            // pocket distance: largest for a pocket straight ahead, negative for one behind the
            // ball.
            shotScore[i] = ((cueVx << 7) / dist * tx
                    + (cueVy << 7) / dist * ty) / toPockets[i];
        }

        // The bar falls with distance, so near balls need a straighter line: dist 2048 gives 80 +
        // 15 = 95, and dist 16384 gives 10 + 15 = 25.
        int qualityCap = 163840 / dist + 15;
        int usable = 0;
        for (int i = 0; i < 6; i++) {
            if (shotScore[i] > qualityCap) {
                usable++;
            }
        }

        if (usable == 0) {
            candidateIndex++;
            return false;
        }

        int[] good = new int[usable];
        int fill = usable;
        for (int i = 0; i < 6; i++) {
            if (shotScore[i] > qualityCap) {
                // Filled from the end; the sort below sets the order anyway.
                good[--fill] = i;
            }
        }

        // sort the usable pockets by descending shot score
        for (int i = 0; i < good.length - 1; i++) {
            int best = i;
            for (int j = i + 1; j < good.length; j++) {
                if (shotScore[good[j]] > shotScore[good[best]]) {
                    best = j;
                }
            }

            if (best != i) {
                int tmp = good[i];
                good[i] = good[best];
                good[best] = tmp;
            }
        }

        for (int gi = 0; gi < good.length; gi++) {
            int pi = good[gi];
            int tx = targets[pi * 2] - target.x;
            int ty = targets[pi * 2 + 1] - target.y;
            // Casts a ray from the target ball toward the pocket, with velocity scaled to length
            // 1280.
            int[] path = CollisionWorld.castRay(target,
                    tx * 1280 / toPockets[pi], ty * 1280 / toPockets[pi]);

            // castRay's first element picks the case: positive results drop this pocket, -2 is
            // viable outright, 0 can only become a fallback, and -1 is judged by where the ray
            // stopped.
            if (path[0] <= 0) {
                boolean viable = path[0] == -2;
                if (path[0] == -1) {
                    // Shifting binds looser than subtraction, so sx is the x progress toward the
                    // pocket in 1/128ths. A value of 128 or more reached or passed it, under 64 on
                    // both axes drops the pocket, and anything between is a fallback. With tx 2560
                    // and a stop 1280 along, sx is 64.
                    int sx = tx != 0 ? (path[6] - target.x << 7) / tx : 0;
                    int sy = ty != 0 ? (path[7] - target.y << 7) / ty : 0;
                    if (sx >= 128 || sy >= 128) {
                        viable = true;
                    } else if (sx < 64 && sy < 64) {
                        continue;
                    }
                }

                if (viable) {
                    int cueTargetX = target.x - tx * 640 * 2 / toPockets[pi];
                    int cueTargetY = target.y - ty * 640 * 2 / toPockets[pi];
                    int cueVx = (cueTargetX - cueball.x) * 1280 / dist;
                    int cueVy = (cueTargetY - cueball.y) * 1280 / dist;
                    int[] cuePath = CollisionWorld.castRay(cueball,
                            cueVx, cueVy);

                    // Shoots only when element 5 of the cue ray equals the target's kind; cueVy %
                    // 42 adds an offset between -41 and 41 to the heading.
                    if (cuePath[5] == target.kind) {
                        int power = 21 * (dist + toPockets[pi]) / (shotScore[pi]);
                        ChaseCamera.setHeading(ChaseCamera.angleOf(cueVx, cueVy)
                                + (cueVy % 42));
                        ChaseCamera.beginShot(power, false);
                        return true;
                    }
                } else if (shotScore[pi] > bestValue) {
                    bestIndex = candidateIndex;
                    bestTarget = pi;
                    bestValue = shotScore[pi];
                }
            }
        }

        // No pocket worked for this ball, so the next call tries the next nearest.
        candidateIndex++;
        return false;
    }
}
