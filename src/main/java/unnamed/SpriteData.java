package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain holder for a sprite's placement and its frame lookup data.
 */
public final class SpriteData {
    public short x, y, width, height, depth;
    
    public Image sheet;
    
    public short frameX, frameIndex; 
    public short[][] frameTable;
}
