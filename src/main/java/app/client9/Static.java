package app.client9;

import java.util.Vector;

/**
 * Registry of the classes that have loaded, by the id each passes in its static block.
 */
public final class Static {
    public static final Vector classes = new Vector();

    public static void regClass(int id) {
        // Duplicates are kept, in the order of registration.
        classes.addElement(new Integer(id));
    }
}
