/*
 * Checks BitmapFont measuring and drawing with the font app.App loads. The width test shows that
 * the acute accent and an unmapped code add nothing to a string. The alignment test draws text in
 * white on black and compares where the first ink lands for each anchor.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.App;

public class BitmapFontTest extends Harness {
	private final BitmapFont font = App.loadFont();

	@Test
	public void widthsSkipTheAccentAndUnknownCodes() {
		// The last glyph adds the byte at charIndex + 2 of its entry, not its advance, so "ab"
		// measures a's advance plus that byte of b.
		int ab = font.charAdvance('a') + font.glyphData[font.charIndex['b'] + 2];
		assertEquals(ab, font.stringWidth("ab"));
		assertEquals(ab, font.stringWidth("a\u00b4b"));
		assertEquals(ab, font.stringWidth("a\u00c8b"));
		assertEquals(0, font.stringWidth(""));
	}

	/** Leftmost and topmost lit pixel of the text drawn at (100, 30) on black. */
	private int[] inkAt(String s, int align) {
		Image img = Image.createImage(240, 60);
		Graphics gr = img.getGraphics();
		gr.setColor(0);
		gr.fillRect(0, 0, 240, 60);
		font.drawString(gr, s, 100, 30, align);
		int[] rgb = new int[240 * 60];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 60);
		int left = 240, top = 60;
		// getRGB filled rows 240 wide, so pixel i sits at column i % 240 and row i / 240; masking
		// drops alpha and keeps only colour.
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) != 0) {
				left = Math.min(left, i % 240);
				top = Math.min(top, i / 240);
			}
		return new int[] { left, top };
	}

	@Test
	public void alignmentCentresAndRightAlignsByTheWidth() {
		int[] plain = inkAt("HH", 0);
		int w = font.stringWidth("HH");
		// Anchor 1 moves the ink left by half the width, and anchor 2 by twice that half, so an
		// odd width rounds the same way in both.
		assertEquals(plain[0] - (w >> 1), inkAt("HH", 1)[0]);
		assertEquals(plain[0] - 2 * (w >> 1), inkAt("HH", 2)[0]);
		assertEquals(plain[1] - (font.lineHeight >> 1), inkAt("HH", 16)[1]);
		assertArrayEquals("a 16-bit code draws as its low byte", plain, inkAt("\u0148H", 0));
	}
}
