/*
 * Loads sprite sheets through SpriteSheet.load, given a sheet resource, an optional palette and an
 * id range, with -1, -1 for all frames. The tests check the frame count and image size, a
 * transparent corner and a palette colour, filtering by range, and linked frames sharing one
 * image.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteSheetTest extends Harness {
	@Test
	public void framesAreBuiltAsPngsInTheExternalPalette() throws Exception {
		SpriteSheet s = new SpriteSheet().load("/player.s", "/ju3.pco", -1, -1);
		assertEquals(29, s.frames.length);
		SpriteData f = s.frames[0];
		assertEquals(16, f.sheet.getWidth());
		assertEquals(44, f.sheet.getHeight());
		int[] px = new int[2];
		f.sheet.getRGB(px, 0, 1, 0, 0, 1, 1);
		f.sheet.getRGB(px, 1, 1, 8, 15, 1, 1);
		// The top byte after >>> 24 is alpha, so 0 means the corner pixel is fully transparent.
		assertEquals(0, px[0] >>> 24);
		assertEquals(0xFFE02020, px[1]);
	}

	@Test
	public void aFrameRangeKeepsOnlyThoseIds() throws Exception {
		SpriteSheet s = new SpriteSheet().load("/player.s", "/ju0.pco", 5, 9);
		assertEquals(5, s.frames.length);
		assertEquals(5, s.frames[0].id);
		assertEquals(9, s.frames[4].id);
	}

	@Test
	public void linkedFramesShareTheirTargetsImage() throws Exception {
		SpriteSheet s = new SpriteSheet().load("/linked.s", null, -1, -1);
		assertEquals(2, s.frames.length);
		assertSame(s.frames[0].sheet, s.frames[1].sheet);
		// The linked frame keeps its own sourceX of 2 into the shared image, which is 4 pixels
		// wide.
		assertEquals(2, s.frames[1].sourceX);
		assertEquals(4, s.frames[0].sheet.getWidth());
		assertArrayEquals(new short[] { 1, 2, 3, 4 }, s.frames[0].frameTable[0]);
	}
}
