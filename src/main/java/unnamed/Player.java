/*
 * Simulates and draws four players, two per team; player p belongs to team p >> 1, and per-team
 * arrays are indexed by that value or by p & 1. Each tick, updatePhysics moves players by their
 * state's per-frame velocity, integrates jumps, tests contact with the ball and passes hits to
 * ball.kick, then runs the AI for players 2 and 3. updateTargets and chooseTarget
 * decide who plays the ball and where teammates stand. pickCurve chooses the AI's sequence of shot
 * patterns, which registerHit steps through. paint advances animations and draws sprites, shadows
 * and a marker strip from the images loadAssets supplies.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {

    /**
     * Index 0 is team 0's sheet and index 1 is team 1's; paint picks the sheet with p >> 1.
     */
    public SpriteSheet[] sprites;
    public Image markerImage;
    public Image shadowImage;

    /**
     * One row per player: [0] is the horizontal position, with the centre at 0; [1] is the height
     * above ground, 0 when standing; init sets [2] to 39000.
     */
    public int[][] positions;
    /**
     * Screen coordinates per player, computed in init from positions through
     * App.game.toScreenShorts; paint draws sprites and shadows at these.
     */
    public short[][] screenPos;
    /**
     * Marker x for the strip drawn by paint, recomputed on every paint from positions[p][0].
     */
    public short[] markerX;
    public short shadowY;
    public short hudY;

    /**
     * Sprite frame id currently shown per player, copied from animFrames by advanceFrames.
     */
    public byte[] frame;
    /**
     * Row into animFrames, animDurations and velocities; state 2 moves +180 and state 3 moves -180
     * per tick, and state 0 does not move.
     */
    public byte[] state;
    /**
     * Slot in the state's animFrames row; slots 0 and 1 hold the row's metadata, so frames start
     * at 2.
     */
    public byte[] frameIndex;
    public byte[] frameTicks;

    /**
     * After init, +1 for team 0 and -1 for team 1; launch multiplies the horizontal jump speed by
     * it.
     */
    public byte[] directions;
    /**
     * How updateTargets moves each player: 1 follows the ball's landing point, 2 stands relative
     * to the team's target, and 0 is left alone.
     */
    public byte[] modes;
    /**
     * Sign of the half each team stands on; sides[0] follows x0 in init and sides[1] is always its
     * opposite.
     */
    public byte[] sides;
    /**
     * Set to 1 after a contact so the same ball is not hit again until it leaves the player's
     * reach or rises more than 1800 above them.
     */
    public byte[] hitFlags;
    /**
     * Player of each team chosen to play the ball; mode 2 teammates position themselves relative
     * to it, and paint raises the marker of team 0's target.
     */
    public byte[] targets;

    /**
     * Row of curves chosen by pickCurve; curvePos steps along it once per registered hit.
     */
    public byte curveIndex;
    /**
     * Shot parameters per player, filled in by applyCurve, aimAt, dropBall or fling and passed to
     * ball.kick on contact.
     */
    public short[] speeds;
    public byte[] angles;
    public byte[] spins;
    /**
     * Repeat touches, indexed by player & 1, counted when the same player hits twice in a row; a
     * count of 2 moves the game to state 6.
     */
    public byte[] hitCounts;
    public byte lastHitter;
    /**
     * Countdown per AI slot player & 1; updatePhysics also reads timers[p] as the number of
     * rebounds left in state 18.
     */
    public byte[] timers;
    /**
     * Step of each AI player's plan, indexed by player & 1; a negative value is a cooldown that
     * counts up to 0.
     */
    public byte[] aiPhases;

    /**
     * Horizontal step added to x on each tick while airborne, set by launch.
     */
    public short[] kickSpeeds;
    public byte[] shotKinds;

    /**
     * Per state: [0] is the row length, [1] is the slot to loop back to, and sprite frame ids
     * follow from slot 2.
     */
    public byte[][] animFrames;

    /**
     * Per state: [0] is the state entered when the row runs out, [1] is unused here, and hold
     * values follow from slot 2; a frame with hold d stays on screen for d + 1 ticks.
     */
    public byte[][] animDurations;

    // per state: kick angle, reach, then movement per animation step
    public short[][] velocities;

    /**
     * Relative chance of each curves row in pickCurve, in the same order as curves.
     */
    public byte[] curveWeights;

    /**
     * Each row is a sequence of applyCurve patterns, one per hit: 0 and 1 steepen the kick angle,
     * 2 aims at x = 0 and 3 uses aimAt.
     */
    public byte[][] curves;

    /**
     * True only after a hit in state 15 while App.game.touches is 0; every other hit clears it.
     */
    public boolean special;
    public Goalkeeper ball;

    /**
     * While true, updatePhysics integrates the jump started by launch; it clears when the height
     * returns to 0.
     */
    public boolean[] airborne;
    public short[] airTicks;
    /**
     * Vertical term speed * sineTable[step], stored unshifted and scaled by >> 15 only after it is
     * multiplied by airTicks.
     */
    public int[] launchSpeeds;

    public byte curvePos;


    /**
     * Fills the fixed animation, movement and curve tables, then calls init with every player at x
     * = 0.
     */
    public Player() {
        this.animFrames = new byte[][]{{6, 2, 8, 10, 15, 10}, {8, 2, 0, 1, 2, 3, 4, 3}, {10, 2, 3, 22, 0, 19, 1, 20, 2, 21}, {10, 2, 21, 2, 20, 1, 19, 0, 22, 3}, {4, 2, 5, 9}, {3, 2, 16}, {3, 2, 5}, {4, 2, 5, 6}, {6, 2, 5, 6, 7, 6}, {4, 2, 16, 14}, {3, 2, 24}, {3, 2, 16}, {7, 2, 18, 11, 12, 13, 24}, {5, 2, 24, 25, 26}, {5, 2, 17, 27, 28}, {4, 2, 14, 16}, {8, 2, 0, 1, 2, 3, 4, 3}, {6, 2, 5, 6, 5, 2}, {6, 2, 16, 25, 26, 24}};
        this.animDurations = new byte[][]{{0, 0, 4, 4, 4, 4}, {17, 0, 1, 1, 1, 1, 2, 2}, {2, 0, 1, 1, 1, 1, 1, 1, 1, 1}, {3, 0, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 1, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 2, 3}, {0, 0, 1, 1, 4, 1}, {0, 0, 1, 10}, {0, 0, 1}, {10, 0, 15}, {0, 0, 1, 1, 3, 1, 1}, {10, 0, 1, 2, 4}, {10, 0, 1, 2, 4}, {11, 0, 5, 1}, {17, 0, 1, 1, 1, 1, 2, 2}, {0, 0, 1, 1, 1, 1}, {0, 0, 4, 5, 70, 2}};
        this.velocities = new short[][]{{0, 200, 0, 0, 0, 0}, {0, 200, 180, 180, 180, 180, 0, 0, 0}, {0, 200, 180, 180, 180, 180, 180, 180, 180, 180}, {0, 200, -180, -180, -180, -180, -180, -180, -180, -180}, {0, 200, 0, 0}, {78, 200, 0}, {85, 250, 0}, {88, 300, 0, 0}, {100, 1000, 0, 0, 0, 0}, {80, 450, 0, 0}, {0, 200, 0}, {0, 200, 0}, {0, 400, 0, 100, 100, 10, 10}, {0, 200, 360, 360, 360}, {0, 200, -360, -360, -360}, {80, 450, 60, 20}, {0, 200, -180, -180, -180, -180, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
        this.curves = new byte[][]{{0, 2, 0, 2}, {0, 2, 2}, {2, 0, 2}, {0, 2, 0}, {2, 2}, {0, 2}, {2, 0, 2, 1}, {2}, {2, 2, 1}, {0, 2, 1}, {0}, {2, 1}, {1}};
        this.curveWeights = new byte[]{50, 45, 40, 35, 30, 25, 20, 16, 12, 10, 8, 7, 6};
        this.frame = new byte[4];
        this.init(0, 0, 0, 0);
    }

    public final void loadAssets() {
        try {
            this.sprites = new SpriteSheet[2];
            // Team 0's sheet file name uses App.game.playerCountry and team 1's uses the current
            // teamOrder entry; any loading failure is swallowed, and the assets that follow it
            // stay unassigned.
            this.sprites[0] = new SpriteSheet().load("/player.s", "/ju" + App.game.playerCountry + ".pco", -1, -1);
            this.sprites[1] = new SpriteSheet().load("/player.s", "/ju" + App.game.teamOrder[App.game.matchIndex] + ".pco", -1, -1);
            this.markerImage = Image.createImage("/bolitas.png");
            this.shadowImage = Image.createImage("/sombra.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases both sheets before dropping the references; the first exception ends the sequence
     * and is ignored.
     */
    public final void unloadAssets() {
        try {
            this.sprites[0].release();
            this.sprites[1].release();
            this.sprites[0] = null;
            this.sprites[1] = null;
            this.sprites = null;
            this.markerImage = null;
            this.shadowImage = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Reallocates all per-player and per-team arrays, so every player starts on the ground in
     * state 0 with no AI phase, jump or hit recorded.
     */
    public final void init(int x0, int x1, int x2, int x3) {
        try {
            this.special = false;
            this.positions = new int[4][];
            for (byte p = 0; p < 4; p++) {
                this.positions[p] = new int[3];
                this.positions[p][1] = 0;
                this.positions[p][2] = 39000;
            }
            this.positions[0][0] = x0;
            this.positions[1][0] = x1;
            this.positions[2][0] = x2;
            this.positions[3][0] = x3;
            this.screenPos = new short[4][2];
            // Screen positions are computed here from the starting positions.
            this.screenPos = App.game.toScreenShorts(this.screenPos, this.positions);
            // Every player's shadow is drawn 3 pixels above player 0's starting screen y.
            this.shadowY = (short) (this.screenPos[0][1] - 3);
            this.state = new byte[4];
            this.frameTicks = new byte[4];
            this.frameIndex = new byte[4];

            this.modes = new byte[4];
            // Player 0 gets mode 0, player 2 gets mode 1, and players 1 and 3 get mode 2.
            this.modes[0] = 0;
            this.modes[3] = this.modes[1] = 2;
            this.modes[2] = 1;

            this.directions = new byte[4];
            this.directions[1] = this.directions[0] = 1;
            this.directions[3] = this.directions[2] = -1;

            this.markerX = new short[4];

            this.hitFlags = new byte[4];
            this.targets = new byte[2];
            // Players 0 and 2 start as their teams' targets.
            this.targets[0] = 0;
            this.targets[1] = 2;
            this.hudY = (short) (App.game.barY + 1 - MatchScreen.viewOffsetY);

            this.sides = new byte[2];
            // An x0 of 0 counts as the positive side.
            if (x0 < 0)
                this.sides[0] = -1;
            else
                this.sides[0] = 1;

            this.sides[1] = (byte) -this.sides[0];
            this.shotKinds = new byte[4];

            this.speeds = new short[4];
            this.angles = new byte[4];
            this.spins = new byte[4];
            this.hitCounts = new byte[2];

            this.airborne = new boolean[4];
            this.airTicks = new short[4];
            this.kickSpeeds = new short[4];
            this.launchSpeeds = new int[4];

            this.aiPhases = new byte[2];
            this.timers = new byte[4];

            this.ball = App.game.ball;
        } catch (Exception ignored) {
        }
    }

    /**
     * Starting at slot 2 with zero ticks makes the first frame of the new row play for its full
     * hold.
     */
    public final void setState(int player, int newState) {
        this.state[player] = (byte) newState;
        this.frameTicks[player] = 0;
        this.frameIndex[player] = 2;
    }

    /**
     * The angle is in degrees; dividing it by 3 gives the step into Goalkeeper.sineTable, and
     * entry 30 - step serves as the cosine.
     */
    public final void launch(int player, int angle, int speed) {
        try {
            byte dir = this.directions[player];
            int step = angle / 3;
            // Steps past 30 are mirrored and the direction is reversed: angle 130 gives step 43,
            // which becomes 17 with dir flipped, so the jump leans back the other way.
            if (step > 30) {
                step = 60 - step;
                dir = (byte) -dir;
            }
            // The horizontal speed is doubled and shifted down 15 bits once here; for angle 90
            // (step 30) it comes from sineTable[0].
            int horizontal = (2 * speed * Goalkeeper.sineTable[30 - step] >> 15);
            this.launchSpeeds[player] = speed * Goalkeeper.sineTable[step];
            this.airTicks[player] = 0;
            this.kickSpeeds[player] = (short) (dir * horizontal);
            this.airborne[player] = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * For each player who is standing or walking, chooses state 2, 3 or 0 to walk towards an aim x
     * with a ±120 dead zone, so players stop near the spot instead of stepping back and forth;
     * mode 0 players are not moved.
     */
    public final void updateTargets() {
        for (byte p = 0; p < 4; p++) {
            try {
                if (this.state[p] == 0 || this.state[p] == 3 || this.state[p] == 2) {
                    switch (this.modes[p]) {
                        case 1:
                            int landingX = this.ball.landingX;
                            byte side = this.sides[1];
                            // A landing point beyond ±10000 is ignored and the player keeps its
                            // state.
                            if (this.ball.landingX < -10000 || this.ball.landingX > 10000) {
                                break;
                            }
                            // When the ball lands on team 1's half, the player walks to the
                            // landing x.
                            if (landingX > 0 && side > 0 || landingX < 0 && side < 0) {
                                int x;
                                if ((x = this.positions[p][0]) < landingX - 120) {
                                    this.state[p] = 2;
                                    break;
                                }
                                if (x > landingX + 120) {
                                    this.state[p] = 3;
                                    break;
                                }
                                this.state[p] = 0;
                                break;
                            }
                            // Otherwise player 2's spot is set relative to player 3, and in every
                            // other case player 3's spot is set relative to player 2.
                            if (p == 2) {
                                this.setTargetState(2, this.positions[3][0]);
                                break;
                            }
                            this.setTargetState(3, this.positions[2][0]);
                            break;
                        case 2:
                            try {
                                // Mode 2 stands relative to the current target of the player's own
                                // team.
                                this.setTargetState(p, this.positions[this.targets[p >> 1]][0]);
                            } catch (Exception ignored) {
                            }
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs only while ball.atPeak holds and the player is standing, walking or in state 11; the
     * phase kept for player & 1 chooses the next move.
     */
    private void updateAi(int player) {
        if (!this.ball.atPeak)
            return;
        int distX = this.positions[player][0] - this.ball.posX;
        if (this.state[player] == 0 || this.state[player] == 3 || this.state[player] == 2 || this.state[player] == 11) {
            if (distX < 0)
                distX = -distX;
            try {
                switch (this.aiPhases[player & 0x1]) {
                    default:
                        // Phases with no case of their own wait; negative ones count up by 1 per
                        // call until they reach phase 0.
                        if (this.aiPhases[player & 0x1] < 0)
                            this.aiPhases[player & 0x1]++;
                        return;
                    case 0:
                        // Phase 0 waits until the ball is within 1800 horizontally.
                        if (distX >= 1800)
                            return;
                        int[] flight = this.ball.simulate(this.positions[player][0]);
                        // A low ball (posY up to 1700) moves to phase 1 with a delay of flight[2]
                        // - 20 calls, clamped at 0.
                        if (this.ball.posY <= 1700) {
                            this.aiPhases[player & 0x1] = 1;
                            this.timers[player & 0x1] = (byte) (flight[2] - 20);
                            if (this.timers[player & 0x1] < 0)
                                this.timers[player & 0x1] = 0;
                            return;
                        }
                        // Only team 1's target jumps. A ball between 2500 and 4500 with
                        // ball.angle above 82 triggers a straight-up jump at speed 120 + min(100,
                        // (posY - 1600) >> 5); posY 3200 gives 120 + 50 = 170.
                        if (player != this.targets[1])
                            return;
                        if (this.ball.posY < 4500 &&
                                this.ball.angle > 82 && this.ball.posY > 2500) {
                            int boost;
                            if ((boost = this.ball.posY - 1600 >> 5) > 100)
                                boost = 100;
                            int jumpSpeed = boost + 120;
                            this.setState(player, 11);
                            this.launch(player, 90, jumpSpeed);
                            this.aiPhases[player & 0x1] = 3;
                            return;
                        }
                        return;
                    case 1:
                        // Phase 1 counts down its delay, then swings once the ball is within 1000
                        // horizontally and less than 1700 above the player.
                        if (this.timers[player & 0x1] > 0) {
                            this.timers[player & 0x1] = (byte) (this.timers[player & 0x1] - 1);
                            return;
                        }
                        int height = this.ball.posY - this.positions[player][1];
                        if (distX < 1000 && height < 1700) {
                            byte action;
                            if ((action = this.chooseAction(this.positions[player][0], this.positions[player][1])) > -1) {
                                // State 5 is replaced by 9 when curvePos has passed the end of the
                                // rally's curve row.
                                if (action == 5 && this.curves[this.curveIndex].length == this.curvePos)
                                    action = 9;
                                this.setState(player, action);
                            }
                            this.applyCurve(player);
                            this.aiPhases[player & 0x1] = 0;
                            // Clearing hitFlags lets the new swing connect even if the ball is
                            // still in reach.
                            this.hitFlags[player] = 0;
                            return;
                        }
                        return;
                    case 2:
                        // The timer drops on every call, even while the ball is out of range; the
                        // jump comes once it reaches 0 and the ball is within 1200.
                        if (--this.timers[player & 0x1] > 0 || distX >= 1200)
                            return;
                        int lift;
                        if ((lift = this.ball.posY - 1600 >> 5) > 100)
                            lift = 100;
                        int leap = lift + 120;
                        this.setState(player, 11);
                        // Phase 5 then waits 6 calls before swinging.
                        this.timers[player & 0x1] = 6;
                        this.launch(player, 90, leap);
                        this.aiPhases[player & 0x1] = 5;
                        return;
                    case 3:
                        if (player != this.targets[1])
                            return;
                        // Phase 3 follows the jump: above 3500, the player drops onto the ball
                        // once higher than 1500; between 2500 and 3500 it flings towards team 0's
                        // pair.
                        if (this.ball.posY > 3500) {
                            if (this.positions[player][1] > 1500) {
                                this.dropBall((byte) player);
                                this.aiPhases[player & 0x1] = 6;
                            }
                            return;
                        }
                        if (this.ball.posY > 2500) {
                            this.fling((byte) player, (byte) 0);
                            return;
                        }
                        return;
                    case 5:
                        // After the swing, phase -5 blocks the AI for the next 5 calls at the
                        // peak.
                        if (--this.timers[player & 0x1] > 0)
                            return;
                        byte next = this.chooseAction(this.positions[player][0], this.positions[player][1]);
                        if (next > -1)
                            this.setState(player, next);
                        this.aiPhases[player & 0x1] = -5;
                        this.applyCurve(player);
                        return;
                    case 6:
                        // Phase 6 leaves the switch and resets to 0 only once the player is
                        // standing or walking again.
                        break;
                }
                if (this.state[player] != 0 && this.state[player] != 3 && this.state[player] != 2)
                    return;
                this.aiPhases[player & 0x1] = 0;
            } catch (Exception ignored) {
            }
        }
    }

    private void applyCurve(int player) {
        byte pattern;
        try {
            // When the row is used up the index throws and pattern 3 is used.
            pattern = this.curves[this.curveIndex][this.curvePos];
        } catch (Exception ignored) {
            pattern = 3;
        }
        switch (pattern) {
            case 0:
                // Pattern 0 cuts the kick angle's distance from 90 to a quarter; state 6 (85)
                // gives 90 - (5 >> 2) = 89. The low 3 clock bits vary the speed from 45 to 52.
                this.angles[player] = (byte) (90 - (90 - this.velocities[this.state[player]][0] >> 2));
                this.speeds[player] = (short) (45L + (System.currentTimeMillis() & 0x7L));
                // The spin sign depends only on sides[1], not on the hitter's team.
                if (this.sides[1] < 0) {
                    this.spins[player] = 1;
                    return;
                }
                this.spins[player] = -1;
                return;
            case 1:
                // Pattern 1 cuts the distance to an eighth and uses speeds 60 to 67.
                this.angles[player] = (byte) (90 - (90 - this.velocities[this.state[player]][0] >> 3));
                this.speeds[player] = (short) (60L + (System.currentTimeMillis() & 0x7L));
                if (this.sides[1] < 0) {
                    this.spins[player] = 1;
                    return;
                }
                this.spins[player] = -1;
                return;
            case 2:
                // Pattern 2 aims at x = 0 and doubles the speed when players 2 and 3 stand within
                // 2500 of each other.
                short[] aim = Goalkeeper.computeAim(player, 0, (byte) 70);
                this.angles[player] = (byte) aim[0];
                this.spins[player] = (byte) aim[1];
                this.speeds[player] = aim[2];
                int gap;
                if ((gap = this.positions[2][0] - this.positions[3][0]) > -2500 && gap < 2500)
                    this.speeds[player] = (short) (this.speeds[player] << 1);
                return;
            case 3:
                this.aimAt(player);
                return;
        }
    }

    /**
     * Picks an aim point from where team 0's players stand and discards the spin that computeAim
     * returns; the spin follows sides[1].
     */
    public final void aimAt(int player) {
        int spread = this.distanceTo(0, this.positions[1][0]);
        byte angle = this.ball.angleAt(this.positions[player][0]);
        short[] aim;
        // Players 5000 or more apart: aim at their midpoint with speed × 5/4, so 80 becomes 100.
        if (spread >= 5000) {
            (aim = Goalkeeper.computeAim(player, this.positions[0][0] + this.positions[1][0] >> 1, angle))[2] = (short) (aim[2] * 5 >> 2);
        } else if (this.distanceTo(0, 0) +
                this.distanceTo(1, 0) > 10000) {
            // Both deep, more than 10000 from the centre combined: aim 3000 from the centre on
            // team 0's side with 55. Otherwise aim 7000 from the centre.
            aim = Goalkeeper.computeAim(player, this.sides[0] * 3000, (byte) 55);
        } else {
            aim = Goalkeeper.computeAim(player, this.sides[0] * 7000, angle);
        }
        this.angles[player] = (byte) aim[0];
        this.speeds[player] = aim[2];
        if (this.sides[1] < 0) {
            this.spins[player] = 1;
        } else {
            this.spins[player] = -1;
        }
    }

    /**
     * Absolute horizontal gap between x and the player's position.
     */
    public final int distanceTo(int player, int x) {
        int delta;
        if ((delta = x - this.positions[player][0]) < 0)
            return -delta;
        return delta;
    }

    /**
     * Derives a standing spot from refX and walks towards it with the same ±120 dead zone as
     * updateTargets.
     */
    private void setTargetState(int player, int refX) {
        int goalX;
        if (this.sides[player >> 1] < 0) {
            // On the negative side, refX -7000 gives -2500 + (-2000 >> 2) = -3000, near the
            // centre, while refX -4000 gives -7500 + (-1000) = -8500, deep.
            if (refX < -5000) {
                goalX = -2500 + (refX + 5000 >> 2);
            } else {
                goalX = -7500 + (refX >> 2);
            }
        } else if (refX > 5000) {
            goalX = 2500;
        } else {
            goalX = 7500;
        }
        int x;
        if ((x = this.positions[player][0]) < goalX - 120) {
            this.state[player] = 2;
        } else if (x > goalX + 120) {
            this.state[player] = 3;
        } else {
            this.state[player] = 0;
        }
    }

    public final void updatePhysics() {
        for (byte p = 0; p < 4; p++) {
            try {
                // frameIndex starts at 2, so it lines up with the movement entries that follow
                // kick angle and reach in velocities.
                this.positions[p][0] += this.velocities[this.state[p]][this.frameIndex[p]];
                // Outside game state 17, each team is held at least 500 from the centre on its own
                // side.
                if (App.game.state != 17) {
                    if (this.sides[p >> 1] < 0 && this.positions[p][0] > -500)
                        this.positions[p][0] = -500;
                    if (this.sides[p >> 1] > 0 && this.positions[p][0] < 500)
                        this.positions[p][0] = 500;
                }
            } catch (Exception ignored) {
            }
            try {
                if (this.airborne[p]) {
                    this.positions[p][0] += this.kickSpeeds[p];
                    this.airTicks[p] = (short) (this.airTicks[p] + 2);
                    // Height is (launchSpeed * t >> 15) - 5t², with t rising by 2 per tick, until
                    // the parabola falls to 0.
                    this.positions[p][1] = (this.launchSpeeds[p] * this.airTicks[p] >> 15) - 5 * this.airTicks[p] * this.airTicks[p];
                    // At the last frame of state 12, once ball.flameFrame is -1, the player
                    // switches to slot 3 of state 18 with ticks set near its hold, so that frame
                    // ends on the next ticks.
                    if (this.state[p] == 12 && this.frameIndex[p] == this.animFrames[this.state[p]].length - 1 && this.ball.flameFrame == -1) {
                        this.frameTicks[p] = (byte) (this.animDurations[18][3] - 1);
                        this.state[p] = 18;
                        this.frameIndex[p] = 3;
                    }
                    if (this.positions[p][1] <= 0) {
                        this.positions[p][1] = 0;
                        this.airborne[p] = false;
                        // A landing in state 18 rebounds while timers[p] lasts; starting from 3,
                        // the speeds are 135, 90 and 45 at angle 140. Any other state lands in
                        // state 10.
                        if (this.state[p] == 18) {
                            if (this.timers[p] > 0)
                                this.launch(p, 140, 45 * this.timers[p]--);
                        } else {
                            this.setState(p, 10);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Contact tests and the AI run only in game state 3.
            if (App.game.state != 3)
                continue;
            int ballX = this.ball.posX;
            int height = this.ball.posY - this.positions[p][1];
            short reach = this.velocities[this.state[p]][1];
            if (this.hitFlags[p] == 0) {
                // Contact needs the ball within the state's reach horizontally and 0 < height <
                // 1700 above the player.
                if (ballX > this.positions[p][0] - reach && ballX < this.positions[p][0] + reach &&
                        height > 0 && height < 1700) {
                    switch (this.state[p]) {
                        // Standing, walking or jumping players block: unless the player is team
                        // 1's target or ball.angle is above 65, the ball's dir and stepX flip,
                        // stepX is halved, and posX steps back by one old step.
                        case 0:
                        case 2:
                        case 3:
                        case 11:
                            this.special = false;
                            if (p == this.targets[1])
                                break;
                            if (this.ball.angle > 65)
                                break;
                            this.ball.dir = (byte) -this.ball.dir;
                            this.ball.posX = this.ball.posX - this.ball.stepX;
                            this.ball.stepX = -this.ball.stepX;
                            this.ball.stepX = this.ball.stepX >> 1;
                            this.registerHit(p);
                            // With ball.flameFrame set, the blocker goes to state 18, is launched
                            // at angle 130 and speed 180 with 3 rebounds, and the game enters
                            // state 18.
                            if (this.ball.flameFrame >= 0) {
                                this.ball.flameFrame = -1;
                                this.setState(p, 18);
                                this.launch(p, 130, 180);
                                App.game.setState(18);
                                this.timers[p] = 3;
                            }
                            break;

                        case 8:
                            // For players 0 and 1, a ball more than 1300 above skips the rest of
                            // this player's pass, including hitFlags and the AI.
                            if (height > 1300 && p < 2)
                                continue;
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 15:
                            // With ball.flameFrame set, shots flatter than 80 gain a quarter of
                            // ball.power.
                            if (this.ball.flameFrame >= 0 && this.angles[p] < 80)
                                this.speeds[p] = (short) (this.speeds[p] + (this.ball.power >> 2));
                            if (this.state[p] == 15 && App.game.touches == 0) {
                                this.special = true;
                            } else {
                                this.special = false;
                            }
                            this.registerHit(p);
                            this.ball.kick(this.speeds[p], this.angles[p], this.spins[p]);
                            break;
                        case 13:
                        case 14:
                            this.special = false;
                            // States 13 and 14 only connect with balls less than 800 above.
                            if (height < 800) {
                                this.registerHit(p);
                                this.ball.kick(this.speeds[p], this.angles[p], this.spins[p]);
                            }
                            break;

                        case 12:
                            this.special = false;
                            this.registerHit(p);
                            this.ball.kick(this.speeds[p], this.angles[p], this.spins[p]);
                            // The flame frame starts at 3 or 0, depending on the ball's direction
                            // after the kick.
                            if (this.ball.dir < 0) {
                                this.ball.flameFrame = 3;
                                break;
                            }
                            this.ball.flameFrame = 0;
                            break;
                    }

                    // touches reaching 4 moves the game to state 5, and a second repeat touch
                    // moves it to state 6.
                    if (App.game.touches == 4) {
                        App.game.setState(5);
                    }
                    if (App.game.players.hitCounts[p & 0x1] == 2)
                        App.game.setState(6);
                    this.hitFlags[p] = 1;
                }
            } else if (ballX < this.positions[p][0] - reach || ballX > this.positions[p][0] + reach || height > 1800) {
                this.hitFlags[p] = 0;
            }

            if (p <= 1)
                continue;
            this.updateAi(p);
        }
    }

    /**
     * Both checks wrap a finished row to slot animFrames[state][1] and switch to the follow-up
     * state; the first catches a slot left out of range. In state 4, frame 5 shows for 2 ticks and
     * frame 9 for 11, then slot 4 ends the row and the player returns to state 0.
     */
    private void advanceFrames() {
        for (byte p = 0; p < 4; p++) {
            try {
                if (this.frameIndex[p] >= this.animFrames[this.state[p]][0]) {
                    this.frameIndex[p] = this.animFrames[this.state[p]][1];
                    this.state[p] = this.animDurations[this.state[p]][0];
                    this.frameTicks[p] = 0;
                }
                this.frame[p] = this.animFrames[this.state[p]][this.frameIndex[p]];
                this.frameTicks[p] = (byte) (this.frameTicks[p] + 1);
                if (this.frameTicks[p] <= this.animDurations[this.state[p]][this.frameIndex[p]])
                    continue;
                this.frameIndex[p] = (byte) (this.frameIndex[p] + 1);
                if (this.frameIndex[p] >= this.animFrames[this.state[p]][0]) {
                    this.frameIndex[p] = this.animFrames[this.state[p]][1];
                    this.state[p] = this.animDurations[this.state[p]][0];
                }
                this.frameTicks[p] = 0;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every hit advances the curve row. A repeat hit by the last hitter counts towards hitCounts;
     * a hit by anyone else bumps App.game.touches and makes that player lastHitter.
     */
    private void registerHit(byte player) {
        this.curvePos = (byte) (this.curvePos + 1);
        if (App.game.pendingReset)
            App.game.setState(18);
        if (player == this.lastHitter) {
            this.hitCounts[player & 0x1] = (byte) (this.hitCounts[player & 0x1] + 1);
            return;
        }
        App.game.touches++;
        this.lastHitter = player;
    }

    /**
     * Maps the ball's position relative to the player to an action state. Near the ball (dx <
     * 700), the vertical gap picks it: 400 or less gives 6, over 400 gives 7, over 700 gives 8,
     * over 1300 gives 5, over 1700 gives 9. For example, dx 500 and gap 1000 give 8.
     */
    public final byte chooseAction(int x, int y) {
        int dx = 0;
        if ((dx = x - this.ball.posX) < 0)
            dx = -dx;
        byte action;
        if (dx < 700) {
            action = 6;
            int dy;
            if ((dy = this.ball.posY - y) > 400) {
                action = 7;
                if (dy > 700) {
                    action = 8;
                    if (dy > 1300) {
                        action = 5;
                        if (dy > 1700)
                            action = 9;
                    }
                }
            }
        } else {
            // Mirroring for x < 0 makes a positive offset mean the player stands farther from the
            // centre than the landing point; the height there, from ball.heightAt, then picks the
            // state.
            int offset = x - this.ball.landingX;
            if (x < 0)
                offset = -offset;
            if (offset > 0) {
                if (offset > 600) {
                    action = 8;
                } else if (offset > 200) {
                    action = 6;
                } else {
                    action = 6;
                    int ballHeight;
                    if ((ballHeight = this.ball.heightAt(x)) > 700) {
                        action = 7;
                        if (ballHeight > 1200) {
                            action = 8;
                            if (ballHeight > 1500) {
                                action = 5;
                                if (ballHeight > 1700)
                                    action = 9;
                            }
                        }
                    }
                }
            } else {
                action = 6;
                int ballHeight;
                if ((ballHeight = this.ball.heightAt(x)) > 500) {
                    action = 7;
                    if (ballHeight > 800) {
                        action = 8;
                        if (ballHeight > 1400) {
                            action = 5;
                            if (ballHeight > 1700)
                                action = 9;
                        }
                    }
                }
            }
        }
        return action;
    }

    /**
     * Toggles the team's target between player and partner. If the result is the player who just
     * touched the ball once, it moves to the partner so no one is chosen for a second repeat
     * touch. The target gets mode 0 on team 0 or 1 on team 1, the other gets 2, and the target's
     * AI phase restarts.
     */
    private void switchTarget(byte player, byte partner) {
        byte team = (byte) (player >> 1);
        if (this.targets[team] == player) {
            this.targets[team] = partner;
        } else {
            this.targets[team] = player;
        }
        if (this.lastHitter == this.targets[team] && this.hitCounts[this.targets[team] & 0x1] == 1 && this.targets[team] == player)
            this.targets[team] = partner;
        this.modes[partner] = 2;
        this.modes[player] = 2;
        if (team == 0) {
            this.modes[this.targets[team]] = 0;
        } else {
            this.modes[this.targets[team]] = 1;
        }
        this.aiPhases[this.targets[team] & 0x1] = 0;
    }

    /**
     * x picks the team on whose half it lies (x = 0 counts as team 1). Setting the farther player
     * first lets switchTarget toggle to the closer one: if player 0 is nearer, targets becomes 1,
     * then toggles to 0.
     */
    public final void chooseTarget(int x) {
        int first;
        int second;
        if (x < 0 && this.sides[0] == -1 || x > 0 && this.sides[0] == 1) {
            first = 0;
            second = 1;
        } else {
            first = 2;
            second = 3;
        }
        int distFirst;
        if ((distFirst = x - this.positions[first][0]) < 0)
            distFirst = -distFirst;
        int distSecond;
        if ((distSecond = x - this.positions[second][0]) < 0)
            distSecond = -distSecond;
        if (distFirst < distSecond) {
            this.targets[first >> 1] = (byte) second;
        } else {
            this.targets[first >> 1] = (byte) first;
        }
        this.switchTarget((byte) first, (byte) second);
    }

    private void updateMarkerX() {
        try {
            for (byte p = 0; p < 4; p++) {
                // x 7500 gives 7500 / 91 - 5 = 77; results are clamped to ±130.
                this.markerX[p] = (short) (this.positions[p][0] / 91 - 5);
                if (this.markerX[p] < -130)
                    this.markerX[p] = -130;
                if (this.markerX[p] > 130)
                    this.markerX[p] = 130;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Animation advances once per paint, not per physics tick.
     */
    public final void paint(Graphics g) {
        try {
            this.updateMarkerX();
            this.advanceFrames();
            for (byte p = 0; p < 4; p++) {
                byte frameId = this.frame[p];
                short x = this.screenPos[p][0];
                short y = this.screenPos[p][1];
                if (this.airborne[p]) {
                    // The shadow is drawn as two clipped halves, each height >> 6 pixels wide on
                    // either side of the centre; anchor 17 is horizontal centre and top.
                    int width = this.positions[p][1] >> 6;
                    g.setClip(this.screenPos[p][0] - width, this.shadowY, width, 3);
                    g.drawImage(this.shadowImage, this.screenPos[p][0], this.shadowY, 17);
                    g.setClip(this.screenPos[p][0], this.shadowY, width, 3);
                    g.drawImage(this.shadowImage, this.screenPos[p][0], this.shadowY, 17);
                    // Restores a full-screen clip in the translated coordinates used here.
                    g.setClip(-App.fugaX, -MatchScreen.viewOffsetY, Engine.instance.getWidth(),
                            Engine.instance.getHeight());
                }
                // The last draw argument is 0 for the negative side and 1 for the positive side.
                if (this.sides[p >> 1] < 0) {
                    this.sprites[p >> 1].draw(g, frameId, x, y, 0);
                    continue;
                }
                this.sprites[p >> 1].draw(g, frameId, x, y, 1);
            }
        } catch (Exception ignored) {
        }
        try {
            for (byte p = 0; p < 4; p++) {
                // The marker image is read as 11×13 cells: team 1 shifts the image 11 pixels left to
                // show the next column, and team 0's target shifts it 13 up to show the next row;
                // anchor 20 is top left.
                g.setClip(this.markerX[p], this.hudY, App.wBolitaPlayer, App.hBolitaPlayer);
                int offset = 0;
                if (this.targets[0] == p)
                    offset = App.hBolitaPlayer;
                g.drawImage(this.markerImage, this.markerX[p] - App.wBolitaPlayer * (p >> 1), this.hudY - offset,
                        20);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds running totals of curveWeights, with 2 * matchIndex * n added to entry n so that
     * later matches favour later rows, then scales 15 clock bits onto the total. For match 0 the
     * total is 304; seed 16384 gives pick 152, the first total not below it is 170, and row 3 is
     * chosen.
     */
    public final void pickCurve() {
        this.curvePos = 0;
        short[] totals;
        int count = (totals = new short[this.curves.length]).length;
        totals[0] = this.curveWeights[0];
        for (int n = 1; n < count; n++)
            totals[n] = (short) (totals[n - 1] + this.curveWeights[n] + (App.game.matchIndex * n << 1));
        short seed = (short) (System.currentTimeMillis() & Short.MAX_VALUE);
        short pick = (short) (seed * totals[count - 1] / Short.MAX_VALUE);
        this.curveIndex = 0;
        try {
            while (pick > totals[this.curveIndex])
                this.curveIndex = (byte) (this.curveIndex + 1);
        } catch (Exception ignored) {
            this.curveIndex = (byte) (this.curveIndex - 1);
        }
    }

    public final void dropBall(byte player) {
        this.positions[player][1] = this.positions[player][1] + 800;
        // The angle grows with the distance from the centre: at 6000 it is -19 + 18 = -1.
        this.angles[player] = (byte) (-19 + this.distanceTo(player, 0) * 3 / 1000);
        this.speeds[player] = 130;
        if (this.sides[player >> 1] < 0) {
            this.spins[player] = 1;
        } else {
            this.spins[player] = -1;
        }
        this.setState(player, 12);
        this.hitFlags[player] = 0;
        this.shotKinds[player] = 4;
    }

    /**
     * The shift applies to the whole sum, so the aim is the pair's midpoint moved 3000 towards
     * positive or negative x; players at -7000 and -3000 give (6000 - 10000) >> 1 = -2000.
     */
    public final void fling(byte player, byte team) {
        short[] aim;
        if (this.sides[player >> 1] < 0) {
            aim = Goalkeeper.computeAim(player, 6000 +
                    this.positions[team][0] + this.positions[team + 1][0] >> 1, (byte) 20);
        } else {
            aim = Goalkeeper.computeAim(player, -6000 +
                    this.positions[team][0] + this.positions[team + 1][0] >> 1, (byte) 20);
        }

        this.angles[player] = (byte) aim[0];
        this.spins[player] = (byte) aim[1];
        this.speeds[player] = aim[2];
        this.setState(player, 15);
        this.shotKinds[player] = 4;
        this.hitFlags[player] = 0;
    }
}
