/*
 * Draws up to 20 static debug entries as outlined text, one per row from the screen's top-left
 * corner, over whatever the caller drew. LabeledValue entries show as :key=value, others through
 * toString, and null slots leave their row empty.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugOverlay {
	public static Object[] entries = new Object[20]; 
	
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static final void drawShadowedText(Graphics g, String text, int x, int y) {
		final int BLACK = 0, WHITE = 0xFFFFFF;
		
		// Black copies one pixel left, right, up and down, with white on top, give a dark outline.
		g.setColor(BLACK);
		g.drawString(text, x - 1, y, Graphics.TOP|Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP|Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP|Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP|Graphics.LEFT);

		g.setColor(WHITE);
		g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
	}
	
	public static final void render(Graphics g) {
		Font callerFont = g.getFont();
		g.setFont(font);
		
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		
		final int transX = g.getTranslateX();
		final int transY = g.getTranslateY();
		
		// Translation is zeroed and the clip widened to the full screen so rows land at screen
		// coordinates; font, clip and translation are all restored afterwards.
		g.translate(-transX, -transY);
		g.setClip(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
		
		for (int i = 0; i < entries.length; ++i) {
			if (entries[i] == null) continue;
			if (entries[i] instanceof LabeledValue) {
				LabeledValue v = (LabeledValue) entries[i];	
				drawShadowedText(g, ":" + v.getKey() + "=" + v.getValue(), 0, i * font.getHeight());
			}
			else drawShadowedText(g, entries[i].toString(), 0, i * font.getHeight());
		}
		
		g.translate(transX, transY);
		g.setClip(clipX, clipY, clipW, clipH);
		g.setFont(callerFont);
	}
}
