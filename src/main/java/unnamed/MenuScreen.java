package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameScreen
{
    
    /**
     * Font line height plus 2 pixels, recomputed on each init; being static, it is shared by every
     * instance.
     */
    public static byte lineHeight;
    public BitmapFont font;
    
    public Image image, ball;
    /**
     * Counts update calls for the two still-image logo states; because update tests timer-- == 0,
     * a value of n holds the state for n + 1 updates, so 45 gives 46.
     */
    private short timer;
    
    // BOUNCE
    public byte bounce = 2;
    /**
     * bounce is the extra arrow gap in pixels and swings between 2 and -2; bounceDir is the step
     * added on each title update and flips sign at either end.
     */
    public byte bounceDir = 1;
    // OFFSETS PARA BOTONES
    private final byte OFFSET_CONTINUE = 2;
    /**
     * Each option position is both the cursor value that selects it and the index of its text in
     * labels, so the eight main options span cursor 0 to 7.
     */
    private final byte OFFSET_FRIENDLY = 1;
    private final byte OFFSET_TOURNAMENT = 0;
    private final byte OFFSET_SOUND = 3;
    private final byte OFFSET_HELP = 4;
    private final byte OFFSET_CREDITS = 5;
    private final byte OFFSET_PRIZES = 6;
    private final byte OFFSET_EXIT = 7;

    // ESTADOS
    private final byte STATE_LOGO_IN = -1; // logo del operador
    private final byte STATE_LOGO_1 = 0; // se muestra logo de la empresa
    private final byte STATE_LOGO_LOAD = -2; // animación del logo con pelotas
    private final byte STATE_TITLE = 1; // menú principal
    private final byte STATE_COPYRIGHT = 2;
    /**
     * The constructor replaces this start value with LOGO_IN, so every instance begins at the
     * operator logo.
     */
    private byte state = STATE_TITLE;
    
    // SUBESTADOS
    private final byte SUBSTATE_MAIN = 0;
    /**
     * A tournament goes MAIN, MODE, LEVEL, LENGTH; a friendly skips MODE and goes straight to
     * LEVEL.
     */
    private final byte SUBSTATE_MODE = 1;
    private final byte SUBSTATE_LEVEL = 2;
    private final byte SUBSTATE_LENGTH = 3;
    public byte subState;
    /**
     * cursor wraps within 0 to cursorMax inclusive; in the three submenus the last value,
     * cursorMax, is the back entry.
     */
    public byte cursor;
    public byte cursorMax;
    
    // variables
    public long startTime; // inicio de la pantalla de copyright
    public boolean musicOn = true;
    /**
     * Handle from Engine.loadMusic, cleared by onPause; while it is null the sound option is
     * skipped in the main menu.
     */
    public Object music;
    /**
     * Indices 0 to 7 hold the main options, 8 and 9 the sound on and off suffixes, 12 the back
     * entry, and 13, 16 and 19 start the three-entry lists of the mode, level and length submenus.
     */
    public String[] labels;
    public HelpScreen help;
    /**
     * Vertical position of the option text, recomputed on every title paint.
     */
    public int textY;
    
    
    /**
     * Starts at the operator logo with a 45-update timer; labels is read once here and indexed by
     * every title paint.
     */
    public MenuScreen()
    {
        state = STATE_LOGO_IN;
        cursor = 0;
        timer = (short) (1 * 3 * 15);
        labels = App.loadLines("/menu.txt", null, 0, null);
    }

    /**
     * Resets Engine.pendingLoads, loads the font, drops any leftover help screen and returns to
     * the main submenu with cursorMax 7, leaving the cursor where it was. Music starts here only
     * when the screen is already in the title state with sound on; during the logo states it
     * starts instead when the logo animation ends.
     */
    public final boolean init()
    {
        Engine.instance.pendingLoads = 0;
        font = App.loadFont();
        lineHeight = (byte) (font.lineHeight + 2);
        
        try
        {
            // Hiding and dropping the help screen lets a later Help choice build a fresh one; an
            // exception here is ignored so init still completes.
            if (help != null)
            {
                help.onHide();
                help = null;
            }
        }
        catch (Exception ex)
        {
        }
        
        try
        {
            if (musicOn && state == STATE_TITLE)
                Engine.instance.playMusic(music, -1, 0);
        }
        catch (Exception ex)
        {
        }
        
        subState = SUBSTATE_MAIN;
        cursorMax = 7;
        
        return true;
    }
    
    /**
     * Once the handle is cleared, navigation skips the sound option until onShow loads the music
     * again.
     */
    public final void onPause()
    {
        if (music != null)
        {
            Engine.instance.stopMusic(music);
            Engine.instance.closeMusic(music);
            music = null;
        }
    }
    
    public final void onShow()
    {
        super.onShow();
        
        // A fresh handle is loaded on every show, since onPause and onHide close the previous one.
        music = Engine.instance.loadMusic("/futvoley.mid", "audio/midi");
    }
    
    /**
     * Clearing image makes update reload the picture for the current state; the music is closed,
     * but the field keeps its handle.
     */
    public final void onHide()
    {
        super.onHide();
        
        image = null;
        if (music != null)
            Engine.instance.closeMusic(music);
    }
    
    
    /**
     * Input acts only in the title state: keyCodes 10 and 8 or code 52 step back, keyCodes 11 and
     * 9 or code 54 step forward, and keyCodes 12 to 14 confirm the selected entry.
     */
    public final void onKeyPressed(int keyCode)
    {
        if (state == STATE_TITLE)
        {
            if (keyCode == Engine.instance.keyCodes[10] || keyCode == Engine.instance.keyCodes[8] || keyCode == 52)
            {
                // Stepping back from 4 visits 3 and then 2, so the sound test comes before the
                // continue test; with no music and no save, one press goes 4, 3, 2 and lands on 1.
                // Going back from 0 wraps to cursorMax.
                if (--cursor < 0)
                    cursor = cursorMax;
                if (cursor == OFFSET_SOUND && music == null && subState == SUBSTATE_MAIN)
                    cursor--;
                if (cursor == OFFSET_CONTINUE && !App.game.hasSave && subState == SUBSTATE_MAIN)
                    cursor--;
            }
            if (keyCode == Engine.instance.keyCodes[11] || keyCode == Engine.instance.keyCodes[9] || keyCode == 54)
            {
                // Going forward the tests are reversed, continue then sound, so from 1 with no
                // save and no music one press goes 2, 3 and lands on 4.
                if (++cursor > cursorMax)
                    cursor = 0;
                if (cursor == OFFSET_CONTINUE && !App.game.hasSave && subState == SUBSTATE_MAIN)
                    cursor++;
                if (cursor == OFFSET_SOUND && music == null && subState == SUBSTATE_MAIN)
                    cursor++;
            }
            
            if (keyCode == Engine.instance.keyCodes[12] || keyCode == Engine.instance.keyCodes[13] || keyCode == Engine.instance.keyCodes[14])
            {
                switch (subState)
                {
                    case SUBSTATE_MAIN:
                        switch (cursor)
                        {
                            // Opens the size choice with three sizes plus back; the cursor is
                            // already 0 because this option sits at position 0.
                            case OFFSET_TOURNAMENT:
                                subState = SUBSTATE_MODE;
                                cursorMax = 3;
                                break;
                                
                            // A friendly fixes two teams and skips the size choice.
                            case OFFSET_FRIENDLY:
                                subState = SUBSTATE_LEVEL;
                                App.game.teamCount = 2;
                                cursorMax = 3;
                                cursor = 0;
                                break;
                                
                            case OFFSET_CONTINUE:
                                App.game.setState(11);
                                break;
                                
                            // musicOn also decides whether init restarts the music and which
                            // suffix paint shows on this option.
                            case OFFSET_SOUND:
                                musicOn = !musicOn;
                                if (musicOn)
                                    Engine.instance.playMusic(music, -1, 0);
                                else
                                    Engine.instance.stopMusic(music);
                                break;
                                
                            case OFFSET_HELP:
                                // A new help screen is built on each choice; the next init call
                                // hides and releases it.
                                help = new HelpScreen();
                                Engine.instance.setScreen(help);
                                break;
                                
                            case OFFSET_CREDITS:
                                App.textScreen.mode = 0;
                                Engine.instance.setScreen(App.textScreen);
                                break;
                                
                            case OFFSET_PRIZES:
                                App.textScreen.mode = 1;
                                Engine.instance.setScreen(App.textScreen);
                                break;
                                
                            case OFFSET_EXIT:
                                showCopyright();
                                break;
                        }
                        break;
                        
                    case SUBSTATE_MODE:
                        // Back returns to the main options; in either case the cursor resets to 0
                        // below.
                        if (cursor == cursorMax) // volver
                        {
                            subState = SUBSTATE_MAIN;
                            cursorMax = 7; // #main menu options
                        }
                        else
                        {
                            subState = SUBSTATE_LEVEL;
                            // cursor 0..2 gives 4, 8 or 16 teams; a friendly has 2, so the bits
                            // stay distinct.
                            App.game.teamCount = (byte) (1 << cursor + 2);
                        }
                        cursor = 0;
                        break;
                        
                    case SUBSTATE_LEVEL:
                        // Back from the level or length choice always returns to the main options,
                        // not to the previous submenu.
                        if (cursor == cursorMax)
                        {
                            subState = SUBSTATE_MAIN;
                            cursor = 0;
                            cursorMax = 7; // #main menu options
                        }
                        else
                        {
                            subState = SUBSTATE_LENGTH;
                            // Cursor 0 to 2 gives difficulty 1 to 3; cursorMax stays 3, so the
                            // length choice also has three entries plus back.
                            App.game.difficulty = (byte) (cursor + 1);
                            cursor = 0;
                        }
                        
                        break;
                        
                    case SUBSTATE_LENGTH:
                        if (cursor == cursorMax)
                        {
                            subState = SUBSTATE_MAIN;
                            cursor = 0;
                            cursorMax = 7; // #main menu options
                        }
                        else
                        {
                            // A new game clears the save flag before matchLength takes the cursor
                            // value 0 to 2 and the game changes state.
                            App.game.hasSave = false;
                            App.game.matchLength = cursor;
                            App.game.setState(2);
                        }
                        break;
                }
            }
        }
    } // onKeyPressed
    
    private void showCopyright()
    {
        Engine.instance.stopMusic(music);
        
        try
        {
            App.game.saveGame();
        }
        catch (Exception ex)
        {
        }
        
        image = Engine.loadImage("/copy");
        startTime = System.currentTimeMillis();
        state = STATE_COPYRIGHT;
        if (image == null)
            Engine.instance.setPaused(true);
    }
    
    
    public final void onKeyReleased(int keyCode)
    {
    }
    
    public final void update()
    {
        try
        {
            switch (state)
            {
                case STATE_LOGO_IN:
                    // The operator image loads on the first update in this state; if it is
                    // missing, the timer drops to 0 so the state ends on this same update.
                    if (image == null)
                    {
                        image = Engine.loadImage("/operador");
                        if (image == null)
                            timer = 0;
                    }
                    if (timer-- == 0)
                    {
                        image = null;
                        state = STATE_LOGO_1;
                        timer = 30;
                    }
                    break;
                    
                case STATE_LOGO_1:
                    if (image == null)
                    {
                        // Loading the splash sets the timer to 20, replacing the 30 set on entry,
                        // so the splash stays for 21 updates; a missing splash ends the state at
                        // once.
                        image = Engine.loadImage("/splash");
                        if (image == null)
                            timer = 0;
                        else
                            timer = 20;
                    }
                    if (timer-- == 0)
                    {
                        image = null;
                        // The logo and ball images load before the state changes, so the first
                        // LOGO_LOAD paint already has them.
                        loadLogoAssets();
                        state = STATE_LOGO_LOAD;
                        timer = 30;
                    }
                    break;
                    
                case STATE_LOGO_LOAD:
                    // When the animation reports done, its images are released, pendingLoads is
                    // cleared and the title music starts; until then update returns early.
                    if (animateLogo())
                    {
                        releaseLogoAssets();
                        
                        Engine.instance.pendingLoads = 0;
                        
                        state = STATE_TITLE;
                        Engine.instance.playMusic(music, -1, 0);
                    }
                    else
                        return;
                    break;
                    
                case STATE_TITLE:
                    // The title image loads on the first title update, and again after onHide
                    // clears it.
                    if (image == null)
                        image = Engine.loadImage("/portada");
                    {
                        // Starting from bounce 2 and step 1, the first update flips the step and
                        // gives 1; later updates give 0, -1 and -2, then the step flips again, so
                        // the values run 1, 0, -1, -2, -1, 0, 1, 2 and repeat.
                        if (bounce == 2 || bounce == -2)
                            bounceDir = (byte) -bounceDir;
                        bounce += bounceDir;
                    }
                    
                    break;
                    
                case STATE_COPYRIGHT:
                    // startTime was set by showCopyright, so the image stays about two seconds
                    // before setPaused(true) is called, and it is called again on every later
                    // update.
                    if (System.currentTimeMillis() - startTime > 2000L)
                    {
                        Engine.instance.setPaused(true);
                    }
                    break;
                
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    public final void paint(Graphics g)
    {
        // The clip is reset to the whole screen first, and any exception while drawing is
        // swallowed, so paint simply returns.
        g.setClip(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
        try
        {
            switch (state)
            {
                case STATE_LOGO_LOAD:
                    drawLogo(g);
                    break;
                    
                case STATE_LOGO_IN:
                case STATE_LOGO_1:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());

                    if (image != null)
                    {
                        drawCentered(image, g);
                    }
                    break;
                    
                case STATE_TITLE:
                    g.setColor(0x0);
                    g.fillRect(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());

                    // x is half the screen width with HCENTER, and y is the screen height minus
                    // the image height, so the image's bottom edge meets the bottom of the screen.
                    if (image != null)
                        g.drawImage(image, Engine.instance.getWidth() >> 1, Engine.instance.getHeight() - image.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    
                    {
                        int color = 0xFFFFFF;
                        String mensaje = "";
                        switch (subState)
                        {
                            case SUBSTATE_MAIN:
                                // On the sound option the text gains the on or off suffix; for
                                // example, labels[3] followed by labels[8] while music is on.
                                mensaje = labels[cursor];
                                if (cursor == OFFSET_SOUND)
                                    mensaje += " " + (musicOn ? labels[8] : labels[9]);
                                break;
                            case SUBSTATE_MODE:
                                // Entries below cursorMax map to consecutive labels from a fixed
                                // base, and cursor equal to cursorMax shows the back label 12; the
                                // level submenu with cursor 2 shows labels[18].
                                if (cursor < cursorMax)
                                    mensaje = labels[13 + cursor];
                                else
                                    mensaje = labels[12];
                                break;
                            case SUBSTATE_LEVEL:
                                if (cursor < cursorMax)
                                    mensaje = labels[16 + cursor];
                                else
                                    mensaje = labels[12];
                                break;
                            case SUBSTATE_LENGTH:
                                if (cursor < cursorMax)
                                    mensaje = labels[19 + cursor];
                                else
                                    mensaje = labels[12];
                                break;
                        }
                        // The text is centred and the arrows sit 5 pixels plus bounce outside it:
                        // on a 176-pixel screen with text width 60, mx is 58, and with a 6-pixel
                        // '<' and bounce 2, mx1 is 45 and mx2 is 125.
                        int mw = font.stringWidth(mensaje);
                        int mx = (Engine.instance.getWidth() - mw) >> 1;
                        int mx1 = mx - (font.charAdvance('<')) - 5 - bounce;
                        int mx2 = mx + mw + 5 + bounce;
                        
                        // The text row sits App.yMenu pixels above the bottom of the screen.
                        textY = Engine.instance.getHeight() - App.yMenu;
                        
                        g.setColor(0xFFFF00);
                        font.drawString(g, "<", mx1, textY, 16);
                        font.drawString(g, ">", mx2, textY, 16);
                        
                        g.setColor(color);
                        font.drawString(g, mensaje, mx, textY, 16);
                    }
                    break;
                
                case STATE_COPYRIGHT:
                    g.setColor(0x0);
                    g.fillRect(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
                    
                    if (image != null)
                        drawCentered(image, g);
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    } // paint
    
    /**
     * Centres by halving the spare space with a shift; an image larger than the screen gets
     * negative offsets and still stays centred.
     */
    private static void drawCentered(Image image, Graphics g)
    {
        g.drawImage(image, (Engine.instance.getWidth() - image.getWidth()) >> 1, (Engine.instance.getHeight() - image.getHeight()) >> 1, 0);
    }

    
    /**
     * Unlike the base no-op, pausing here clears Engine.running and unpausing sets it.
     */
    public final void setPaused(boolean paused)
    {
        Engine.instance.running = !paused;
    }
    
    
    // CÓDIGO DEL LOGO
    // variables
    public int ballY;
    /**
     * Ball positions are offsets from the logo's top edge and come to rest at 13; velocities are
     * pixels per update, with positive meaning downwards.
     */
    public int ball2Y;
    public int ballVelocity, ball2Velocity;
    /**
     * Updates left once both balls are at rest.
     */
    public int countdown;
    public Image logo;

    /**
     * Image load failures are ignored. The balls start above the logo at -100 and -150, so the
     * second ball lands later.
     */
    private void loadLogoAssets()
    {
        try
        {
            logo = Image.createImage("/m.png");
            ball = Image.createImage("/p.png");
        }
        catch (Exception ex)
        {
        }
        ballY = -100;
        ballVelocity = 0;
        ball2Y = -150;
        ball2Velocity = 0;
        
        // Frames in 2 seconds, e.g. 2 * (1000 / 50) = 40 when frameTime is 50; frameTime must be
        // non-zero.
        countdown = (int) (2L * (1000L / Engine.instance.frameTime));
    }
    
    private void releaseLogoAssets()
    {
        ball = null;
        logo = null;
    }
    
    /**
     * Steps both balls and reports whether the intro may end: the result is true once countdown
     * reaches 0, or whenever Engine.pendingLoads is non-zero.
     */
    private boolean animateLogo()
    {
        // physics
        if (++ballVelocity > 9)
            ballVelocity = 9;
        // Each update adds 1 to the velocity, capped at 9, acting as gravity.
        ballY += ballVelocity;
        if (ballY > 13)
        {
            ballY = 13;
            // At the floor the velocity reverses at three quarters with truncation: a hit at 9
            // rebounds at -6, since -27 / 4 is -6. A ball at rest still gains 1 and sinks to 14,
            // is clamped back to 13, and -3 / 4 gives 0, so it stays at exactly 13 with velocity
            // 0, as the countdown test needs.
            ballVelocity = -ballVelocity * 3 / 4;
        }
        
        if (++ball2Velocity > 9)
            ball2Velocity = 9;
        ball2Y += ball2Velocity;
        if (ball2Y > 13)
        {
            ball2Y = 13;
            ball2Velocity = -ball2Velocity * 3 / 4;
        }
        
        // cuenta regresiva una vez que ambas pelotas están quietas
        if (ballY == 13 && ballVelocity == 0 && ball2Y == 13 && ball2Velocity == 0)
            countdown--;
        
        // The countdown moves only while both balls rest, so with frameTime 50 the logo holds for
        // 40 updates after they settle.
        if (countdown != 0 && Engine.instance.pendingLoads == 0)
            return false;
        
        return true;
    }
    
    private void drawLogo(Graphics g)
    {
        // Fills the screen orange, centres the logo, and draws both balls at fixed x offsets of
        // 103 and 137 from the logo's left edge, each at its own height below the logo's top.
        int sw = Engine.instance.getWidth();
        int sh = Engine.instance.getHeight();
        int cx = (sw - logo.getWidth()) >> 1;
        int cy = (sh - logo.getHeight()) >> 1;
        
        g.setColor(0xFF6600);
        g.fillRect(0, 0, sw, sh);
        
        g.drawImage(logo, cx, cy, 0);
        
        g.drawImage(ball, cx + 103, cy + ballY, 0);
        g.drawImage(ball, cx + 137, cy + ball2Y, 0);
    }
    
}
