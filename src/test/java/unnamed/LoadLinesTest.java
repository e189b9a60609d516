/*
 * Checks App.loadLines: wrapping text to a pixel width with a BitmapFont, splitting only at
 * newlines when no font is given, and reading resource files, including one whose leading 0xFE
 * byte switches to 16-bit characters.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class LoadLinesTest extends Harness {
	@Test
	public void longLinesBreakAtTheLastSpaceAndCarryTheCutWord() {
		BitmapFont font = App.loadFont();
		int a = font.charAdvance('a');
		// The width holds five a's and a space, one a short of "aaa aaa", so each line breaks at
		// its space.
		String[] lines = App.loadLines(null, font, 5 * a + font.charAdvance(' '), "aaa aaa aaa");
		assertArrayEquals(new String[] { "aaa", "aaa", "aaa" }, lines);
		// With no space, "aaaa" at a width of two a's is cut after two characters, and the rest
		// goes to the next line.
		assertArrayEquals(new String[] { "aa", "aa" }, App.loadLines(null, font, 2 * a, "aaaa"));
	}

	@Test
	public void newlinesEndLinesWithoutAWidth() {
		assertArrayEquals(new String[] { "ab", "", "cd" }, App.loadLines(null, null, 0, "ab\n\ncd"));
		assertEquals("Tournament", App.loadLines("/menu.txt", null, 0, null)[0]);
	}

	@Test
	public void aLeadingFEByteReadsSixteenBitCharacters() {
		assertArrayEquals(new String[] { "Hi", "you" }, App.loadLines("/wide.txt", null, 0, null));
	}
}
