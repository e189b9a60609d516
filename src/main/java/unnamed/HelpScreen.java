/*
 * Shows an eleven-page help sequence: a beach backdrop, an animated presenter with a moving mouth
 * and blinking eyes, wrapped help text, and a Player acting out each page. onShow loads the font,
 * help lines and images and must run before init, because init reads font.lineHeight and calls
 * showPage, which wraps helpLines with that font. Key presses change pages, update runs the demo
 * player's timed actions, and paint draws everything each frame.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends GameScreen {
    public BitmapFont font;
    public String[] wrappedLines, helpLines;
    public byte lineHeight;
    public byte mouthFrame, blinkFrame, page, actionTimer, mouthTick, mouthIndex;
    /**
     * Frame rows for the mouth and eye strips. A -1 shifts the strip one full row below its clip,
     * so none of it is drawn and the presenter image shows through.
     */
    public byte[] MOUTH_OFFSETS = {-1, 0, -1, 1};
    public byte[] BLINK_OFFSETS = {-1, 0, 1, 0};
    public Image img_playa, img_chica, img_boca, img_ojos;
    public short[] keys;
    public Player player = new Player();

    public final boolean init() {
        keys = Engine.instance.keyCodes;
        MatchScreen.viewOffsetY = (short) (Engine.instance.getHeight() - App.fugaY);
        lineHeight = (byte) (font.lineHeight + 3);
        showPage(0);
        return true;
    }

    private void showPage(int newPage) {
        String text = "";
        page = (byte) newPage;
        player.init(-5000, -28000, 5000, 5000);
        player.sides[0] = -1;
        player.sides[1] = 1;
        player.hudY = (short) Engine.instance.getHeight();
        MatchScreen.cameraX[0] = -5000;

        switch (page) {
        case 0:
            text = helpLines[1];
            player.state[0] = 0;
            break;
        case 1:
            text = helpLines[0] + " " + helpLines[2];
            player.state[0] = 2;
            break;
        case 2:
            text = helpLines[0] + " " + helpLines[3];
            player.state[0] = 0;
            actionTimer = 30;
            break;
        case 3:
            text = helpLines[4] + ":\n" + helpLines[5];
            player.state[0] = 0;
            actionTimer = 30;
            break;
        case 4:
        case 5:
        case 6:
            text = helpLines[0] + " " + helpLines[2 + page];
            break;
        case 7:
            text = helpLines[9];
            player.state[0] = 0;
            break;
        case 8:
            text = helpLines[10] + "\n" + helpLines[11];
            break;
        case 9:
            text = helpLines[12] + "\n" + helpLines[13];
            break;
        case 10:
            text = helpLines[14] + "\n" + helpLines[15];
            break;
        }

        // The wrap width is half the screen width left of the presenter, plus 60 pixels.
        int wrapWidth = ((Engine.instance.getWidth() - App.xTia) >> 1) + 60;
        wrappedLines = App.loadLines(null, font, wrapWidth, text);
    }

    public final void onShow() {
        super.onShow();
        font = App.loadFont();
        helpLines = App.loadLines("/ayuda.txt", null, 0, null);
        player.loadAssets();
        img_playa = Engine.loadImage("/playa");
        img_chica = Engine.loadImage("/chica");
        img_boca = Engine.loadImage("/boca_t");
        img_ojos = Engine.loadImage("/ojos_t");
    }

    public final void onHide() {
        super.onHide();
        try {
            for (int i = helpLines.length - 1; i > 0; --i) helpLines[i] = null;
            helpLines = null;
        } catch (Exception e) { }
        try {
            for (int i = wrappedLines.length - 1; i > 0; --i) wrappedLines[i] = null;
            wrappedLines = null;
        } catch (Exception e) { }
        player.unloadAssets();
        System.gc();
    }

    public final void onPause() { }

    public final void onKeyPressed(int k) {
        if (k == keys[13] || k == keys[14])
            Engine.instance.setScreen(App.mainMenu);
        // Each key check is independent. Past page 10 this key goes to the main menu, while
        // keys[8] and keys[9] only step within pages 0 to 10.
        if (k == keys[12]) {
            if (page < 10) showPage(page + 1);
            else Engine.instance.setScreen(App.mainMenu);
        }
        if (k == keys[8] && page > 0) showPage(page - 1);
        if (k == keys[9] && page < 10) showPage(page + 1);
    }

    public final void update() {
        player.updatePhysics();

        // Whenever physics moves the player's x above -1000, it is put back at -9000.
        if (player.positions[0][0] > -1000) player.positions[0][0] = -9000;
        player.screenPos = App.game.toScreenShorts(player.screenPos, player.positions);
        player.screenPos[0][1] -= App.yPlayerAyuda;
        player.sides[0] = -1;

        switch (page) {
        case 8:
        case 9:
        case 10:
            // On pages 8 to 10, a player in state 11 that reaches y 1000 switches to state 15 on
            // page 8 or to 12 otherwise. The timer then re-triggers the action every 40 ticks.
            if (player.positions[0][1] >= 1000 && player.state[0] == 11)
                player.setState(0, page == 8 ? 15 : 12);
            if (--actionTimer <= 0) {
                if (page == 10) {
                    if (player.positions[0][0] >= 0) player.setState(0, 14);
                    else player.setState(0, 13);
                } else {
                    player.setState(0, 11);
                    player.launch(0, 90, 200);
                }
                actionTimer = 40;
            }
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            if (--actionTimer <= 0) {
                // The clock's low two bits pick one of states 5 to 8 every 38 ticks.
                player.setState(0, (byte) (5 + (System.currentTimeMillis() & 3)));
                actionTimer = 38;
            }
            break;
        case 2:
            if (--actionTimer <= 0) {
                player.shadowY = (short) (player.screenPos[0][1] - 3);
                player.setState(0, 11);
                player.launch(0, 90, 200);
                actionTimer = 40;
            }
            break;
        }
    }

    public final void paint(Graphics g) {
        byte timeBits;
        g.setColor(0x73BCFD);
        g.fillRect(0, 0, Engine.instance.getWidth(), App.yPlaya);
        g.drawImage(img_playa, 0, App.yPlaya, 20);
        int top = App.yPlaya + img_playa.getHeight();
        g.setColor(0);
        g.fillRect(0, top, Engine.instance.getWidth(), Engine.instance.getHeight());

        int originX = Engine.instance.getWidth() - App.xTia;
        int originY = top + App.yTia;
        g.drawImage(img_chica, originX, originY, 20);

        // Every velocidadBoca frames the mouth steps through indices 1 to 3, showing rows 0, -1
        // and 1. From index 4 it stays hidden and restarts only on a frame where the clock's
        // signed low byte exceeds 50.
        if (--mouthTick <= 0) {
            mouthTick = App.velocidadBoca;
            ++mouthIndex;
            byte millis = (byte) System.currentTimeMillis();
            if (mouthIndex > 3) {
                mouthFrame = -1;
                if (millis > 50) mouthIndex = 0;
            } else mouthFrame = MOUTH_OFFSETS[mouthIndex];
        }
        g.setClip(originX + App.xBoca, originY + App.yBoca, App.wBoca, App.hBoca);
        g.drawImage(img_boca, originX + App.xBoca, originY + App.yBoca - App.hBoca * mouthFrame, 20);

        // A blink starts when the signed low clock byte exceeds 120 (7 of 256 values). It then
        // runs frames 1 to 3 and returns to 0, whose -1 row hides the eye strip.
        if (blinkFrame > 0) {
            ++blinkFrame;
            if (blinkFrame >= BLINK_OFFSETS.length) blinkFrame = 0;
        } else {
            timeBits = (byte) System.currentTimeMillis();
            if (timeBits > 120) blinkFrame = 1;
        }
        g.setClip(originX + App.xOjos, originY + App.yOjos, App.wOjos, App.hOjos);
        g.drawImage(img_ojos, originX + App.xOjos, originY + App.yOjos - App.hOjos * BLINK_OFFSETS[blinkFrame],
                20);
        g.setClip(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());

        int divY = App.yPlaya + img_playa.getHeight();
        g.setColor(0xFF0000);
        g.drawRect(0, divY, Engine.instance.getWidth() - 1, Engine.instance.getHeight() - divY - 1);
        g.setColor(0xFFFFFF);
        divY += 4;
        // Lines are centred halfway between x 0 and 30 pixels past the presenter's left edge;
        // align 1 makes BitmapFont centre each one.
        int centerX = (originX + 30) >> 1;
        for (byte i = 0; i < wrappedLines.length; ++i) {
            font.drawString(g, wrappedLines[i], centerX, divY, 1);
            divY += lineHeight;
        }

        g.translate(App.fugaX, 64);
        player.paint(g);
    }

    public final void setPaused(boolean p) {
        Engine.instance.running = !p;
    }
}
