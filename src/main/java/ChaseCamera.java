/*
 * Drives the aiming overlay for a pool shot, keeping a focus point on the cue ball, a heading on a
 * 15360-unit circle, a spin offset and a power value, all in static state shared with the game
 * loop. Input methods (rotate, setHeading, aimAt, moveOffset, setPath) change the heading or
 * offset and re-run layoutHud, which turns the heading into eleven screen points for the wheel
 * that paint draws. update runs once per tick: it slides the tab bar, sweeps the power gauge and
 * casts up to two collision rays through CollisionWorld to build the trail lines. In shooting
 * state it animates the wheel and then hands velocity, spin and path points to the balls. reset
 * must run first because it allocates the arrays every other method writes into, and world
 * coordinates are shifted right by 7 bits to reach screen pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChaseCamera
{
    public static int targetX;      // camera focus x
    public static int targetY;      // camera focus y
    public static int heading;      // aim angle
    public static int power;        // shot power (320..3840)
    /**
     * Eleven screen points as x,y pairs filled by layoutHud: points 0-2 form the heading arrow,
     * 3-5 the projection arrow and 6-10 the gauge fan, and paint joins them with lines.
     */
    public static int[] hudPoints;
    /**
     * These four edge colours are recomputed by layoutHud from the heading's x component, so left
     * and right edges shift shade in opposite directions as the wheel turns.
     */
    public static int leftRearColor;
    public static int rightRearColor;
    public static int leftFrontColor;
    public static int rightFrontColor;
    /**
     * Number of valid entries in pathNodes, at most 2 because extendPath stops at two and both
     * path arrays have two slots; visibleCount never exceeds it.
     */
    public static int pathCount;
    /**
     * One screen line per path node as {x0, y0, x1, y1}, allocated on first use by buildSegment;
     * an x0 of -1 marks a segment too short to draw.
     */
    public static int[][] trailSegments;
    /**
     * Ray-cast nodes from CollisionWorld.castRay or setPath; a negative first element means the
     * node is read from slots 5 to 7 (ball index, x, y) instead of slots 0 to 2, and -2 stops
     * extendPath.
     */
    public static int[][] pathNodes;
    /**
     * Holds the array reference taken from PoolGame.balls in start; index 0 is the cue ball.
     */
    public static Unit[] balls;
    public static Image tabImage;
    public static Image gaugeImage;
    public static int powerStep;    // power speed
    public static int phase;        // animation counter
    public static int offsetX;      // focus offset x
    public static int offsetY;      // focus offset y
    /**
     * Moves 12 pixels per tick in update, and paint skips the tab entirely while it equals 172.
     */
    public static int panelY;       // tab bar offset (172 = hidden)
    public static int state;        // 0 = inactive, 1 = active, 2 = retracted, 3 = power aiming gauge, 4 = shooting
    /**
     * Only the values 1 and 2 trigger path work in update; rotate and aimAt reset it to restart
     * that sequence.
     */
    public static int holdTicks;    // ticks since activation
    public static int visibleCount; // drawable segment count
    public static int yOffset;      // vertical projection offset
    public static boolean isActive;    // true when camera active for current player

    /**
     * Set to 164 by startPowerGauge and added to PoolGame.offsetX to place the gauge's left edge.
     */
    public static int gaugeX;       // power guage x offset
    
    public ChaseCamera()
    {
    }
    
    /**
     * Allocates the HUD point array and the two-slot path and trail arrays and returns to the
     * inactive state; it must run before any method that calls layoutHud or touches the path,
     * since those index these arrays.
     */
    public static void reset( )
    {
        ChaseCamera.targetX = 0;
        ChaseCamera.targetY = 0;
        ChaseCamera.heading = 0;
        ChaseCamera.pathCount = 0;
        ChaseCamera.visibleCount = 0;
        ChaseCamera.phase = 0;
        ChaseCamera.hudPoints = new int[22];
        ChaseCamera.trailSegments = new int[2][ ];
        ChaseCamera.pathNodes = new int[2][ ];
        ChaseCamera.state = 0;
    }
    
    /**
     * Focuses on the cue ball at mid power 1920 with no spin offset and phase 0, which paint needs
     * to draw the trail. Only when coming from the inactive state is the tab put away and the old
     * path dropped; a retracted or aiming camera keeps its path. Either way it ends in the active
     * state.
     */
    public static void start( boolean active )
    {
        ChaseCamera.balls = PoolGame.balls;
        ChaseCamera.isActive = active;
        ChaseCamera.targetX = ChaseCamera.balls[0].x;
        ChaseCamera.targetY = ChaseCamera.balls[0].y;
        ChaseCamera.power = 1920;
        ChaseCamera.offsetX = 0;
        ChaseCamera.offsetY = 0;
        ChaseCamera.phase = 0;
        if ( ChaseCamera.state == 0 )
        {
            ChaseCamera.panelY = 172;   // tab hidden
            ChaseCamera.pathCount = 0;
            ChaseCamera.visibleCount = 0;
        }
        ChaseCamera.state = 1;
    }

    // force heading toward a target ball
    public static void aimAt( int which, boolean active )
    {
        Unit.targetBall = which;
        // The heading points from the focus to the chosen ball on angleOf's 15360-unit scale.
        ChaseCamera.heading = angleOf( ChaseCamera.balls[ which ].x - ChaseCamera.targetX, ChaseCamera.balls[ which ].y - ChaseCamera.targetY );
        layoutHud( 1280 );
        // A holdTicks of 1 makes the next update see 2 and extend the path to two nodes at once; 0
        // makes it cast only the first ray on that tick.
        ChaseCamera.holdTicks = active ? 1 : 0;
    }
    
    /**
     * Only update's tab animation reacts to state 2; the path and HUD stay as they are.
     */
    public static void startRetract( )
    {
        ChaseCamera.state = 2;
    }
    
    /**
     * The gauge starts at the floor 320 and rises 234 per tick in update, and state 3 keeps the
     * active-state path work because its case falls through.
     */
    public static void startPowerGauge( )
    {
        ChaseCamera.power = 320;
        ChaseCamera.powerStep = 234;
        ChaseCamera.gaugeX = 164;
        ChaseCamera.state = 3;
    }
    
    // rotate the orientation wheel heading by pivot increment
    public static void rotate( int pivot )
    {
        // reset selected target
        ChaseCamera.pathCount = 0;
        ChaseCamera.visibleCount = 0;
        // Clearing holdTicks makes update recast the path over the next two ticks.
        ChaseCamera.holdTicks = 0;
        
        // rotate heading
        ChaseCamera.heading = ( ChaseCamera.heading + pivot + 15360 ) % 15360;
        layoutHud( 1280 );
    }
    
    // adjust target
    public static void moveOffset( int x, int y )
    {
        // Tries shrink factors 16/16 down to 9/16 and keeps the first result whose length is
        // within 16, so the offset stays in a radius-16 disc; if even 9/16 is too long the offset
        // is left unchanged. Example: offset (14,0) plus (4,0) gives 18, and 324 > 256, but
        // 18*15/16 = 16 and 256 passes, so offsetX becomes 16.
        int damper;
        for ( damper = 16; damper > 8; --damper )
        {
            int nx = ( ChaseCamera.offsetX + x ) * damper / 16;
            int ny = ( ChaseCamera.offsetY + y ) * damper / 16;
            if ( nx * nx + ny * ny > 256 )
            {
                continue;
            }
            
            // move target
            ChaseCamera.offsetX = nx;
            ChaseCamera.offsetY = ny;
            // Any non-zero offsetX hides the last trail segment; a centred offset shows them all.
            if ( ChaseCamera.offsetX == 0 )
            {
                // show all segments
                ChaseCamera.visibleCount = ChaseCamera.pathCount;
            }
            else if ( ChaseCamera.pathCount > 0 )
            {
                // hide the last segment
                ChaseCamera.visibleCount = ChaseCamera.pathCount - 1;
            }
            return;
        }
    }
    
    // set trail heading
    public static void setHeading( int x )
    {
        // Clears the cast path and the visible trail so the old lines are not drawn against the
        // new heading.
        ChaseCamera.pathCount = 0;
        ChaseCamera.visibleCount = 0;
        ChaseCamera.heading = x;
        layoutHud( 1280 );
    }
    
    // update table points
    private static void layoutHud( int width )
    {
        // Builds all eleven HUD points in world units along the heading: at distance width for the
        // heading arrow, width + 3840 for the projection arrow and width + 7424 for the gauge,
        // shaped with the radius-128 heading vector and its perpendicular. The shooting animation
        // varies width to slide the wheel; every other caller passes 1280.
        int[] headingVec = pointOnCircle( ChaseCamera.heading, 128 );
        int perpX = -headingVec[ 1 ];    // -y is x
        int perpY = headingVec[ 0 ];
        
        // heading arrow
        int[] base = pointOnCircle( ChaseCamera.heading, width );
        // A triangle: half a perpendicular to each side of the base and one heading vector ahead
        // of it.
        ChaseCamera.hudPoints[ 0 ] = base[ 0 ] - perpX / 2;
        ChaseCamera.hudPoints[ 1 ] = base[ 1 ] - perpY / 2;
        ChaseCamera.hudPoints[ 2 ] = base[ 0 ] + headingVec[ 0 ];
        ChaseCamera.hudPoints[ 3 ] = base[ 1 ] + headingVec[ 1 ];
        ChaseCamera.hudPoints[ 4 ] = base[ 0 ] + perpX / 2;
        ChaseCamera.hudPoints[ 5 ] = base[ 1 ] + perpY / 2;
        
        // projection arrow
        int[] start = pointOnCircle( ChaseCamera.heading, width + 0xf00 );
        // Twice as wide as the heading arrow and three heading vectors long.
        ChaseCamera.hudPoints[ 6 ] = start[ 0 ] - perpX;
        ChaseCamera.hudPoints[ 7 ] = start[ 1 ] - perpY;
        ChaseCamera.hudPoints[ 8 ] = start[ 0 ] + headingVec[ 0 ] + headingVec[ 0 ] + headingVec[ 0 ];
        ChaseCamera.hudPoints[ 9 ] = start[ 1 ] + headingVec[ 1 ] + headingVec[ 1 ] + headingVec[ 1 ];
        ChaseCamera.hudPoints[ 10 ] = start[ 0 ] + perpX;
        ChaseCamera.hudPoints[ 11 ] = start[ 1 ] + perpY;
        
        // gauge (relative, offset by the gauge point below)
        int[] gauge = pointOnCircle( ChaseCamera.heading, width + 0x1d00 );
        // Gauge points are built around zero and moved to the gauge centre in the loop below,
        // forming a fan from -perp through the centre to +perp.
        ChaseCamera.hudPoints[ 12 ] = -perpX;
        ChaseCamera.hudPoints[ 13 ] = -perpY;
        ChaseCamera.hudPoints[ 14 ] = -perpX / 2 + headingVec[ 0 ];
        ChaseCamera.hudPoints[ 15 ] = -perpY / 2 + headingVec[ 1 ];
        ChaseCamera.hudPoints[ 16 ] = 0;
        ChaseCamera.hudPoints[ 17 ] = 0;
        ChaseCamera.hudPoints[ 18 ] = perpX / 2 + headingVec[ 0 ];
        ChaseCamera.hudPoints[ 19 ] = perpY / 2 + headingVec[ 1 ];
        ChaseCamera.hudPoints[ 20 ] = perpX;
        ChaseCamera.hudPoints[ 21 ] = perpY;
        
        // project into 2D space
        for ( int i = 0; i < 22; i += 2 )
        {
            if ( i >= 12 )
            {
                ChaseCamera.hudPoints[ i ] += gauge[ 0 ];
                ChaseCamera.hudPoints[ i + 1 ] += gauge[ 1 ];
            }
            // Points are subtracted from the focus, so the wheel lies on the side opposite the
            // heading; the shift binds after the subtraction, e.g. targetX 25600 and a point of
            // 1280 give 24320 >> 7 = 190.
            ChaseCamera.hudPoints[ i ] = ChaseCamera.targetX - ChaseCamera.hudPoints[ i ] >> 7;
            // yOffset is added in world units before the shift, the same way buildSegment offsets
            // trail y values.
            ChaseCamera.hudPoints[ i + 1 ] = ChaseCamera.targetY - ChaseCamera.hudPoints[ i + 1 ] + ChaseCamera.yOffset >> 7;
        }
        
        // projection vector highlight
        int halfPerpX = headingVec[ 0 ] * 15 >> 7;
        ChaseCamera.leftRearColor = 4992022 - halfPerpX * 262657;
        ChaseCamera.rightRearColor = 4992022 + halfPerpX * 262657;
        ChaseCamera.leftFrontColor = 14200953 - halfPerpX * 66052;
        ChaseCamera.rightFrontColor = 14200953 + halfPerpX * 66052;
    }
    
    /**
     * Rebuilds every trail segment from pathNodes without recasting rays. Each segment runs from
     * its ball's current position to the node's point, except that after a node with a negative
     * first element it starts from that node's slots 6 and 7. Afterwards every segment is visible,
     * undoing a last segment hidden by moveOffset.
     */
    private static void updatePath( )
    {
        // update parallel paths
        boolean isEnd = false;
        for ( int i = 0; i < ChaseCamera.pathCount; ++i )
        {
            int[] segment = ChaseCamera.pathNodes[ i ];
            boolean b = segment[ 0 ] < 0;
            Unit start;
            int sx;
            int sy;
            if ( b )
            {
                start = ChaseCamera.balls[ segment[ 5 ] ];
                sx = segment[ 6 ];
                sy = segment[ 7 ];
            }
            else
            {
                start = ChaseCamera.balls[ segment[ 0 ] ];
                sx = segment[ 1 ];
                sy = segment[ 2 ];
            }
            int ex;
            int ey;
            if ( isEnd )
            {
                ex = ChaseCamera.pathNodes[ i - 1 ][ 6 ];
                ey = ChaseCamera.pathNodes[ i - 1 ][ 7 ];
            }
            else
            {
                ex = start.x;
                ey = start.y;
            }
            isEnd = b;
            
            // generate segment
            buildSegment( ex, ey, sx, sy, i );
        }
        ChaseCamera.visibleCount = ChaseCamera.pathCount;
    }
    
    // render trail segments
    private static void keepTrailInView( boolean after )
    {
        // Passes world y values to PoolGame.clampCamera: the focus y and trail end points. With
        // after set, the focus goes first, then the second-to-last end with true and the last end
        // with false; otherwise every drawable end goes from last to first with true, and the
        // focus comes last with false.
        int clip;

        if ( after )
        {
            clip = ChaseCamera.targetY;
            PoolGame.clampCamera( clip, false );

            // clip ends against playfield
            for ( int i = 0; i < ChaseCamera.visibleCount; ++i )
            {
                int[] seg = ChaseCamera.trailSegments[ i ];
                if ( seg == null || seg[ 0 ] == -1 )
                {
                    continue;
                }
                // Undoes buildSegment's projection: shifting left 7 and subtracting yOffset
                // recovers world y, less the low bits lost in the earlier shift.
                clip = ( seg[ 3 ] << 7 ) - ChaseCamera.yOffset;
                if ( i == ChaseCamera.visibleCount - 2 )
                {
                    // second to last
                    PoolGame.clampCamera( clip, true );
                }
                else if ( i == ChaseCamera.visibleCount - 1 )
                {
                    // last
                    PoolGame.clampCamera( clip, false );
                }
            }
        }
        else
        {
            // from last to first
            for ( int i = ChaseCamera.visibleCount - 1; i >= 0; --i )
            {
                int[] seg = ChaseCamera.trailSegments[ i ];
                if ( seg == null || seg[ 0 ] == -1 )
                {
                    continue;
                }
                clip = ( seg[ 3 ] << 7 ) - ChaseCamera.yOffset;
                PoolGame.clampCamera( clip, true );
            }
            clip = ChaseCamera.targetY;
            PoolGame.clampCamera( clip, false );
        }
    }
    
    // construct a single segment of the trail
    private static void buildSegment( int sx, int sy, int ex, int ey, int index )
    {
        // Writes one trail line in screen units into the slot for index; lines whose length is
        // under 0x300 get -1 in slot 0 so paint and keepTrailInView skip them.
        int[] seg;
        if ( ChaseCamera.trailSegments[ index ] == null )
        {
            seg = ( ChaseCamera.trailSegments[ index ] = new int[ 4 ] );
        }
        seg = ChaseCamera.trailSegments[ index ];
        int dx = ex - sx;
        int dy = ey - sy;
        // d is sqrtApprox of the squared distance shifted right 7, the scale every length limit
        // below is compared on.
        int d = CollisionWorld.sqrtApprox( ( dx * dx + dy * dy ) >> 7 );
        
        // too short to draw
        if ( d < 0x300 )
        {
            seg[ 0 ] = -1;
            return;
        }
        
        if ( index == 1 )
        {
            // limit the second segment by the length of the first
            int len = 0;
            int[] path = ChaseCamera.trailSegments[ 0 ];
            if ( path != null && path[ 0 ] != -1 )
            {
                int ldx = path[ 2 ] - path[ 0 ];
                int ldy = path[ 3 ] - path[ 1 ];
                // The first segment is stored in screen units, 1/128 of world, so its squared
                // length is shifted left 7 to land on d's scale: (128s)^2 >> 7 equals 128 s^2.
                len = CollisionWorld.sqrtApprox( ( ( ldx * ldx + ldy * ldy ) << 7 ) );
            }
            int maxLen;
            // The allowed length falls linearly from 11059 to 2764 as the first segment grows from
            // 1843 to 18432 and is flat outside that range; e.g. a first segment of 10000 allows
            // 11980 - 5000 = 6980.
            if ( len < 1843 )
            {
                maxLen = 11059;
            }
            else if ( len < 18432 )
            {
                maxLen = 11980 - len / 2;
            }
            else
            {
                maxLen = 2764;
            }
            if ( d > maxLen )
            {
                // recalculate endpoint
                dx = dx * maxLen / d;
                dy = dy * maxLen / d;
                d = maxLen;
                ex = sx + dx;
                ey = sy + dy;
            }
        }
        
        // project to screen
        seg[ 0 ] = sx + 0x180 * dx / d >> 7;
        seg[ 1 ] = sy + 0x180 * dy / d + ChaseCamera.yOffset >> 7;
        seg[ 2 ] = ex >> 7;
        seg[ 3 ] = ey + ChaseCamera.yOffset >> 7;
    }
    
    // cast the aiming path from the cue ball
    private static void extendPath( boolean extend )
    {
        // generate initial path
        if ( ChaseCamera.pathCount == 0 )
        {
            // With no nodes yet, casts the first ray from the cue ball along the heading, with a
            // direction of radius 0x780 from pointOnCircle, and stores castRay's returned node. A
            // null result leaves pathCount at 0, so a later call tries again.
            ChaseCamera.visibleCount = 0;
            Unit that = ChaseCamera.balls[ 0 ];
            int[] param = pointOnCircle( ChaseCamera.heading, 0x780 );
            int[] next = new int[10];
            next[0] = 999;
            next[1] = 0;
            next[2] = 0;
            next[3] = 0;
            next[4] = 0;
            next[5] = that.kind;
            next[6] = that.x;
            next[7] = that.y;
            next[8] = param[0];
            next[9] = param[1];
            next = CollisionWorld.castRay( that, next[8], next[9] );
            if ( next == null )
            {
                return;
            }
            ChaseCamera.pathNodes[ ChaseCamera.pathCount++ ] = next;
        }
        
        // generate extension path
        if ( !extend )
        {
            return;
        }
        // Extends one node at a time up to the two-slot limit, stopping on a -2 marker or a null
        // cast. If the ball named in slot 5 is no longer at the node's recorded point, a new Unit
        // built from slots 6 to 9 is cast instead, so the ray starts where the node says.
        while ( ChaseCamera.pathCount < 2 )
        {
            ChaseCamera.visibleCount = 0;
            int[] next = ChaseCamera.pathNodes[ ChaseCamera.pathCount - 1 ];
            if ( next[ 0 ] == -2 )
            {
                break;
            }
            Unit that = ChaseCamera.balls[ next[ 5 ] ];
            if ( that.x != next[ 6 ] || that.y != next[ 7 ] )
            {
                that = new Unit( next[ 6 ], next[ 7 ], next[ 8 ], next[ 9 ], next[ 5 ] );
            }
            next = CollisionWorld.castRay( that, next[ 8 ], next[ 9 ] );
            if ( next == null )
            {
                break;
            }
            ChaseCamera.pathNodes[ ChaseCamera.pathCount++ ] = next;
        }
    }
    
    /**
     * Installs a precomputed path, which must hold at most two nodes because pathNodes has two
     * slots. Only the first node sets the heading, from its ball's position to its point, read
     * from slots 5 to 7 or 0 to 2 as in updatePath. visibleCount stays 0, so the trail is hidden
     * until updatePath or moveOffset sets it.
     */
    public static void setPath( int[][] path )
    {
        ChaseCamera.pathCount = path.length;
        for ( int i = 0; i < ChaseCamera.pathCount; ++i )
        {
            int[] segment = path[ i ];
            ChaseCamera.pathNodes[ i ] = segment;
            if ( i == 0 )
            {
                // orient trail along first segment
                if ( segment[ 0 ] < 0 )
                {
                    Unit that = ChaseCamera.balls[ segment[ 5 ] ];
                    ChaseCamera.heading = angleOf( segment[ 6 ] - that.x, segment[ 7 ] - that.y );
                }
                else
                {
                    Unit that = ChaseCamera.balls[ segment[ 0 ] ];
                    ChaseCamera.heading = angleOf( segment[ 1 ] - that.x, segment[ 2 ] - that.y );
                }
            }
        }
        ChaseCamera.visibleCount = 0;
        layoutHud( 1280 );
    }
    
    /**
     * Runs one tick and returns true only on the tick a shot is fired from state 4, which also
     * returns the state to 0.
     */
    public static boolean update( )
    {
        // animate tab bar
        if ( ChaseCamera.state == 2 )
        {
            // Retracting slides the tab up 12 per tick until its top sits at 172 minus the image
            // height; a 40-pixel image goes 172, 160, 148, 136, 132. Every other state slides it
            // back down to 172.
            int limit = 172 - ChaseCamera.tabImage.getHeight();
            if ( ChaseCamera.panelY != limit )
            {
                ChaseCamera.panelY -= 12;
                if ( ChaseCamera.panelY < limit )
                {
                    ChaseCamera.panelY = limit;
                }
            }
        }
        else if ( ChaseCamera.panelY != 172 )
        {
            ChaseCamera.panelY += 12;
            if ( ChaseCamera.panelY > 172 )
            {
                ChaseCamera.panelY = 172;
            }
        }
        
        switch ( ChaseCamera.state )
        {
        case 0:     // inactive
            break;
            
        case 3:     // power guage
            // Sweeps between 320 and 3840, reversing at each end; from 320 with step 234 it
            // reaches 3830 after 15 ticks and is clamped to 3840 on the 16th.
            ChaseCamera.power += ChaseCamera.powerStep;
            if ( ChaseCamera.power > 0xf00 )
            {
                ChaseCamera.power = 0xf00;
                ChaseCamera.powerStep = -ChaseCamera.powerStep;
            }
            else if ( ChaseCamera.power < 320 )
            {
                ChaseCamera.power = 320;
                ChaseCamera.powerStep = -ChaseCamera.powerStep;
            }
            
            // fall through
        case 1:     // active
            if ( ChaseCamera.isActive )
            {
                ++ChaseCamera.holdTicks;
                // Tick 1 casts only the first ray; tick 2 extends to two nodes and refreshes the
                // trail; later ticks do nothing until holdTicks is reset. Camera clamping against
                // the trail happens only when Unit.trackedBall is -1.
                if ( ChaseCamera.holdTicks == 1 || ChaseCamera.holdTicks == 2 )
                {
                    boolean preview = ChaseCamera.holdTicks == 2;
                    extendPath( preview );
                    updatePath( );
                    if ( preview && Unit.trackedBall == -1 )
                    {
                        keepTrailInView( true );
                    }
                }
            }
            break;
            
        case 2:     // shrinking to tab bar
            break;
            
        case 4:     // shooting
            // Phases below 5 are a pause; beginShot starts at 1 for four waiting ticks or at 5 to
            // skip them.
            if ( ChaseCamera.phase < 5 )
            {
                ++ChaseCamera.phase;
                break;
            }
            if ( ChaseCamera.phase < 13 )
            {
                // endWidth is twice power, and phases 5 to 12 move the wheel out in steps of
                // endWidth/13; power 1920 gives 3840, so phase 5 lays out at 1476. Phase 13 jumps
                // halfway back toward 640 and phase 14 sits at 640.
                int endWidth = 0x1e00 * ChaseCamera.power / 0xf00;
                int startWidth = endWidth * ChaseCamera.phase / 13;
                layoutHud( startWidth );
                ++ChaseCamera.phase;
                break;
            }
            if ( ChaseCamera.phase == 13 )
            {
                int endWidth = 0x1e00 * ChaseCamera.power / 0xf00;
                layoutHud( ( endWidth + 0x280 ) / 2 );
                ++ChaseCamera.phase;
                break;
            }
            if ( ChaseCamera.phase == 14 )
            {
                layoutHud( 0x280 );
                ++ChaseCamera.phase;
                break;
            }
            
            // From phase 15 on, the cue ball's velocity is the heading point at radius power.
            int[] param = pointOnCircle( ChaseCamera.heading, ChaseCamera.power );
            Unit player = ChaseCamera.balls[ 0 ];
            player.resting = false;
            
            // cue ball direction and spin
            player.dx = param[ 0 ];
            player.dy = param[ 1 ];
            // Top or back spin follows offsetY along the shot direction; spinSteps grows with
            // |offsetY| + 4 scaled by power, e.g. offsetY -8 at power 3840 gives 12. Side spin is
            // -offsetX*power/48, e.g. offsetX -6 at power 1920 gives 240.
            Unit.spinDx = -ChaseCamera.offsetY * param[ 0 ] / 16;
            Unit.spinDy = -ChaseCamera.offsetY * param[ 1 ] / 16;
            
            int gaugeStep = ( ChaseCamera.offsetY >= 0 ) ? ChaseCamera.offsetY : -ChaseCamera.offsetY;
            gaugeStep += 4;
            Unit.spinSteps = gaugeStep * ChaseCamera.power / 0xf00;
            
            Unit.sideSpin = -ChaseCamera.offsetX * ChaseCamera.power / 48;
            // Positive side spin drops the last path node, so that node is not handed to a ball
            // below.
            if ( Unit.sideSpin > 0 && ChaseCamera.pathCount > 0 )
            {
                --ChaseCamera.pathCount;
            }
            
            // hand the path points to the balls
            for ( int i = 0; i < ChaseCamera.pathCount; ++i )
            {
                int[] segment = ChaseCamera.pathNodes[ i ];
                if ( segment[ 0 ] < 0 )
                {
                    Unit that = ChaseCamera.balls[ segment[ 5 ] ];
                    that.appendPoint( -1, segment[ 6 ], segment[ 7 ] );
                }
                else
                {
                    Unit that = ChaseCamera.balls[ segment[ 0 ] ];
                    that.appendPoint( segment[ 5 ], segment[ 1 ], segment[ 2 ] );
                }
            }
            
            // With the path cleared and state 0, the next start hides the tab and begins a fresh
            // path.
            ChaseCamera.pathCount = 0;
            ChaseCamera.visibleCount = 0;
            ChaseCamera.state = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Caps power at 3840, makes sure a two-node path exists, clamps the camera to the final trail
     * and enters state 4; the non-zero phase also stops paint drawing the trail unless
     * PoolGame.gameState is 8.
     */
    public static void beginShot( int shotPower, boolean fromStart )
    {
        ChaseCamera.power = ( shotPower > 0xf00 ) ? 0xf00 : shotPower;
        ChaseCamera.phase = fromStart ? 1 : 5;
        
        // trigger path calculation
        if ( ChaseCamera.pathCount < 2 )
        {
            extendPath( true );
        }
        
        // clip final trail
        keepTrailInView( false );
        ChaseCamera.state = 4;
    }
    
    public static void setYOffset(int offset)
    {
        // yOffset is baked into screen y, so the HUD is relaid at the resting width 1280 in states
        // 1 to 3, and trail segments are rebuilt only while some are visible.
        ChaseCamera.yOffset = offset;
        if ( ChaseCamera.state == 1 || ChaseCamera.state == 2 || ChaseCamera.state == 3 )
        {
            layoutHud( 1280 );
        }
        if ( ChaseCamera.visibleCount > 0 )
        {
            updatePath( );
        }
    }
    
    /**
     * Draws in order the power gauge, the trail lines, the wheel's lower lines, shaded front
     * edges, upper lines, shaded rear edges, then the tab with its label and a cross marking the
     * spin offset. Every x is shifted by PoolGame.offsetX.
     */
    public static void paint( Graphics gc )
    {
        // power gauge
        if ( ( ChaseCamera.state == 3 || ChaseCamera.state == 4 ) && PoolGame.currentPlayer.gaugeCount == 0 )
        {
            if ( ChaseCamera.gaugeImage != null )
            {
                // gauge
                gc.setClip( PoolGame.offsetX + ChaseCamera.gaugeX, 4, ChaseCamera.gaugeImage.getWidth( ) / 2, ChaseCamera.gaugeImage.getHeight( ) );
                gc.drawImage( ChaseCamera.gaugeImage, PoolGame.offsetX + ChaseCamera.gaugeX, 4, Graphics.TOP | Graphics.LEFT );

                // indicator
                int level = 120 * ChaseCamera.power / 0xf00;
                gc.setClip( PoolGame.offsetX + ChaseCamera.gaugeX, 124 - level, 12, level );
                gc.drawImage( ChaseCamera.gaugeImage, PoolGame.offsetX + ChaseCamera.gaugeX - 12, 4, Graphics.TOP | Graphics.LEFT );
                gc.setClip( 0, 0, GMIDlet.gameCanvas.getWidth( ), GMIDlet.gameCanvas.getHeight( ) );
            }
        }
        
        // tracker path
        if ( ( ChaseCamera.phase == 0 && ChaseCamera.isActive ) || PoolGame.gameState == 8 )
        {
            gc.setColor( 0x000000 );
            
            // draw valid segments
            for ( int i = 0; i < ChaseCamera.visibleCount; ++i )
            {
                int[] segment = ChaseCamera.trailSegments[ i ];
                if ( segment[ 0 ] != -1 )
                {
                    gc.drawLine( PoolGame.offsetX + segment[ 0 ], segment[ 1 ], PoolGame.offsetX + segment[ 2 ], segment[ 3 ] );
                }
            }
        }
        
        int[] array = ChaseCamera.hudPoints;
        
        // lower layer of orientation wheel
        gc.setColor( 0xD8B079 );
        // Joins heading arrow points 0-2 to projection points 3-5, skipping pairs 0-3 and 2-5,
        // which are drawn next in the shaded front colours.
        for ( int i = 0; i < 3; ++i )
        {
            for ( int j = 3; j < 6; ++j )
            {
                if ( j - i != 3 || i == 1 )
                {
                    gc.drawLine( PoolGame.offsetX + array[ i * 2 ], array[ i * 2 + 1 ], PoolGame.offsetX + array[ j * 2 ], array[ j * 2 + 1 ] );
                }
            }
        }
        
        // hud front
        gc.setColor( ChaseCamera.leftFrontColor );
        gc.drawLine( PoolGame.offsetX + array[ 0 ], array[ 1 ], PoolGame.offsetX + array[ 6 ], array[ 7 ] );
        gc.setColor( ChaseCamera.rightFrontColor );
        gc.drawLine( PoolGame.offsetX + array[ 4 ], array[ 5 ], PoolGame.offsetX + array[ 10 ], array[ 11 ] );
        
        // upper layer of orientation wheel
        gc.setColor( 0x4C2C16 );
        // Joins projection points 3-5 to gauge points 6-10, skipping 3-6 (sum 9) and 5-10 (sum
        // 15), which become the shaded rear edges.
        for ( int i = 3; i < 6; ++i )
        {
            for ( int j = 6; j < 11; ++j )
            {
                if ( j + i != 15 && j + i != 9 )
                {
                    gc.drawLine( PoolGame.offsetX + array[ i * 2 ], array[ i * 2 + 1 ], PoolGame.offsetX + array[ j * 2 ], array[ j * 2 + 1 ] );
                }
            }
        }
        
        // hud rear
        gc.setColor( ChaseCamera.leftRearColor );
        gc.drawLine( PoolGame.offsetX + array[ 6 ], array[ 7 ], PoolGame.offsetX + array[ 12 ], array[ 13 ] );
        gc.setColor( ChaseCamera.rightRearColor );
        gc.drawLine( PoolGame.offsetX + array[ 10 ], array[ 11 ], PoolGame.offsetX + array[ 20 ], array[ 21 ] );
        
        // tab
        if ( ChaseCamera.panelY == 172 )
        {
            return;
        }
        gc.drawImage( ChaseCamera.tabImage, PoolGame.offsetX + 11, ChaseCamera.panelY, Graphics.TOP | Graphics.LEFT );
        // The label is drawn only when a 10-pixel line starting 9 below the tab top fits above the
        // canvas bottom.
        if ( ChaseCamera.panelY + 9 + 10 < GMIDlet.gameCanvas.getHeight( ) )
        {
            BitmapFont.drawText( gc, BilliardMenu.labelText[ 61 ], PoolGame.offsetX + 46, ChaseCamera.panelY + 9, Graphics.TOP | Graphics.LEFT );
        }
        gc.setColor( 0x000000 );
        // The cross sits 15 pixels right of the tab's left edge and 12 below its top, moved by the
        // spin offset that moveOffset keeps within 16; its arms are 4 pixels long.
        int x = 11 + ChaseCamera.offsetX + 0xf;
        int y = ChaseCamera.panelY + ChaseCamera.offsetY + 12;
        gc.drawLine( PoolGame.offsetX + x, y - 4, PoolGame.offsetX + x, y + 4 );
        gc.drawLine( PoolGame.offsetX + x - 4, y,  PoolGame.offsetX + x + 4, y );
    }

    // angle of a vector, 0..15360 in four quadrants of 3840
    public static int angleOf( int dx, int dy )
    {
        // Maps a vector to the heading scale without trigonometry: in each quadrant the angle is
        // linear in one component over |dx| + |dy|, which inverts pointOnCircle's direction. E.g.
        // (1, 1) gives 1920, (-1, 1) gives 5760 and (-1, -1) gives 9600. A zero vector reaches a
        // division by zero and throws ArithmeticException.
        if ( dx >= 0 )
        {
            // (0 - 3840)
            if ( dy >= 0 )
            {
                return 3840 * dy / ( dx + dy );
            }
            
            // (11520 - 15360)
            return 11520 + 3840 * dx / ( dx - dy );
        }
        
        if ( dy >= 0 )
        {
            // (3840 - 7680)
            int diff = dx - dy;
            // diff is negative, so the added term climbs toward 3840 as dy shrinks; (-1, 0) gives
            // 7680.
            return 3840 + 3840 * dx / diff;
        }
        
        // (7680 - 11520)
        return 11520 - 3840 * dx / ( dx + dy );
    }
    
    // return a point on the ideal 2D circle
    private static int[] pointOnCircle( int theta, int rho )
    {
        // Walks the edges of a diamond where |dx| + |dy| is 3840, then scales both parts by rho
        // divided by sqrtApprox of their squared length shifted right 7. theta must be 0 to 15359;
        // outside that range both parts stay 0 before scaling. E.g. theta 5760 gives the direction
        // (-1920, 1920).
        int dx = 0;
        int dy = 0;
        if ( theta < 3840 )
        {
            dx = 3840 - theta;
            dy = theta;
        }
        else if ( theta < 7680 )
        {
            int t = 7680 - theta;
            dx = 3840 - theta;
            dy = t;
        }
        else if ( theta < 11520 )
        {
            dx = theta - 11520;
            dy = 7680 - theta;
        }
        else if ( theta < 15360 )
        {
            dx = theta - 11520;
            dy = theta - 15360;
        }
        
        // projection
        int root = CollisionWorld.sqrtApprox( ( dx * dx + dy * dy ) >> 7 );
        int rx = dx * rho / root;
        int ry = dy * rho / root;
        return new int[] { rx, ry };
    }
}
