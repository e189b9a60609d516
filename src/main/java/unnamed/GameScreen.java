/*
 * Base type for engine-driven screens: subclasses must supply init, paint and update. onShow and
 * onHide keep the visible flag, and the other hooks do nothing by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen
{
    public boolean visible = false;
    
    public abstract boolean init();
    
    public void onPause()
    {
    }
    
    public void onShow()
    {
        visible = true;
    }
    
    public void onHide()
    {
        visible = false;
    }
    
    public void setPaused(boolean p)
    {
    }
 
    public void onKeyPressed(int keyCode)
    {
    }
    
    public void onKeyReleased(int keyCode)
    {
    }
    
    public abstract void paint(Graphics g);
    
    public abstract void update();
    
}
