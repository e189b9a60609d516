/*
 * Fields only, with no behaviour: a sprite's sheet, dimensions, pivot and frame table.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteData {
    public short id, width, height, pivotX, pivotY;
    
    public Image sheet;
    
    public short sourceX, sourceY; 
    public short[][] frameTable;
}
