/*
 * Base for screens: paint is required, while onShow, onHide, update, onKey and onPause default to
 * doing nothing.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public void onShow() {
        
    }

    public void onHide() {
        
    }

    public abstract void paint(Graphics graphics);

    public void update(long deltaTime) {
        
    }

    public void onKey(int key) {
        
    }

    public void onPause() {
        
    }

}
