/*
 * Loads a font resource into an atlas image plus per-glyph records, then draws strings by clipping
 * each glyph's cell out of the atlas. stringWidth and drawString share the glyph tables, and
 * drawString calls stringWidth for horizontal alignment. An acute accent (character 180) adds no
 * width and is drawn over the next glyph. No other method may be called after release.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public Image atlas;
    public byte[] glyphData;
    public short[] charIndex;

    public int accentIndex, lineHeight;

    public BitmapFont(String fontPath) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fontPath));
            in.readByte();
            int imgLen = in.readInt();
            byte[] imgData = new byte[imgLen];
            Engine.readFully(in, imgData, 0, imgLen);
            atlas = Image.createImage(imgData, 0, imgLen);

            int numGlyphs = (in.readByte() & 255) + 1;
            glyphData = new byte[numGlyphs * 6];
            charIndex = new short[256];
            lineHeight = 0;

            // Each record is six signed bytes: atlas x, atlas y, width, height, vertical offset
            // from the pen y, and advance. lineHeight ends as the tallest height, and a code
            // listed twice keeps its last record.
            for (int i = 0; i < numGlyphs; ++i) {
                int off = i * 6;
                int code = in.readByte() & 255;
                glyphData[off + 0] = in.readByte();
                glyphData[off + 1] = in.readByte();
                glyphData[off + 2] = in.readByte();
                glyphData[off + 3] = in.readByte();
                if (glyphData[off + 3] > lineHeight) lineHeight = glyphData[off + 3];
                glyphData[off + 4] = in.readByte();
                glyphData[off + 5] = in.readByte();
                charIndex[code] = (short) off;
            }
            in.close();
            // Character 180 (acute accent) is looked up by accentIndex. Any character absent from
            // the file maps to offset 0, the first glyph.
            accentIndex = charIndex[180];
        } catch (Exception e) { }
    }

    public final int charAdvance(char ch) {
        return glyphData[charIndex[ch & 255] + 5];
    }

    public final int stringWidth(String s) {
        int total = 0;
        int idx = 0;
        int len = s.length();
        while (len != 0) {
            short base = charIndex[s.charAt(idx) & 255];
            // Every character but the last adds its advance, and the last adds its glyph width, so
            // trailing spacing is left out; for example, advance 6 then width 4 gives 10.
            // Characters whose record offset equals accentIndex add nothing.
            if (base != accentIndex)
                total += len > 1 ? glyphData[base + 5] : glyphData[base + 2];
            ++idx;
            --len;
        }
        return total;
    }

    public final void drawString(Graphics g, String s, int x, int y, int align) {
        boolean accentPending = false;
        // The low nibble of align multiplies half the width, so 1 centres and 2 right-aligns; a
        // width of 40 with align 1 moves x left by 20. The high nibble does the same for y with
        // half of lineHeight.
        if ((align & 15) != 0) x -= (stringWidth(s) >> 1) * (align & 15);
        if ((align & 0xF0) != 0) y -= (lineHeight >> 1) * (align >> 4 & 15);

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int idx = 0;
        int len = s.length();
        while (len != 0) {
            char c = s.charAt(idx);
            // an acute accent is not advanced over; it is drawn on top of the following glyph
            if (c != 180) {
                short base = charIndex[c & 255];
                // The caller's clip is restored before each intersection so one glyph's clip never
                // narrows the next. The whole atlas is then drawn shifted so that only this
                // glyph's cell falls inside the clip.
                g.setClip(cx, cy, cw, ch);
                g.clipRect(x, y + glyphData[base + 4], glyphData[base + 2], glyphData[base + 3]);
                g.drawImage(atlas, x - glyphData[base], y + glyphData[base + 4] - glyphData[base + 1], 0);
                if (accentPending) {
                    // The accent's advance is right-aligned with the base glyph's advance, and the
                    // accent uses its own vertical offset.
                    int sx = x + glyphData[base + 5] - glyphData[accentIndex + 5];
                    int sy = y + glyphData[accentIndex + 4];
                    g.setClip(cx, cy, cw, ch);
                    g.clipRect(sx, sy, glyphData[accentIndex + 2], glyphData[accentIndex + 3]);
                    g.drawImage(atlas, sx - glyphData[accentIndex], sy - glyphData[accentIndex + 1], 0);
                    accentPending = false;
                }
                x += glyphData[base + 5];
            } else accentPending = true;
            ++idx;
            --len;
        }
        g.setClip(cx, cy, cw, ch);
    }

    public final void release() {
        glyphData = null;
        charIndex = null;
        atlas = null;
    }
}
