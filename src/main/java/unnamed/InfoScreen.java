/*
 * Shows a panel of text framed by a banner image in one of five modes: scrolling rules (0),
 * scrolling about text (1), a 4x4 country picker (2), a match intro with two flags (3) and a
 * scrolling final screen (4). onShow loads the texts and images and computes the banner position
 * that setMode reads, so it must precede init. mode must be set before init, which applies it
 * through setMode. layoutPanel sets the panel rectangle and scrolling that paint uses each frame.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoScreen extends GameScreen {
    public byte mode;
    public String[] texts;
    public String[] lines;
    public short[] keys;
    public BitmapFont font;
    
    public short scrollY, scrollStart, rectX, rectY, rectW, rectH, textX;
    public byte selected, scrollSpeed;
    public int centerFlag, bannerX, bannerY;
    
    public Image img_interfase, img_banderas;

    public final boolean init() {
        keys = Engine.instance.keyCodes;
        setMode(mode);
        return true;
    }

    public final void onShow() {
        super.onShow();
        font = App.loadFont();
        texts = App.loadLines("/interfase.txt", null, 0, null);
        try {
            img_interfase = Image.createImage("/interfase.png");
            bannerX = ((Engine.instance.getWidth()) - img_interfase.getWidth()) >> 1;
            bannerY = (Engine.instance.getHeight() - img_interfase.getHeight()) >> 1;
            img_banderas = Image.createImage("/banderas.png");
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void onHide() {
        super.onHide();
        for (int i = 0; i < texts.length; ++i) texts[i] = null;
        try {
            img_interfase = null;
            img_banderas = null;
        } catch (Exception e) { }
    }

    public final void onPause() {
        try {
            for (byte i = 0; i < lines.length; ++i) lines[i] = null;
        } catch (Exception e) { }
    }

    public final void onKeyPressed(int k) {
        switch (mode) {
        case 2: // pick country
            // Flags form a 4x4 grid indexed row by row. These two keys move one row up or down and
            // wrap within the column, so 1 minus 4 becomes 13.
            if (k == keys[8]) {
                selected -= 4;
                if (selected < 0) selected += 16;
            }
            if (k == keys[9]) {
                selected += 4;
                if (selected >= 16) selected -= 16;
            }
            // These two keys move within the row and wrap at its ends: left from 0 gives -1, then
            // 3, and right from 3 gives 4, then 0.
            if (k == keys[10]) {
                --selected;
                if ((selected + 1) % 4 == 0) selected += 4;
            }
            if (k == keys[11]) {
                ++selected;
                if (selected % 4 == 0) selected -= 4;
            }
            if (k == keys[13] || k == keys[12] || k == keys[14]) {
                try {
                    App.game.playerCountry = selected;
                    App.game.setState(13);
                } catch (Exception e) { e.printStackTrace(); }
            }
            break;
        case 3:
            App.game.setState(0);
            break;
        default:
            if (k == keys[13] || k == keys[12] || k == keys[14])
                Engine.instance.setScreen(App.mainMenu);
        }
    }

    public final void onKeyReleased(int k) { }

    public final void update() { }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
        g.setColor(0x395235);
        g.fillRect(rectX, rectY, rectW, rectH);
        g.setColor(0xFFFFFF);
        g.setClip(rectX, rectY, rectW, rectH);
        // Translating by rectY makes text y relative to the panel top.
        g.translate(0, rectY);

        int row = 0, currentY = scrollY;
        // A negative scroll skips the whole rows already above the panel and starts the first
        // drawn row partly above it. With lineHeight 12 and scrollY -30, row 2 is drawn at y -6. A
        // positive scroll starts row 0 further down.
        if (scrollY <= 0) {
            currentY = scrollY % font.lineHeight;
            row = -scrollY / font.lineHeight;
        }
        if (row < lines.length)
            do {
                if (currentY >= rectH) break;
                font.drawString(g, lines[row], textX, currentY, centerFlag);
                currentY += font.lineHeight;
            } while (++row < lines.length);
        g.translate(0, -rectY);

        scrollY += scrollSpeed;
        // Once the text has scrolled past the top, it restarts from scrollStart, which is the
        // bottom of the panel for scrolling modes.
        if (scrollY < -(2 + lines.length) * MenuScreen.lineHeight) scrollY = scrollStart;

        int header = rectX + 20;
        int ylocal = rectY + 60;
        switch (mode) {
        case 0:
        case 1:
            break;
        case 2: // pick country
            font.drawString(g, App.game.countryNames[selected], textX, ylocal + 80, 1);
            g.setColor(0xFFFF00);
            for (byte i = 0; i < 16; ++i) {
                // Flag i sits in column i%4 and row i>>2, 25 by 19 pixels apart; flag 6 is at
                // rectX+70, rectY+79.
                int gx = rectX + 20 + (i % 4) * 25;
                int gy = rectY + 60 + (i >> 2) * 19;
                if (i == selected) {
                    g.setClip(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
                    g.fillRect(gx - App.separacionBanderas, gy - App.separacionBanderas, 28, 22);
                }
                // The flag sheet is a vertical strip. Shifting it up by i flag heights under a
                // one-flag clip shows only flag i.
                g.setClip(gx, gy, App.wBandera, App.hBandera);
                g.drawImage(img_banderas, gx, gy - i * App.hBandera, 20);
            }
            break;
        case 3:
            int py = rectY + (rectH >> 1) + 16;
            font.drawString(g, texts[3], header + 44 + 3, py, 1);
            // One clip spans both flags. Each draw shifts the strip to show the player's country
            // at header and the current opponent 66 pixels to the right.
            g.setClip(header, py, 176, App.hBandera);
            g.drawImage(img_banderas, header, py - App.game.playerCountry * App.hBandera, 20);
            g.drawImage(img_banderas, header + 66,
                    py - App.game.teamOrder[App.game.matchIndex] * App.hBandera, 20);
            break;
        case 4:
            break;
        }

        // The banner is drawn last with a full clip, so it frames the panel and covers any text
        // outside it.
        g.setClip(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
        g.drawImage(img_interfase, bannerX, bannerY, 20);
    }

    public final void setMode(byte m) {
        mode = m;
        switch (mode) {
        case 0: // rules
            layoutPanel(bannerX + 12, bannerY + 77, 163, 191, 0, 0, true, false);
            lines = App.loadLines("/rules.txt", App.font, rectW - 20, null);
            break;
        case 1: // about
            layoutPanel(bannerX + 12, bannerY + 77, 163, 191, 0, 0, true, false);
            lines = App.loadLines("/about.txt", App.font, rectW - 20, null);
            break;
        case 2: // pick country
            lines = App.loadLines(null, App.font, 100, texts[0]);
            layoutPanel(bannerX + 12, bannerY + 77, 163, 191, 0, 30, false, true);
            // The picker keeps the centred alignment from layoutPanel but moves the text anchor 70
            // pixels into the panel.
            textX = (short) (rectX + 20 + 50);
            selected = 0;
            break;
        case 3:
            layoutPanel(bannerX + 12, bannerY + 77, 163, 191, 0, 30, false, true);
            textX = (short) (rectX + 20 + 50);
            lines = App.loadLines(null, App.font, 100, texts[1] + " " + App.game.countryNames[App.game.teamOrder[App.game.matchIndex]] + "\n\n" + texts[2]);
            break;
        case 4: // final screen
            // The final mode puts its own image at the top as the banner and fills the screen
            // below it with the panel.
            bannerY = 0;
            img_interfase = Engine.loadImage("/final_scr");
            layoutPanel(0, img_interfase.getHeight(), Engine.instance.getWidth(), Engine.instance.getHeight() - img_interfase.getHeight(), 0, 0, true, true);
            lines = App.loadLines(null, App.font, rectW - 20, texts[4] + "\n" + texts[5] + "\n\n" + texts[6]);
            break;
        }
    }

    private void layoutPanel(int x, int y, int w, int h, int textOffset, int startScroll, boolean scrolls, boolean center) {
        rectX = (short) x;
        rectY = (short) y;
        rectW = (short) w;
        rectH = (short) h;
        // centerFlag is passed to BitmapFont.drawString as align, where 1 centres each line on
        // textX.
        if (center) {
            textX = (short) (rectX + (w >> 1));
            centerFlag = 1;
        } else {
            textX = (short) (rectX + textOffset);
            centerFlag = 0;
        }
        // Scrolling panels start with the text at the panel's bottom edge and move by vScroll each
        // frame; fixed panels stay at startScroll.
        if (scrolls) {
            scrollY = scrollStart = rectH;
            scrollSpeed = App.vScroll;
        } else {
            scrollY = scrollStart = (short) startScroll;
            scrollSpeed = 0;
        }
    }

    public final void setPaused(boolean p) {
        Engine.instance.running = !p;
    }
}
