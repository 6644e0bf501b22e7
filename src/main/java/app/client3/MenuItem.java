/*
 * Represents a button or soft command with a label, an optional icon, a position, a size and an
 * action id. When fired, the id and data go to the listener if one is set, otherwise to the
 * current layout. update tests the pointer against the bounds padded by 3 px and fires once a
 * click with release lands inside.
 */
package app.client3;

import javax.microedition.lcdui.Image;

public  final class MenuItem{
	public    String     label;    
	public          String[]   lines;    
    public          int        id;
    public          ActionListener listener;
    public          Image      icon;
    public          int        x = 0;
    public          int        y = 0;
    public          int        width = BaseScreen.buttonWidth;
    public          int        height = BaseScreen.buttonHeight;
    private         boolean    hovered = false;
    public          Object     data;
	   
    /** Constructor with listener, id and position; the data argument is not stored. */
    public MenuItem(String label, ActionListener listener, int id, Object data, int x, int y) {
        this.label = label;
        this.id = id;
        this.listener = listener;
        this.data = null;
        this.x = x;
        this.y = y;
        // Size is reset to the default button dimensions regardless of the field initializers.
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
    }

    /** Constructor with listener. */
    public MenuItem(String label, ActionListener listener, int id, Object data) {
        this.label = label;
        this.id = id;
        this.listener = listener;
        this.data = data;
    }

    /** Constructor without listener. */
    public MenuItem(String label, int id, Object data) {
        this.label = label;
        this.id = id;
        this.data = data;
    }

    public MenuItem(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public MenuItem(String label, int x, int y) {
        this.label = label;
        this.id = 0;
        this.x = x;
        this.y = y;
    }
    
    public final void fire(){
        // Ids of 0 or less never dispatch, so items built with the (label, x, y) constructor only
        // display.
        if (id > 0){
            if (listener != null) {
                listener.onAction(id, data);
            } else {
                Layout.current().performAction(id, data);
            }
        }
    }
    
    public final void paint(Graphics g){
    	if(icon != null) {
    		// The icon is drawn with anchor 3 at a point offset by half its width and height, and
    		// it replaces both the background and the label.
    		g.drawImage(icon, x + Graphics.getImageWidth(icon)/2, y + Graphics.getImageHeight(icon)/2, 3);
    	} else {
    		if(label != "") {
            // While the pointer is held on the item, the pressed image is shown instead of the
            // normal one.
            if(!hovered) {
		      	    g.drawImage(Layout.buttonImage, x, y, 0);
		            } else {
		            g.drawImage(Layout.buttonPressedImage, x, y, 0);	
				}
        	}
            // Label text is drawn 36 px right of and 6 px below the item origin.
            FontRenderer.buttonFont.drawString(g,label,x+36,y+6, 2);
    	}
    }
    
    public final boolean checkHit(){
        hovered = false;
        // The hit area grows by 3 px on each side; a 60x20 item at (10,10) accepts points from
        // (7,7) to (73,33).
        if(PointerState.isPointerIn(x - 3, y - 3, width + 3*2, height + 3*2)){
            if(PointerState.pointerDown) hovered = true;
            if(PointerState.pointerClick && PointerState.pointerReleased) return true;
        }
        return false;
    }
     
    public final void update(){
        // Items with x or y at 0 or less are never hit-tested here. After firing, pointerDown and
        // hovered are cleared.
        if (x > 0 && y > 0 && checkHit()){
            fire();
            PointerState.pointerDown = false;
            hovered = false;
        }
    }

}
