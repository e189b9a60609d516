/*
 * Runs one match between two sides of two players each as a byte state machine. setState performs
 * each state's entry actions, while onKeyPressed, onKeyReleased, update and paint all switch on
 * the same state and are synchronized on this screen, so input never interleaves with a frame. A
 * serve (state 1) leads to live play (state 3), the point states 5 to 8 and 18 award a point
 * through showMessage, and states 14, 9, 13 and 15 to 17 close sets and matches and step through
 * the opponent order in teamOrder. World points (x, y, z) are divided by their depth around the
 * camera x in cameraX[0], which updateCamera steers on each update, and paint draws the field from
 * these screen coordinates back to front. onShow must run before init, because init measures the
 * loaded images, and saveGame and loadGame keep match progress in one fixed-layout record.
 */
package unnamed;

import app.App;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchScreen extends GameScreen {

    /**
     * Becomes true when the match is left for the menu through state 10, and false again after
     * state 15, state 16 or a failed load.
     */
    public boolean hasSave;
    /**
     * Key code table taken from Engine. Entries 0 to 14 are compared against raw key codes in the
     * input handlers.
     */
    public short[] keyCodes;
    /**
     * Current match state. setState stores it only after the entry actions, so those actions still
     * see the state being left. States 10 and 12 are never stored here.
     */
    public byte state;
    /**
     * State that was current when state 10 left for the menu. State 12 puts it back.
     */
    public byte previousState;
    /**
     * Step within a state: the intro walk (0..4) in state 0, the serve phases (0..4) in state 1,
     * and after a point the referee frame 3..6 that showMessage sets.
     */
    public byte subState;
    /**
     * Position in teamOrder of the current opponent. State 2 sets it to -1, so the next state 13
     * raises it to 0 and reshuffles.
     */
    public byte matchIndex;
    /**
     * Derived by computeEnergy from difficulty, teamCount and matchIndex when a match starts.
     */
    public byte energy;
    public byte difficulty;
    /**
     * Opponent country indices in play order, teamCount - 1 of them, none equal to playerCountry.
     */
    public byte[] teamOrder;
    public byte teamCount;
    /**
     * Country index left out of the shuffled order.
     */
    public byte playerCountry;

    /**
     * Holds the four players in parallel arrays indexed 0..3. sides is indexed by player >> 1, so
     * players 0 and 1 share side 0 and players 2 and 3 share side 1.
     */
    public Player players;
    /**
     * The ball object. Its posX, dir and landing values drive the camera, the referee frame and
     * which side scores.
     */
    public Goalkeeper ball;

    /**
     * Points in the current set, index 0 for side 0 and index 1 for side 1. State 4 zeroes both.
     */
    public byte[] points = { 0, 0 };
    /**
     * Number of sets that ends a match. State 14 compares setsWon against it.
     */
    public byte matchLength;
    /**
     * Counts sets from 0. It also picks each set's announcement text, and an odd value means the
     * ends are swapped.
     */
    public byte setIndex;
    public byte[] setsWon;
    /**
     * Written by onBallLost. In states 5 and 6, a value of 1 gives the point to side 0 and 0 gives
     * it to side 1.
     */
    public byte sideFacing;
    public byte touches;
    /**
     * Serve arrangement flag. In state 1, a value of 0 sets up a serve by player 0 and flips the
     * flag to 1, and a value of 1 sets up a serve by player 3 and flips it back. State 4 sets it
     * from the set's parity.
     */
    public byte sidesSwapped;
    /**
     * Raised at each serve setup and cleared by onBallLost.
     */
    public boolean pendingReset;

    /**
     * Index 0 is the camera x that every projection subtracts, which updateCamera keeps within
     * ±9700. Index 1 is the eye height used for screen y.
     */
    public static int[] cameraX = { -1000, App.povY, App.z };
    /**
     * Vertical offset the field is translated by: screen height minus App.fugaY.
     */
    public static short viewOffsetY = App.fugaY;

    /**
     * Offset from the ball, or from a player in state 18, to the camera x. During play
     * updateCamera moves it 100 per update and caps it at ±2000.
     */
    public short cameraLead;
    /**
     * Frame counter for the ticker. drawCommentary resets it as soon as it reaches 1, so the
     * ticker advances on every paint.
     */
    public short frameTick;
    /**
     * Ticker text. When drawText reports that the first character has scrolled out, drawCommentary
     * moves that character to the end.
     */
    public String commentary;
    /**
     * Number of columns of the ticker's first character already scrolled off the left edge of the
     * box.
     */
    public byte scrollTick;
    /**
     * drawText sets this to 1 once the first character is fully scrolled out. drawCommentary acts
     * on it at the start of its next call and clears it.
     */
    public byte wrapCommentary;

    /**
     * Corners of the sand as world (x, y, z). Every projection divides by z, so the corners at z
     * 51000 land closer to the view centre than those at 35000.
     */
    public int[][] sandCoords = {
            {-15000, 0, 35000}, {-15000, 0, 51000}, {15000, 0, 51000}, {15000, 0, 35000}
    };
    /**
     * Screen (x, y) of each sand corner. init fills both values, and updateCamera only refreshes
     * x.
     */
    public int[][] sandScreenCoords;

    /**
     * Court outline corners drawn by drawPitchLines. Their x range of ±10000 is the same bound
     * state 7 uses to decide whether a ball is in.
     */
    public int[][] courtCoords = {
            {-10000, 0, 39000}, {-10000, 0, 47000}, {10000, 0, 47000}, {10000, 0, 39000}
    };
    public int[][] courtScreenCoords;

    /**
     * Points 0 and 1 are the two net ends at height 2200, where the net, the front post, the back
     * post and the referee are drawn. Point 2 anchors the stands tiling and point 3 the banner
     * tiling.
     */
    public int[][] sceneryCoords = {
            {0, 2200, 39000},
            {0, 2200, 47000},
            {-15000, 5000, 61000},
            {-15000, 6000, 65000}
    };
    public int[][] sceneryScreenCoords;

    /**
     * Short input window: 1 after a charge key, 2 or 4 for the two dribble directions, 0 when
     * idle. Update state 3 clears it once timer drops below 0.
     */
    public byte dribbleState;
    /**
     * Shot strength passed to players.launch, scaled from power to 0..200.
     */
    public short shotPower;
    /**
     * Shared countdown for the stands animation in states 0, 5..8 and 18, the dribble window in
     * state 3 and the delay before player 3 serves. In serve phases 2 and 4 it holds the serving
     * player's index instead, 0 or 3.
     */
    public byte timer;

    public Image imgBoard;
    public Image imgBoardEdge;
    /**
     * Vertical offset of the strip drawn inside the boards. drawBoards slides it between the
     * App.topeValla stops.
     */
    public byte boardOffset;
    /**
     * Direction of the last slide, so that after a hold the strip keeps moving the same way until
     * an end stop reverses it.
     */
    public byte lastBoardStep;
    /**
     * Frames left in the current hold.
     */
    public short boardTimer;
    /**
     * Pixels added to boardOffset on each frame: -1, 1, or 0 while holding.
     */
    public byte boardStep;

    public Image imgScoreboard;
    public Image imgFont;
    public Image imgFrontPost;
    public Image imgBackPost;
    public Image[] imgStands;
    /**
     * Which of the two stands images is drawn. It alternates every 8 updates while the crowd
     * animates, and every setState resets it to 0.
     */
    public byte standsFrame;
    public Image imgNet;
    public Image imgBanner;
    public Image imgSand;
    public Image imgBar;
    public Image imgReferee;
    public Image imgChick;
    public Image imgFlags;
    public Image[] imgMeter;

    /**
     * Starting x of each referee frame inside the strip image. Frame n spans from offset n to
     * offset n + 1.
     */
    public short[] refereeOffsets = { 0, 21, 42, 63, 82, 101, 131, 161 };
    /**
     * Per-frame distance from the back post to the left edge of the drawn referee.
     */
    public byte[] refereeWidths = { 10, 10, 10, 8, 8, 20, 10 };
    /**
     * Frame drawn by drawReferee: 0..2 from the ball's x during play, 3..6 after a point.
     */
    public byte refereeFrame;

    // 5x5 bitmap font: five bits per column, five columns per glyph
    public int[] glyphBits = { 992574, 349887, 575022, 476735, 18111, 1215, 972334, 31903, 31, 15880, 27807, 16927,
            32575583, 1019999, 476718, 70847, 747054, 857279, 9906, 2017, 1032735, 508431, 16265743, 27803, 7943,
            644913, 14894, 31744, 24253, 32437, 31879, 30391, 29343, 31777, 32447, 31911 };

    /**
     * Top of the scoreboard, 54 px above the screen bottom. barY sits 16 px higher.
     */
    public short hudY;
    public short barY;
    public short sandY;
    public short boardY;
    public short standsY;
    public byte bannerY;
    public short scoreboardX;
    /**
     * Meter value shared by the serve and the shot. During a serve it grows to 120. In play a key
     * press sets it to 1, update then adds 5 per update up to App.wBarraFuerza, and the key
     * release uses it and clears it.
     */
    public short power = 50;
    /**
     * Angle in degrees. The serve sweep cycles through 6, 12, ..., 84, and in play keys 8 and 9
     * move it through 0..90 with wrap-around.
     */
    public byte aimAngle;

    /**
     * Country names by index, read from /pais.txt. teamOrder entries index into it.
     */
    public String[] countryNames;
    /**
     * Message lines from /textos.txt, which setState indexes with fixed numbers.
     */
    public String[] texts;

    /**
     * Key codes that act only while the player is airborne: left finishes the move and right
     * advances a charged one. State 1 assigns them from keyCodes[2] and keyCodes[3], according to
     * which end side 0 plays.
     */
    public short leftKeyCode;
    public short rightKeyCode;

    /**
     * Frame order for the waving flags. flagIndex selects the leftmost flag's frame.
     */
    public byte[] flagFrames = { 0, 1, 2 };
    public byte flagIndex;
    public byte flagTimer;

    /**
     * Whistle clip from Engine.loadMusic, played at each serve and each point when music is on.
     */
    public Object whistleSound;
    public int screenWidth;

    public MatchScreen() {
        // loadGame's setState(1) reads the key codes before init runs.
        keyCodes = Engine.instance.keyCodes;
        players = new Player();
        ball = new Goalkeeper();

        countryNames = App.loadLines("/pais.txt", null, 0, null);

        // Yields 15 opponents. playerCountry is still 0 at this point, so country 0 is the one
        // left out.
        shuffleOrder(16);

        texts = App.loadLines("/textos.txt", null, 0, null);
    }

    /**
     * Clears the engine's screen delay and sets its run flag to the opposite of pause.
     */
    public final void setPaused(boolean pause) {
        Engine.instance.screenDelay = 0;
        Engine.instance.running = !pause;
    }

    public final boolean init() {
        Engine.instance.screenDelay = 0;
        keyCodes = Engine.instance.keyCodes;
        viewOffsetY = (short) (Engine.instance.getHeight() - App.fugaY);

        // The projections must run before updateLayout and the layout below, which derive board,
        // stands and banner rows from the projected sand row.
        sandScreenCoords = new int[4][2];
        courtScreenCoords = new int[4][2];
        sceneryScreenCoords = new int[4][2];
        sandScreenCoords = projectXY(sandScreenCoords, sandCoords);
        courtScreenCoords = projectXY(courtScreenCoords, courtCoords);
        sceneryScreenCoords = projectXY(sceneryScreenCoords, sceneryCoords);
        // Lifts the projected front net point by 6 px, which moves the net image and front post
        // drawn from it.
        sceneryScreenCoords[0][1] -= 6;

        updateLayout();

        // The row of the far-left sand corner anchors the backdrop: the boards sit App.hValla
        // above it, the stands above the boards and the banner above the stands.
        sandY = (short) App.game.sandScreenCoords[1][1];
        boardY = (short) (sandY - App.hValla);
        // imgStands and imgBanner come from onShow, so onShow has to run before init or these calls
        // throw.
        standsY = (short) (boardY - imgStands[0].getHeight());
        bannerY = (byte) (standsY - imgBanner.getHeight());

        // The board strip starts still at stop 0 and holds for 150 frames before its first slide.
        boardOffset = App.topeValla0;
        boardStep = 0;
        boardTimer = 150;
        // Centers the scoreboard image horizontally.
        scoreboardX = (short) ((Engine.instance.getWidth() - imgScoreboard.getWidth()) >> 1);

        return true;
    }

    /**
     * Rows that depend only on screen height. setState(0) calls this again for each new match.
     */
    private void updateLayout() {
        viewOffsetY = (short) (Engine.instance.getHeight() - App.fugaY);
        hudY = (short) (Engine.instance.getHeight() - 54);
        barY = (short) (hudY - 16);
    }

    /**
     * All loads share one try, so the first failure skips every later load and leaves those fields
     * null.
     */
    public final void onShow() {
        super.onShow();
        try {
            imgScoreboard = Engine.loadImage("/ma");
            imgFont = Engine.loadImage("/pu");
            imgBoard = Engine.loadImage("/v0");
            imgBoardEdge = Engine.loadImage("/arri_pub");
            imgFrontPost = Engine.loadImage("/p0");
            imgBackPost = Engine.loadImage("/p1");
            imgStands = new Image[2];
            imgStands[0] = Engine.loadImage("/grada0");
            imgStands[1] = Engine.loadImage("/grada1");
            imgNet = Engine.loadImage("/red");
            imgSand = Engine.loadImage("/a");
            imgBanner = Engine.loadImage("/c");
            imgBar = Engine.loadImage("/barra");
            imgReferee = Engine.loadImage("/arbitro");
            imgFlags = Engine.loadImage("/bananim_t");
            imgMeter = new Image[4];
            imgMeter[0] = Engine.loadImage("/marc_ang0");
            imgMeter[1] = Engine.loadImage("/mark_pow");
            imgMeter[2] = Engine.loadImage("/bar_pow");
            imgMeter[3] = Engine.loadImage("/marc_ang1");
            players.loadAssets();
            ball.loadImages();

            whistleSound = Engine.instance.loadMusic("/silbato.mid", "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every image reference, including the array slots, unloads the player and ball assets
     * and stops the whistle. An exception partway through skips the remaining steps but not the
     * garbage collection.
     */
    public final void onHide() {
        super.onHide();
        try {
            imgBoard = null;
            imgBoardEdge = null;
            imgScoreboard = null;
            imgFont = null;
            imgFrontPost = null;
            imgBackPost = null;
            imgStands[0] = null;
            imgStands[1] = null;
            imgNet = null;
            imgSand = null;
            imgBanner = null;
            imgBar = null;
            imgReferee = null;
            imgFlags = null;
            imgMeter[0] = null;
            imgMeter[1] = null;
            imgMeter[2] = null;
            imgMeter[3] = null;
            players.unloadAssets();
            ball.unloadImages();

            Engine.instance.stopMusic(whistleSound);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    public final void onPause() {
    }

    /**
     * In state 11 any key goes straight to state 12. In other states the key's effect depends on
     * the state, and any exception is swallowed.
     */
    public final synchronized void onKeyPressed(int keyCode) {
        try {
            if (state == 11) {
                setState(12);
                return;
            }
            switch (state) {

                case 1:
                    // keyCodes[13] leaves for the menu, both from the serve and from play.
                    if (keyCode == keyCodes[13])
                        setState(10);
                    break;

                case 3:
                    // In the demo this key forces a result of 25 points to the home side and skips
                    // to the end of the set.
                    if (keyCode == keyCodes[14] && App.demo) {
                        points[0] = 25;
                        setState(14);
                    }
                    if (keyCode == keyCodes[13]) {
                        setState(10);
                        break;
                    }

                    // The user controls player 0 or 1, chosen by the low bit of
                    // players.targets[0].
                    byte player = (byte) (players.targets[0] & 1);

                    // Keys 0, 12 and 8 start charging a shot while the player stands or walks.
                    // Setting power to 1 makes update grow the meter, and timer opens a 40-update
                    // window for dribbleState 1.
                    if ((keyCode == keyCodes[0] || keyCode == keyCodes[12] || keyCode == keyCodes[8])
                            && (players.state[player] == 0
                            || players.state[player] == 2
                            || players.state[player] == 3)) {
                        dribbleState = 1;
                        timer = 40;
                        power = 1;
                    }
                    // Keys 1 and 9 toggle a dribble. From idle they pick direction 2 or 4 and open
                    // the 40-update window, and otherwise they cancel it.
                    if (keyCode == keyCodes[1] || keyCode == keyCodes[9]) {
                        if (dribbleState == 0) {
                            timer = 40;
                            // The dribble direction depends on which side of the ball's
                            // landing point the player stands.
                            if (ball.landingX > players.positions[player][0])
                                dribbleState = 2;
                            else
                                dribbleState = 4;
                        } else
                            dribbleState = 0;
                    }

                    // Keys 4 and 6 start charging the shots that their release fires in
                    // onKeyReleased. Player state 11 is also accepted here.
                    if ((keyCode == keyCodes[4] || keyCode == keyCodes[6])
                            && (players.state[player] == 0
                            || players.state[player] == 2
                            || players.state[player] == 3
                            || players.state[player] == 11)) {
                        power = 1;
                    }

                    // Key 5 acts at once. A pending dribble becomes action 13 or 14 and is
                    // consumed, otherwise chooseAction picks an action from the player's position,
                    // and a result of -1 drops the key.
                    if (keyCode == keyCodes[5]
                            && (players.state[player] == 0
                            || players.state[player] == 2
                            || players.state[player] == 3
                            || players.state[player] == 11)) {

                        byte action;

                        if (dribbleState == 2) {
                            dribbleState = 0;
                            action = 13;
                        } else if (dribbleState == 4) {
                            dribbleState = 0;
                            action = 14;
                        } else
                            action = players.chooseAction(
                                    players.positions[player][0],
                                    players.positions[player][1]);
                        if (action == -1) break;

                        players.setState(player, action);
                        players.shotKinds[player] = 2;

                        // computeAim returns the angle, spin and speed in slots 0, 1 and 2.
                        short[] shot = Goalkeeper.computeAim(player, 0, (byte) 70);
                        players.angles[player] = (byte) shot[0];
                        players.spins[player] = (byte) shot[1];
                        players.speeds[player] = shot[2];
                    }

                    // While airborne, only the two move keys count, and the break stops the
                    // walking keys below from changing the player's state mid-air.
                    if (players.airborne[player]) {
                        if (keyCode == leftKeyCode) {
                            if (dribbleState == 1)
                                players.fling(player, (byte) 2);
                            if (dribbleState == 2)
                                players.aimAt(player);
                            dribbleState = 0;
                        }
                        if (keyCode == rightKeyCode && dribbleState == 1) {
                            dribbleState = 2;
                        }
                        break;
                    }
                    // Keys 3/11 and 2/10 start walking (player states 2 and 3) from standing or
                    // from the other walk. Releasing them in onKeyReleased returns the player to
                    // 0.
                    if ((keyCode == keyCodes[3] || keyCode == keyCodes[11])
                            && (players.state[player] == 0
                            || players.state[player] == 3))
                        players.setState(player, 2);
                    if ((keyCode == keyCodes[2] || keyCode == keyCodes[10])
                            && (players.state[player] == 0
                            || players.state[player] == 2))
                        players.setState(player, 3);
                    break;

                // After a point, a key press either finishes the set or starts the next serve.
                case 5:
                case 6:
                case 7:
                case 8:
                case 18:
                    if (App.demo) {
                        // The demo set ends at 4 points and a full set at 25. Either way the
                        // key press is consumed before a new kick can start.
                        if (points[0] == 4 || points[1] == 4) {
                            // Side 0 is marked one set ahead whichever side reached 4, so state 9
                            // reports a win. The method then returns with state 9 current and
                            // matchIndex at 20.
                            setsWon[0] = (byte) (setsWon[1] + 1);
                            setState(9);

                            commentary = "    " + texts[24];
                            matchIndex = 20;
                            return;
                        }
                    } else if (points[0] == 25 || points[1] == 25) {
                        setState(14);
                        break;
                    }
                    // Only keyCodes[0], or engine key 12 held down, starts the next serve. Other
                    // keys are ignored.
                    if (keyCode != keyCodes[0] && !Engine.instance.isKeyDown(12)) break;

                    setState(1);
                    break;
                case 9:
                    // imgChick is loaded only for a won match in state 9, and it is released as
                    // soon as state 9 is left.
                    imgChick = null;
                    // A round win continues to the next match unless the order is exhausted.
                    // matchIndex reaching teamCount - 2 leads to state 16.
                    if (setsWon[0] > setsWon[1] && !App.demo) {
                        if (matchIndex >= teamCount - 2)
                            setState(16);
                        else
                            setState(13);
                    } else if (App.demo)
                        setState(16);
                    else
                        setState(15);
                    break;
                case 14:
                    // When neither side has won matchLength sets, a further set is played
                    // through state 17.
                    if (setsWon[0] != matchLength && setsWon[1] != matchLength)
                        setState(17);
                    else
                        setState(9);
                    break;
                // State 16 always continues to state 15, which saves and returns to the menu.
                case 16:
                    setState(15);
                    break;
                // After the end-change walk the ball goes back to x -10100 and state 4 starts the
                // next set.
                case 17:
                    ball.reset(-10100);
                    setState(4);
                    break;
                default:
                    break;
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Completes what onKeyPressed began in play. A charged shot fires when its key is released,
     * and a walk stops when its own key is released.
     */
    public final synchronized void onKeyReleased(int keyCode) {
        try {
            switch (state) {
                case 3:
                    byte player = (byte) (players.targets[0] & 1);

                    if (keyCode == keyCodes[0]
                            || keyCode == keyCodes[12]
                            || keyCode == keyCodes[8]) {
                        dribbleState = 1;
                        if (players.state[player] == 0
                                || players.state[player] == 2
                                || players.state[player] == 3) {
                            // The angle rule below depends on the distance to the ball's x.
                            int distance = players.distanceTo(player, ball.posX);

                            // The shot angle is 90 (straight) within 2000 of the ball. Beyond
                            // that it tilts 1 degree per 200 units toward the ball. For example,
                            // a distance of 6000 gives 60 or 120.
                            byte angle = 90;

                            if (distance > 2000) {
                                if (players.positions[player][0] < ball.posX)
                                    angle = (byte) (90 - distance / 200);
                                else
                                    angle = (byte) (90 + distance / 200);
                            }
                            // power is scaled to 0..200 against the bar width, so a meter at half
                            // of App.wBarraFuerza gives 100.
                            shotPower = (short) (200 * power / App.wBarraFuerza);
                            players.launch(player, angle, shotPower);
                            players.shotKinds[player] = 0;
                            players.setState(player, 11);
                            // shotPower goes back to 100 after each launch.
                            shotPower = 100;
                        }
                        // The meter clears on every release of a charge key, even when no shot was
                        // launched.
                        power = 0;
                    }

                    // A walk ends only when a key that starts that same walk is released, so
                    // releasing the other direction's key leaves it running.
                    if (keyCode == keyCodes[2] && players.state[player] == 3)
                        players.setState(player, 0);
                    if (keyCode == keyCodes[3] && players.state[player] == 2)
                        players.setState(player, 0);
                    if (keyCode == keyCodes[11] && players.state[player] == 2)
                        players.setState(player, 0);
                    if (keyCode == keyCodes[10] && players.state[player] == 3)
                        players.setState(player, 0);

                    // Key 4's shot has speed 40 plus up to 70 from the meter, so a full bar gives
                    // 110 and an empty one 40. The angle is the one the ball has at the player's
                    // x.
                    if (keyCode == keyCodes[4]) {
                        byte action;

                        if ((action = players.chooseAction(players.positions[player][0],
                                players.positions[player][1])) == -1) return;
                        players.setState(player, action);
                        players.shotKinds[player] = 3;
                        players.speeds[player] = (short) (40 + power * 70 / App.wBarraFuerza);
                        players.angles[player] = ball.angleAt(players.positions[player][0]);
                        // Spin is 1 when the player's side has a negative sides value, and -1
                        // otherwise.
                        if (players.sides[player >> 1] < 0) {
                            players.spins[player] = 1;
                        } else {
                            players.spins[player] = -1;
                        }
                        power = 0;
                    }
                    // Key 6's shot has speed 30 plus up to 30 from the meter. Its angle is read
                    // from the velocity table row for the state just set.
                    if (keyCode == keyCodes[6]) {
                        byte action;
                        if ((action = players.chooseAction(players.positions[player][0],
                                players.positions[player][1])) == -1) break;
                        players.setState(player, action);
                        players.shotKinds[player] = 1;
                        players.speeds[player] = (short) (30 + 30 * power / App.wBarraFuerza);
                        players.angles[player] = (byte) players.velocities[players.state[player]][0];
                        if (players.sides[player >> 1] < 0)
                            players.spins[player] = 1;
                        else
                            players.spins[player] = -1;
                        // Angles above 90 are mirrored and the spin flipped, so 120 becomes 60
                        // with the opposite spin.
                        if (players.angles[player] > 90) {
                            players.angles[player] = (byte) (180 - players.angles[player]);
                            players.spins[player] = (byte) (-players.spins[player]);
                        }

                        power = 0;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Advances the current state by one frame and then steers the camera. An exception skips the
     * rest of the frame, including the camera step, and is swallowed.
     */
    public final synchronized void update() {
        try {
            switch (state) {

                case 0:
                    // A positive screenDelay cuts the intro short and goes to the first set.
                    if (Engine.instance.screenDelay > 0) {
                        setState(4);
                        return;
                    }
                    // The stands image alternates every 8 updates.
                    if (--timer <= 0) {
                        if (standsFrame == 1)
                            standsFrame = 0;
                        else standsFrame = 1;
                        timer = 8;
                    }
                    // The intro walks the players in. Each step waits for a position or a player
                    // state and then sets new states. Step 4 stops each player at its serve mark
                    // (-12300, -2500, 2500, 7500), the same marks players.init uses for a set, and
                    // player 0 reaching its mark starts state 4.
                    switch (subState) {
                        case 0:
                            if (players.positions[0][0] >= -600) {
                                players.setState(0, 4);
                                players.setState(2, 4);
                                subState = 1;
                            }
                            // Player 1 moves 25 units toward negative x on each update of step 0.
                            players.positions[1][0] -= 25;
                            break;
                        case 1:
                            if (players.positions[1][0] >= -2200)
                                players.setState(1, 0);

                            if (players.state[0] == 0) {
                                players.setState(0, 3);
                                players.setState(1, 2);
                                subState = 2;
                            }
                            break;
                        case 2:
                            if (players.positions[1][0] >= -600) {
                                players.setState(1, 4);
                                players.setState(2, 4);
                                subState = 3;
                            }
                            break;
                        case 3:
                            if (players.state[1] == 0) {
                                players.setState(1, 3);
                                players.setState(2, 2);
                                // The camera's current offset from the ball is kept, so step 4 can
                                // ease it from there.
                                cameraLead = (short) (cameraX[0] - ball.posX);
                                subState = 4;
                            }
                            break;
                        case 4:
                            if (players.positions[0][0] <= -12300) {
                                players.positions[0][0] = -12300;
                                players.setState(0, 0);
                                setState(4);
                            }
                            if (players.positions[1][0] <= -2500) {
                                players.setState(1, 0);
                                players.positions[1][0] = -2500;
                            }
                            if (players.positions[2][0] >= 2500) {
                                players.setState(2, 0);
                                players.positions[2][0] = 2500;
                            }
                            if (players.positions[3][0] >= 7500) {
                                players.setState(3, 0);
                                players.positions[3][0] = 7500;
                            }
                            break;
                        default:
                            break;
                    }
                    players.updatePhysics();
                    players.screenPos =
                            toScreenShorts(players.screenPos, players.positions);
                    break;

                case 1:
                    switch (subState) {
                        case 0:
                            // Serve phase 0 fills the meter by 10 per update, up to 120, while any
                            // of engine keys 12, 0, 4, 5 or 6 is held. Releasing after some
                            // filling moves on to aiming.
                            if (Engine.instance.isKeyDown(12)
                                    || Engine.instance.isKeyDown(0)
                                    || Engine.instance.isKeyDown(4)
                                    || Engine.instance.isKeyDown(5)
                                    || Engine.instance.isKeyDown(6)) {
                                power += 10;
                                if (power >= 120) power = 120;
                            } else if (power > 0)
                                subState = 1;
                            break;
                        // Phase 1 sweeps the angle while those keys are held. Releasing once the
                        // angle is past 6 starts the serve animation, with player state 1 or 16
                        // according to side 0's end, and timer 0 names player 0 for phase 2.
                        case 1:
                            if (Engine.instance.isKeyDown(12)
                                    || Engine.instance.isKeyDown(0)
                                    || Engine.instance.isKeyDown(4)
                                    || Engine.instance.isKeyDown(5)
                                    || Engine.instance.isKeyDown(6)) {
                                aimAngle += 6;
                                if (aimAngle >= 90) aimAngle = 6;
                            } else if (aimAngle > 6) {
                                if (players.sides[0] < 0)
                                    players.setState(0, 1);
                                else
                                    players.setState(0, 16);
                                subState = 2;
                                timer = 0;
                            }
                            break;
                        // Phases 2 and 4 wait for the serving player, at index timer, to reach
                        // state 17. The ball is then kicked in state 3.
                        case 2:
                        case 4:
                            if (players.state[timer] == 17)
                                setState(3);
                            break;
                        // Phase 3 is a serve by player 3. After the countdown set by setState(1),
                        // it starts player 3's serve animation and passes index 3 to phase 4.
                        case 3:
                            if (--timer <= 0) {
                                if (players.sides[1] > 0)
                                    players.setState(3, 16);
                                else
                                    players.setState(3, 1);
                                timer = 3;
                                subState = 4;
                            }
                            break;
                        default:
                            break;
                    }

                    players.updatePhysics();
                    players.screenPos =
                            toScreenShorts(players.screenPos, players.positions);
                    break;

                case 3:
                    // The dribble window closes when timer drops below 0.
                    if (--timer < 0)
                        dribbleState = 0;

                    // Engine keys 8 and 9 turn the angle up and down, wrapping between 0 and 90.
                    if (Engine.instance.isKeyDown(8)) {
                        aimAngle++;
                        if (aimAngle > 90)
                            aimAngle = 0;
                    }

                    if (power > 0) {
                        power += 5;
                        if (power >= App.wBarraFuerza) power = App.wBarraFuerza;
                    }

                    if (Engine.instance.isKeyDown(9)) {
                        aimAngle--;
                        if (aimAngle < 0)
                            aimAngle = 90;
                    }
                    // Physics failures are swallowed here so that targets, the ball and the
                    // referee still update.
                    try {
                        players.updatePhysics();
                    } catch (Exception e) {
                    }

                    players.updateTargets();
                    players.screenPos =
                            toScreenShorts(players.screenPos, players.positions);
                    ball.update();

                    // The ball's position picks the referee's frame: left of -1000 is 0, right
                    // of 1000 is 2, otherwise 1.
                    if (ball.posX < -1000)
                        refereeFrame = 0;
                    else if (ball.posX > 1000)
                        refereeFrame = 2;
                    else
                        refereeFrame = 1;
                    break;
                // A positive screenDelay moves from the start of the set to its first serve.
                case 4:
                    if (Engine.instance.screenDelay > 0)
                        setState(1);

                    players.screenPos =
                            toScreenShorts(players.screenPos, players.positions);
                    ball.update();
                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                case 18:
                    if (--timer <= 0) {
                        if (standsFrame == 1)
                            standsFrame = 0;
                        else standsFrame = 1;
                        timer = 8;
                    }
                    ball.update();

                    // Walking states 2 and 3 drop to standing, so nobody keeps walking while the
                    // point is shown.
                    for (int i = 0; i < 4; i++) {
                        if (players.state[i] == 2 || players.state[i] == 3)
                            players.state[i] = 0;
                    }
                    players.updatePhysics();
                    players.screenPos =
                            toScreenShorts(players.screenPos, players.positions);

                    // subState comes from showMessage, in the range 3..6, and selects the referee's
                    // frame.
                    refereeFrame = subState;
                    break;

                case 17:
                    players.updatePhysics();
                    players.screenPos =
                            toScreenShorts(players.screenPos, players.positions);

                    // The end-change walk ends once player 0 has passed x 8000 in its walking
                    // direction.
                    if ((players.positions[0][0] < -8000 && players.state[0] == 3)
                            || (players.positions[0][0] > 8000 && players.state[0] == 2))
                        setState(4);
                    break;
                default:
                    break;
            }
            // The camera step runs in every state, including states with no case above.
            updateCamera();

        } catch (Exception ignored) {
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT. After drawField the Graphics
     * stays translated, so full-screen clips start at (-App.fugaX, -viewOffsetY). Exceptions are
     * swallowed.
     */
    public synchronized final void paint(Graphics g) {
        try {
            screenWidth = Engine.instance.getWidth();
            switch (state) {

                case 0:
                    g.drawImage(imgScoreboard, scoreboardX, hudY, 20);
                    g.drawImage(imgBar, screenWidth >> 1, barY, 17);
                    drawCommentary(g);
                    drawField(g);
                    return;
                case 1:
                    g.drawImage(imgScoreboard, scoreboardX, hudY, 20);
                    g.drawImage(imgBar, screenWidth >> 1, barY, 17);
                    drawScoreboard(g);
                    drawField(g);

                    // The serve meter appears only for the user's serve, because phases 3 and 4
                    // belong to player 3.
                    if (subState >= 3) return;
                    short meterY, meterX;
                    int anchor, dir;
                    // The meter sits beside the ball: to its right with a left anchor when side
                    // 0's sides value is negative, and mirrored otherwise.
                    meterY = (short) (ball.screenY - imgMeter[1].getHeight() + 10);
                    if (players.sides[0] < 0) {
                        meterX = (short) (ball.screenX + 15);
                        anchor = 20;
                        dir = 1;
                    } else {
                        meterX = (short) (ball.screenX - 15);
                        anchor = 24;
                        dir = -1;
                    }

                    g.drawImage(imgMeter[1], meterX, meterY, anchor);

                    // The fill clip is App.wBarrita * power / 120 wide, so power 60 shows half the
                    // bar.
                    if (players.sides[0] < 0) {
                        g.setClip(meterX + dir * App.inicioBarra, meterY + App.inicioBarraY,
                                App.wBarrita * power / 120, 20);
                        g.drawImage(imgMeter[2], meterX + App.inicioBarra, meterY + App.inicioBarraY, 20);
                        g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(),
                                Engine.instance.getHeight());
                        meterY -= imgMeter[0].getHeight();
                        g.drawImage(imgMeter[0], meterX, meterY, anchor);
                    } else {
                        byte fill = (byte) (App.wBarrita * power / 120);
                        g.setClip(meterX - imgMeter[1].getWidth() + App.inicioBarra, meterY + App.inicioBarraY,
                                fill, 20);
                        g.drawImage(imgMeter[2],
                                meterX - imgMeter[1].getWidth() + App.inicioBarra,
                                meterY + App.inicioBarraY, 20);
                        g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(),
                                Engine.instance.getHeight());
                        meterY -= imgMeter[0].getHeight();
                        g.drawImage(imgMeter[3], meterX, meterY, anchor);
                    }
                    // The red wedge shows the aim once phase 1 begins. It sweeps counter-clockwise
                    // from 0 by aimAngle, or on the mirrored side ends at 180, so aimAngle 30
                    // covers 150..180.
                    if (subState > 0) {
                        g.setColor(0xff0000);
                        if (players.sides[0] < 0)
                            g.fillArc(meterX - App.origenAnguloX, meterY + App.origenAnguloY, App.radio, App.radio,
                                    0, aimAngle);
                        else
                            g.fillArc(meterX - App.origenAnguloX2, meterY + App.origenAnguloY, App.radio, App.radio,
                                    180 - aimAngle, aimAngle);
                    }
                    return;
                // State 3 is drawn by the shared code after the switch.
                case 3:
                    break;

                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 17:
                case 18:
                    g.drawImage(imgScoreboard, scoreboardX, hudY, 20);
                    g.drawImage(imgBar, screenWidth >> 1, barY, 17);
                    drawCommentary(g);
                    drawScoreboard(g);
                    drawField(g);
                    return;

                case 9:
                case 14:
                case 16:
                    try {
                        // The image is placed at the right screen edge with its bottom on the bar
                        // row.
                        if (imgChick != null)
                            g.drawImage(imgChick, Engine.instance.getWidth(),
                                    barY - imgChick.getHeight(), 24);
                        g.drawImage(imgScoreboard, scoreboardX, hudY, 20);
                        drawCommentary(g);
                        return;
                    } catch (Exception e) {
                        return;
                    }

                case 11:
                    g.drawImage(imgBar, screenWidth >> 1, barY, 17);
                    g.drawImage(imgScoreboard, scoreboardX, hudY, 20);
                    drawScoreboard(g);
                    g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(), Engine.instance.getHeight());
                    // Painting ends the resume screen: state 12 restores the state saved before
                    // the menu, and the field is then drawn below.
                    setState(12);
                    break;

                default:
                    return;
            }

            // kick play: field plus the selected player's power bar
            g.drawImage(imgBar, screenWidth >> 1, barY, 17);
            drawField(g);
            // The power bar appears only while a shot is charging.
            if (power <= 0) return;
            g.setColor(255);
            // The bar sits App.sepBarraX left of and App.sepBarraY above the controlled player's
            // screen position. Its fill is clipped to power pixels and offset one pixel inside the
            // background.
            int x = players.screenPos[players.targets[0]][0] - App.sepBarraX;
            int y = players.screenPos[players.targets[0]][1] - App.sepBarraY;

            g.fillRect(x, y, App.wFondoBarraFuerza, App.hFondoBarraFuerza);
            g.setClip(x++, y++, power, 5);
            g.drawImage(imgMeter[2], x, y, 20);
        } catch (Exception ignored) {
        }
    }

    /**
     * Points are zero-padded to two digits, so 7 shows as 07 and 12 as 12. Each set won is one
     * imgFont image, placed 4 px after the previous one.
     */
    private void drawScoreboard(Graphics g) {
        String homeScore = "";
        String awayScore = "";
        if (points[0] < 10) {
            homeScore = "0";
        }
        if (points[1] < 10) {
            awayScore = "0";
        }
        homeScore = homeScore + points[0];
        awayScore = awayScore + points[1];

        drawText(g, homeScore, false, scoreboardX + App.xPoints1, App.yPoints + hudY, App.wPoints,
                App.hPoints);

        drawText(g, awayScore, false, scoreboardX + App.xPoints2, App.yPoints + hudY, App.wPoints,
                App.hPoints);

        g.setClip(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
        for (int i = 0; i < setsWon[0]; i++)
            g.drawImage(imgFont, scoreboardX + App.xSetPlayer + (4 * i), App.ySetPlayer + hudY, 20);
        for (int i = 0; i < setsWon[1]; i++)
            g.drawImage(imgFont, scoreboardX + App.xSetCPU + (4 * i), App.ySetPlayer + hudY, 20);
    }

    /**
     * The back post is drawn at net point 1 with a top-centre anchor. The referee's 18-row frame
     * goes above it, clipped to the frame width and shifted so that the frame's slice of the strip
     * lands inside the clip.
     */
    private void drawReferee(Graphics g) {
        // The frame width comes from consecutive refereeOffsets. For example, frame 0 gives 21 - 0
        // = 21. refereeFrame must stay at or below 6, because refereeOffsets has eight entries.
        byte width = (byte) (refereeOffsets[refereeFrame + 1] - refereeOffsets[refereeFrame]);
        int x, y;
        x = sceneryScreenCoords[1][0];
        y = sceneryScreenCoords[1][1];
        g.drawImage(imgBackPost, x, y, 17);
        x -= refereeWidths[refereeFrame];
        y -= 18;
        g.setClip(x, y, width, 18);
        g.drawImage(imgReferee, x - refereeOffsets[refereeFrame], y, 20);
    }

    /**
     * Every call advances scrollTick. A pending wrap moves the first character to the end and
     * restarts the column count, so the text loops without a jump.
     */
    private void drawCommentary(Graphics g) {
        frameTick++;
        if (frameTick >= 1) {
            frameTick = 0;
            scrollTick++;
            if (wrapCommentary == 1) {
                commentary =
                        commentary.substring(1)
                                + commentary.substring(0, 1);
                scrollTick = 0;
                wrapCommentary = 0;
            }
        }
        drawText(g, commentary, true, scoreboardX + App.xTicker, App.yTicker + hudY, App.wTicker,
                App.hTicker);
    }

    /**
     * Paints back to front: sky down to the banner row, then banners and flags, stands, sand,
     * court lines, boards, referee, marker, players, ball and net, each layer over the earlier
     * ones. The sky fill runs before the translate, so its height includes viewOffsetY.
     */
    private void drawField(Graphics g) {
        g.setClip(0, 0, Engine.instance.getWidth(), hudY);
        g.setColor(0x0f79fc);
        g.fillRect(0, 0, Engine.instance.getWidth(), bannerY + viewOffsetY);
        g.setColor(0xffffff);
        g.translate(App.fugaX, viewOffsetY);

        drawFlags(g);

        drawTiledImage(g, imgStands[standsFrame], App.game.sceneryScreenCoords[2][0], standsY, App.wGrada);

        drawTiledImage(g, imgSand, App.game.sandScreenCoords[1][0], sandY, (short) 65);

        drawPitchLines(g);
        drawBoards(g);

        g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(), Engine.instance.getHeight());
        drawReferee(g);

        g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(), Engine.instance.getHeight());
        // While ball.state is 1, a green marker is drawn at ball.landingMarkerX.
        if (ball.state == 1) {
            g.setColor(0x00ff00);
            g.fillRect(ball.landingMarkerX, players.hudY + App.despYBarra, App.wIndicadorBote,
                    App.hIndicadorBote);
        }
        players.paint(g);
        // Players are drawn with the full-screen clip, while the ball and net are clipped at the
        // bar row.
        g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(), barY);
        ball.draw(g);

        g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(), barY);
        g.setColor(0);
        drawNet(g);
    }

    // switches the match state and runs its entry actions
    public final void setState(int s) {
        int who;
        // Every transition restarts the stands animation on its first image.
        standsFrame = 0;

        switch (s) {
            // Starts a new match: energy is computed, sets are cleared, the camera goes to the
            // left limit and the layout is refreshed. The intro walk begins from off-court
            // positions, and the ticker names the opponent.
            case 0:
                try {
                    computeEnergy();
                    setsWon = new byte[2];
                    setsWon[0] = setsWon[1] = 0;

                    // setIndex starts at -1, so the first state 4 uses texts[0].
                    setIndex = -1;
                    Engine.instance.screenDelay = 0;
                    cameraX[0] = -9700;
                    scrollTick = 0;
                    updateLayout();
                    Engine.instance.setScreen(App.game);

                    // Intro start positions. Update state 0 walks the players from these to their
                    // serve marks.
                    players.init(-14000, -14100, 500, 3000);
                    ball.reset(-10100);
                    players.setState(0, 2);
                    players.setState(1, 2);
                    subState = 0;
                    sideFacing = 0;
                    boardOffset = App.topeValla0;
                    boardStep = 0;
                    boardTimer = 150;

                    commentary = "     " + texts[21]
                            + " " + texts[22] + " " +
                            countryNames[teamOrder[matchIndex]];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                System.gc();
                if (App.mainMenu.musicOn && whistleSound != null)
                    Engine.instance.playMusic(whistleSound, 1, 0);
                pendingReset = true;
                Engine.instance.screenDelay = 0;
                commentary = "        ";
                scrollTick = 0;
                cameraLead = 0;
                power = 0;
                aimAngle = 6;
                // A serve by player 0 alternates with a serve by player 3, flipping sidesSwapped
                // each time. Each end's start positions mirror the other end's.
                if (sidesSwapped == 0) {
                    if (players.sides[0] < 0) {
                        players.init(-12300, -2500, 2500, 7500);
                        ball.reset(-10100);
                        rightKeyCode = keyCodes[2];
                        leftKeyCode = keyCodes[3];
                    } else {
                        players.init(11800, 2500, -2500, -7500);
                        ball.reset(10100);
                    }
                    sidesSwapped = 1;
                    subState = 0;

                } else {
                    if (players.sides[0] < 0) {
                        players.init(-7500, -2500, 2500, 11800);
                        ball.reset(10100);
                    } else {
                        leftKeyCode = keyCodes[2];
                        rightKeyCode = keyCodes[3];
                        players.init(7500, 2500, -2500, -12300);
                        ball.reset(-10100);
                    }
                    sidesSwapped = 0;
                    subState = 3;
                    players.aimAt(3);
                    // Player 3 serves with its own computed angle and speed, varied by 0..15 from
                    // the clock. For example, a jitter of 7 raises the angle by 12 and lowers the
                    // power by 14.
                    byte jitter = (byte) (System.currentTimeMillis() & 15);
                    aimAngle = (byte) (players.angles[3] + jitter + 5);
                    power = (short) (players.speeds[3] - (jitter << 1));
                    timer = 30;
                }

                // All four players start the serve standing.
                players.state[3] =
                        players.state[2]
                                = players.state[1]
                                = players.state[0] = 0;
                break;

            // Leaves the tournament. The order is dropped and matchIndex set so that state 13 will
            // reshuffle.
            case 2:
                App.textScreen.mode = 2;
                Engine.instance.setScreen(App.textScreen);

                teamOrder = null;
                matchIndex = -1;
                break;

            // The kick uses the serve's power and angle against the ball's current direction, then
            // clears the meter for play.
            case 3:
                Engine.instance.screenDelay = 0;
                commentary = null;
                ball.kick(power, aimAngle, (byte) -ball.dir);
                power = 0;
                break;

            // Starts set setIndex + 1 with scores zeroed and the set announced. Odd sets swap
            // ends, so the second set (setIndex 1) starts the players at 7500, 2500, -2500 and
            // -12300.
            case 4:
                setIndex++;
                points[0] = points[1] = 0;
                Engine.instance.screenDelay = 0;
                commentary = "    " + texts[setIndex] + " " + texts[5];
                scrollTick = 0;
                if ((setIndex & 1) > 0) {
                    players.init(7500, 2500, -2500, -12300);
                    sidesSwapped = 1;
                } else {
                    players.init(-12300, -2500, 2500, 7500);
                    sidesSwapped = 0;
                }
                ball.reset(-10100);
                // Keeps the camera where it was relative to the reset ball.
                cameraLead = (short) (cameraX[0] - ball.posX);

                players.state[1] = players.state[0] = 0;
                break;
            // States 5 and 6 score from sideFacing: side 0 gets the point only when sideFacing is
            // 1.
            case 5:
                System.gc();
                who = 1;
                if (sideFacing == 1)
                    who = 0;
                showMessage("   " + texts[10], who);
                break;
            case 6:
                System.gc();
                who = 1;
                if (sideFacing == 1) who = 0;
                showMessage(texts[11] + "    ", who);
                break;
            case 7:
                System.gc();
                who = 0;

                try {
                    commentary = "";
                    // A ball within the court's ±10000 scores against the side on whose half it
                    // lies. Outside that range texts[6] is shown and the point goes against the
                    // last hitter's side, with players 2 and 3 counting as side 1.
                    if (ball.posX >= -10000 && ball.posX <= 10000) {
                        commentary = "  ";
                        who = ball.posX < 0 && players.sides[0] < 0
                                || ball.posX > 0 && players.sides[0] > 0 ?
                                1 : 0;
                    } else {
                        commentary = "   " + texts[6];
                        who = players.lastHitter > 1 ? 0 : 1;
                    }
                } catch (Exception e) {
                }

                showMessage(commentary, who);
                break;

            // State 8 reverses the half rule: the side on whose half the ball lies gets the point.
            case 8:
                System.gc();
                who = ball.posX < 0 && players.sides[0] < 0
                        || ball.posX > 0 && players.sides[0] > 0 ? 0 : 1;
                showMessage("", who);
                break;

            // A won match names the opponent and loads the image painted in states 9, 14 and 16. A
            // lost match shows the two loss lines.
            case 9:
                if (setsWon[0] > setsWon[1]) {
                    commentary = "    " + texts[13] + "    " + texts[17]
                            + " " + texts[22] + " " + countryNames[teamOrder[matchIndex]];
                    imgChick = Engine.loadImage("/chica");
                } else {
                    commentary = "  " + texts[19] + "    " + texts[20];
                }
                scrollTick = 0;
                break;

            // Leaves for the menu with the current state remembered. The early return skips the
            // assignment, so state keeps its old value.
            case 10:
                hasSave = true;
                previousState = state;
                App.mainMenu.cursor = 2;
                Engine.instance.setScreen(App.mainMenu);
                return;

            case 11:
                Engine.instance.setScreen(App.game);
                break;
            // Resumes by restoring the saved state directly, without running that state's entry
            // actions.
            case 12:
                state = previousState;
                return;

            // Moves to the next opponent and its intro screen. The first advance from -1 builds a
            // fresh order for teamCount.
            case 13:
                matchIndex++;
                if (matchIndex == 0)
                    shuffleOrder(teamCount);

                App.textScreen.mode = 3;
                Engine.instance.setScreen(App.textScreen);
                break;

            // A tied score counts for side 1, because only points[0] > points[1] credits side 0.
            case 14:
                if (points[0] > points[1]) {
                    commentary = "    " + texts[14] + " " + texts[15];
                    setsWon[0]++;
                    break;
                }
                commentary = "    " + texts[19] + " " + texts[15];
                setsWon[1]++;
                break;

            // teamCount 0 is saved, so loadGame later finds no match in progress.
            case 15:
                teamCount = 0;
                saveGame();
                hasSave = false;
                App.mainMenu.cursor = 0;
                Engine.instance.setScreen(App.mainMenu);
                break;

            case 16:
                App.textScreen.mode = 4;
                Engine.instance.setScreen(App.textScreen);
                hasSave = false;
                break;

            // Both sides walk toward the opposite ends, each side in the walk state that matches
            // its direction.
            case 17:
                commentary = "  " + texts[23];
                if (players.sides[0] < 0) {
                    players.setState(0, 2);
                    players.setState(1, 2);
                    players.setState(2, 3);
                    players.setState(3, 3);
                } else {
                    players.setState(0, 3);
                    players.setState(1, 3);
                    players.setState(2, 2);
                    players.setState(3, 2);
                }
                break;

            // State 18 uses the same half rule as an in-court ball in state 7.
            case 18:
                System.gc();
                who = ball.posX < 0 && players.sides[0] < 0
                        || ball.posX > 0 && players.sides[0] > 0
                        ? 1 : 0;
                showMessage("", who);
                break;
            default:
                break;
        }
        state = (byte) s;
    }

    /**
     * A who of 0 scores for side 0, and any other value scores for side 1. The subState set here,
     * 3..6, later becomes refereeFrame, and it depends on that side's facing and the ball's
     * side.
     */
    private void showMessage(String message, int who) {
        if (App.mainMenu.musicOn && whistleSound != null)
            Engine.instance.playMusic(whistleSound, 1, 0);
        // The message is followed by texts[7] and the scoring side's line, texts[8] or texts[9].
        commentary = message + " ";

        if (who == 0) {
            points[0]++;

            commentary += texts[7] + " " + texts[8];

            // For example, side 0 with a negative sides value and the ball at x 3000 gives
            // subState 4.
            if (players.sides[0] < 0) {
                if (ball.posX > 0)
                    subState = 4;
                else
                    subState = 5;
            } else {
                if (ball.posX < 0)
                    subState = 3;
                else
                    subState = 6;
            }
        } else {
            points[1]++;

            commentary += texts[7] + " " + texts[9];

            if (players.sides[1] < 0) {
                if (ball.posX > 0)
                    subState = 4;
                else
                    subState = 5;
            } else {
                if (ball.posX < 0)
                    subState = 3;
                else
                    subState = 6;
            }
        }

        scrollTick = 0;
    }

    /**
     * Moves the camera x according to the state, clamps it and reprojects the x of the fixed
     * scenery. Screen y does not depend on the camera x, so only projectX runs here.
     */
    private void updateCamera() {
        switch (state) {
            case 0:
                // In the intro the camera follows player 0 during the first walk step. In step 4
                // it follows the ball with a lead that shrinks by 1/32 per update.
                if (subState == 0)
                    cameraX[0] = players.positions[0][0] - 750;
                if (subState == 4) {
                    if (cameraLead > 0) {
                        cameraLead -= cameraLead >> 5;
                    }
                    cameraX[0] = ball.posX + cameraLead;
                }
                break;
            case 1:
            case 3:
            case 4:
                cameraX[0] = ball.posX + cameraLead;

                // The lead moves 100 per frame toward the side the ball moves to, capped at
                // ±2000, so the view looks ahead of the play.
                if (ball.dir > 0) {
                    cameraLead += 100;
                    if (cameraLead > 2000) cameraLead = 2000;
                } else {
                    cameraLead -= 100;
                    if (cameraLead < -2000) cameraLead = -2000;
                }
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 17:
                // After a point or during the end change, the camera drifts toward x 0 by 1/32 per
                // update, so 9700 becomes 9397.
                cameraX[0] -= cameraX[0] >> 5;
                break;
            case 18:
                byte index;
                // The camera follows the first player found in state 18.
                for (index = 0; index < 4 && players.state[index] != 18; index++) {
                }

                cameraX[0] = players.positions[index][0] + cameraLead;

                if (ball.dir > 0) {
                    cameraLead += 100;
                    if (cameraLead > 2000) cameraLead = 2000;
                } else {
                    cameraLead -= 100;
                    if (cameraLead < -2000) cameraLead = -2000;
                }
                break;

            default:
                break;
        }

        // The camera is clamped to ±9700, so both ends of the court stay within the view
        // limits the projections assume.
        if (cameraX[0] < -9700) cameraX[0] = -9700;
        if (cameraX[0] > 9700) cameraX[0] = 9700;

        sandScreenCoords = projectX(sandScreenCoords, sandCoords);
        courtScreenCoords = projectX(courtScreenCoords, courtCoords);
        sceneryScreenCoords = projectX(sceneryScreenCoords, sceneryCoords);
    }

    /**
     * Perspective divide for x only: the point's offset from the camera is scaled by 2^App.factor
     * and divided by its depth, so a deeper point moves less on screen for the same camera step.
     */
    private int[][] projectX(int[][] screenPositions, int[][] positions) {
        for (byte j = 0; j < 4; j++)
            screenPositions[j][0] =
                    ((positions[j][0] - cameraX[0]) << App.factor) / positions[j][2];
        return screenPositions;
    }

    private int[][] projectXY(int[][] screenPositions, int[][] positions) {
        for (byte j = 0; j < 4; j++) {
            screenPositions[j][0] =
                    ((positions[j][0] - cameraX[0]) << App.factor) / positions[j][2];
            // Height uses cameraX[1] as the eye height. For example, net point 0 at y 2200 and z
            // 39000 gives ((1700 - 2200) << 10) / 39000 = -13.
            screenPositions[j][1] =
                    ((cameraX[1] - positions[j][1]) << App.factor) / positions[j][2];
        }
        return screenPositions;
    }

    /**
     * Same projection as projectXY, but results are cast to short, so values outside
     * ±32767 wrap.
     */
    public final short[][] toScreenShorts(short[][] screenPositions, int[][] positions) {
        for (byte j = 0; j < 4; j++) {
            screenPositions[j][0] =
                    (short) (((positions[j][0] - cameraX[0]) << App.factor) / positions[j][2]);
            screenPositions[j][1] =
                    (short) (((cameraX[1] - positions[j][1]) << App.factor) / positions[j][2]);
        }
        return screenPositions;
    }

    private void drawNet(Graphics g) {
        try {
            // The signed gap between the two net points sets the net clip width. A negative gap
            // clips from the mirrored side instead. The byte cast limits this gap to ±127.
            byte flip = (byte) (App.game.sceneryScreenCoords[0][0] - App.game.sceneryScreenCoords[1][0]);
            if (flip > 0)
                g.setClip(App.game.sceneryScreenCoords[1][0], App.game.sceneryScreenCoords[1][1] - 10, flip, 40);
            else
                g.setClip(App.game.sceneryScreenCoords[1][0] + flip, App.game.sceneryScreenCoords[0][1] - 10, -flip, 40);

            // The net image is drawn only inside that clip. The front post then goes over it with
            // the full clip.
            g.drawImage(imgNet, App.game.sceneryScreenCoords[0][0], App.game.sceneryScreenCoords[0][1], 17);
            g.setClip(-App.fugaX, -viewOffsetY, Engine.instance.getWidth(), Engine.instance.getHeight());
            g.drawImage(imgFrontPost, App.game.sceneryScreenCoords[0][0], App.game.sceneryScreenCoords[0][1], 17);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the four edges of the projected court. The near edge (corners 0 and 3) and both side
     * edges are doubled one pixel over, while the far edge is a single line.
     */
    private static void drawPitchLines(Graphics g) {
        int goalLines[][] = App.game.courtScreenCoords;
        g.drawLine(goalLines[0][0], goalLines[0][1],
                goalLines[1][0], goalLines[1][1]);
        g.drawLine(goalLines[0][0] + 1, goalLines[0][1],
                goalLines[1][0], goalLines[1][1] + 1);
        g.drawLine(goalLines[1][0], goalLines[1][1],
                goalLines[2][0], goalLines[2][1]);
        g.drawLine(goalLines[2][0], goalLines[2][1],
                goalLines[3][0], goalLines[3][1]);
        g.drawLine(goalLines[2][0] + 1, goalLines[2][1],
                goalLines[3][0], goalLines[3][1] + 1);

        g.drawLine(goalLines[0][0], goalLines[0][1],
                goalLines[3][0], goalLines[3][1]);
        g.drawLine(goalLines[0][0], goalLines[0][1] + 1,
                goalLines[3][0], goalLines[3][1] + 1);
    }

    /**
     * Tiles an image across the width at a spacing of mod, starting from baseX modulo mod. Java's
     * remainder keeps baseX's sign, so with mod 65 a baseX of 150 starts at 20 and -100 starts at
     * -35, each then shifted by -App.fugaX.
     */
    private void drawTiledImage(Graphics g, Image objImage, int baseX, int baseY, short mod) {
        int x = (baseX % mod) - App.fugaX;
        int w = Engine.instance.getWidth();
        for (; x < w; x += mod)
            g.drawImage(objImage, x, baseY, 20);
    }

    private void drawBoards(Graphics g) {
        // Each App.wValla-wide tile draws the strip at boardOffset under two edge images, inside a
        // clip as tall as the boards, so the sliding strip is cropped.
        int x = (App.game.sandScreenCoords[1][0] % App.wValla) - App.fugaX;
        short w = (short) Engine.instance.getWidth();
        g.setClip(-App.fugaX, boardY, w, App.hValla);

        for (; x < w; x += App.wValla) {
            g.drawImage(imgBoard, x, boardY + boardOffset, 20);
            g.drawImage(imgBoardEdge, x, boardY, 20);
            g.drawImage(imgBoardEdge, x, boardY + App.hIntValla, 20);
        }
        // The board's strip slides one pixel per frame between the stops 3, -15, -33 and -51, which
        // are 18 px apart. It holds at each stop until boardTimer expires after 150 frames.
        boardOffset += boardStep;
        if ((boardOffset == App.topeValla0 || boardOffset == App.topeValla1 || boardOffset == App.topeValla2
                || boardOffset == App.topeValla3) && boardStep != 0) {
            lastBoardStep = boardStep;
            boardStep = 0;
        }
        // When the hold ends, the strip moves on in its last direction, except at the end stops 0
        // and 3, where it turns back.
        if (--boardTimer <= 0) {
            boardStep = lastBoardStep;
            if (boardOffset == App.topeValla0) boardStep = -1;
            if (boardOffset == App.topeValla3) boardStep = 1;

            boardTimer = 150;
        }
    }

    /**
     * Draws one banner every 65 px from the projected x of scenery point 3, each with two waving
     * flags.
     */
    private void drawFlags(Graphics g) {
        int x = (App.game.sceneryScreenCoords[3][0] % 65) - App.fugaX;
        int w = Engine.instance.getWidth();
        int h = Engine.instance.getHeight();
        // b starts from the current frame and carries on across banners.
        byte b = flagFrames[flagIndex];
        for (; x < w; x += 65) {
            g.setClip(-App.fugaX, -viewOffsetY, w, h);
            g.drawImage(imgBanner, x, bannerY, 20);
            int top = bannerY + App.yBanderaOndea;
            g.setClip(-App.fugaX, top, w, App.hBanderaOndea);
            int flagsY = top - App.hBanderaOndea * b;
            g.drawImage(imgFlags, x + App.xBanderaOndea1, flagsY, 20);
            // Each adjacent flag uses the next of three frames, so the flags do not wave in
            // unison. The 15-row clip together with flagsY selects one 15 px frame from the strip.
            if (b++ >= 2) b = 0;
            g.drawImage(imgFlags, x + App.xBanderaOndea2, flagsY, 20);
        }

        // The flag animation advances every 2 painted frames.
        if (--flagTimer <= 0) {
            flagTimer = App.vBanderas;
            flagIndex++;
            if (flagIndex >= flagFrames.length) flagIndex = 0;
        }
        g.setClip(-App.fugaX, -viewOffsetY, w, h);
    }

    // draws text with the bitmap font; when scrolling, flags a wrap once the first glyph leaves the box
    private void drawText(Graphics g, String string, boolean scroll, int l, int y, int w, int h) {
        try {
            // Draws the string cyclically, going back to index 0 after the last character, until a
            // column passes x + w.
            int x = l;
            int x2 = x + w;
            g.setClip(x, y, w, h);
            byte index = 0;
            byte sub = 0;
            if (scroll) sub = scrollTick;
            byte len = (byte) string.length();
            while (true) {
                char chr = string.charAt(index);
                int leadingPixels = -1;
                // Characters up to '9' get at least three columns, even blank ones. Digits are
                // then moved past 'Z', so '0' + 43 - 'A' = 26 and glyphs 26..35 are the digits.
                if (chr <= '9') {
                    leadingPixels = 3;
                    // A space is three 4-pixel steps wide, minus the steps already scrolled: 12,
                    // 8, then 4 when sub is 2.
                    if (chr == ' ') {
                        if (scroll & sub == 2 && index == 0 && x == l)
                            wrapCommentary = 1;
                        x += (3 - sub) << 2;
                        if (++index == len) index = 0;
                        sub = 0;
                        continue;
                    }
                    chr += 43;
                }
                // Each glyph column is 5 bits with row 0 in the lowest bit. Shifting by sub * 5
                // drops the columns already scrolled off.
                int bits = glyphBits[chr - 'A'] >> (sub * 5);
                byte a = sub;
                while (a < 5) {
                    int localy = y;
                    // A column is drawn while it has set bits or is one of the guaranteed leading
                    // columns. The first other blank column ends the glyph and leaves a gap of one
                    // sepLED.
                    if ((bits & 0x1f) != 0 || a < leadingPixels) {
                        for (byte b = 0; b < 5; b++) {
                            if ((bits & 1) > 0)
                                g.drawImage(imgFont, x, localy, 20);
                            bits >>= 1;
                            localy += App.sepLED;
                        }
                        x += App.sepLED;
                        if (x > x2)
                            return;
                        a++;
                        continue;
                    }
                    if (scroll && index == 0 && x == l)
                        wrapCommentary = 1;
                    x += App.sepLED;
                    break;
                }
                if (++index == len) index = 0;
                // A glyph that used all five columns also gets one gap column.
                if (a == 5) {
                    if (scroll && sub == 5)
                        wrapCommentary = 1;
                    x += App.sepLED;
                }
                sub = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A special play scores at once through state 8. Otherwise sideFacing becomes 0 when dir and
     * sides[0] are both negative or when dir is non-negative and sides[0] positive, and 1 in every
     * other case. Hit counts and touches then restart.
     */
    public final void onBallLost(int dir) {
        pendingReset = false;
        if (players.special) {
            setState(8);
            return;
        }
        if (dir < 0) {
            if (players.sides[0] < 0)
                sideFacing = 0;
            else sideFacing = 1;

        } else if (players.sides[0] > 0)
            sideFacing = 0;
        else sideFacing = 1;
        players.hitCounts[1] = players.hitCounts[0] = 0;
        players.pickCurve();
        touches = 0;
    }

    /**
     * Builds a play order of count-1 teams from the 16 indices, leaving out playerCountry. With
     * count 16 the order holds all 15 other teams. A count of 0 asks for an array of length -1 and
     * throws.
     */
    private void shuffleOrder(int count) {
        count--;
        Vector v = new Vector();
        Random r = new Random();
        teamOrder = new byte[count];

        // The candidates are the 16 indices except playerCountry.
        for (int i = 0; i < 16; i++)
            if (i != playerCountry)
                v.addElement(new Integer(i));

        for (int i = 0; i < count; i++) {
            byte pick;
            // r.nextInt() & 15 gives 0..15, and repeated subtraction brings it below the remaining
            // count, so with 15 left a 15 becomes 0. The chosen entry is removed, so no team
            // repeats.
            for (pick = (byte) (r.nextInt() & 15); pick >= v.size(); pick -= v.size()) ;
            Integer k = (Integer) v.elementAt(pick);

            teamOrder[i] = k.byteValue();
            v.removeElementAt(pick);
        }
    }

    public final void saveGame() {
        try {
            // The saved record is 27 bytes. Byte 0 is the music flag, stored inverted so 0 means
            // on. Bytes 1..3 are teamCount, matchIndex and playerCountry. Bytes 4..17 and 26 hold
            // teamOrder padded with -1. Bytes 18..25 are points, setsWon, sidesSwapped,
            // sides[0], difficulty and matchLength. loadGame reads the same offsets.
            byte vec[][] = new byte[1][27];

            if (App.mainMenu.musicOn) vec[0][0] = 0;
            else vec[0][0] = 1;
            vec[0][1] = teamCount;
            vec[0][2] = matchIndex;
            vec[0][3] = playerCountry;
            // 15 order slots, for the 15 opponents of a 16-team run: the 15th is byte 26.
            for (int i = 0; i < 15; i++) {
                // With teamCount 8, slots 0..6 hold the order and slots 7..14 get -1.
                if (i < teamCount - 1)
                    vec[0][i < 14 ? 4 + i : 26] = teamOrder[i];
                else
                    vec[0][i < 14 ? 4 + i : 26] = -1;
            }
            vec[0][18] = points[0];
            vec[0][19] = points[1];
            vec[0][20] = setsWon[0];
            vec[0][21] = setsWon[1];
            vec[0][22] = sidesSwapped;
            vec[0][23] = players.sides[0];
            vec[0][24] = difficulty;
            vec[0][25] = matchLength;

            // Written as one record named PARTIDA. Failures are swallowed.
            Engine.saveRecord("PARTIDA", vec);
        } catch (Exception e) {
        }
    }

    public final void loadGame() {
        // Any exception while reading, including a null record, leaves no match: teamCount 0 and
        // hasSave false.
        byte vec[][] = Engine.loadRecord("PARTIDA");
        try {
            if (vec[0][0] == 0) App.mainMenu.musicOn = true;
            else App.mainMenu.musicOn = false;
            teamCount = vec[0][1];
            // A teamCount of 0 means no match is in progress, and the rest of the record is
            // ignored.
            if (teamCount > 0) {
                matchIndex = vec[0][2];
                playerCountry = vec[0][3];
                teamOrder = new byte[teamCount - 1];
                // Reads back only the teamCount - 1 order slots that saveGame filled.
                for (int i = 0; i < 15; i++) {
                    if (i < teamCount - 1)
                        teamOrder[i] = vec[0][i < 14 ? 4 + i : 26];
                }
                points = new byte[2];
                points[0] = vec[0][18];
                points[1] = vec[0][19];
                setsWon = new byte[2];
                setsWon[0] = vec[0][20];
                setsWon[1] = vec[0][21];
                sidesSwapped = vec[0][22];
                players.sides = new byte[2];
                players.sides[0] = vec[0][23];
                difficulty = vec[0][24];
                matchLength = vec[0][25];
                // The players' assets are reloaded before setState(1) places the players for a
                // serve. setState(10) then records state 1 as previousState and opens the menu, so
                // resuming continues with that serve.
                players.loadAssets();
                setState(1);
                setState(10);
            }

        } catch (Exception e) {
            teamCount = 0;
            hasSave = false;
        }
    }

    /**
     * Sets energy from difficulty and teamCount, and teamCount values other than 2, 4, 8 and 16
     * leave it unchanged. For example, difficulty 3 with teamCount 4 and matchIndex 2 gives
     * 12 + 6 = 18. The byte cast wraps any result above 127.
     */
    private void computeEnergy() {
        switch (teamCount) {
            case 2:
                // With two teams, difficulty 3 gives 24.
                energy = (byte) (difficulty << 3);
                break;
            case 4:
                energy = (byte) ((difficulty << 2) + matchIndex * 3);
                break;
            case 8:
                energy = (byte) ((difficulty << 2) + matchIndex);
                break;
            case 16:
                // With 16 teams the match index counts half, so difficulty 2 at matchIndex 9 gives
                // 8 + 4 = 12.
                energy = (byte) ((difficulty << 2) + (matchIndex >> 1));
                break;
            default:
                break;
        }
    }
}
