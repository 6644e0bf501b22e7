package app.client9;

import java.util.Vector;

/**
 * Records the id of each class whose statics were set up by its cinitclone().
 */
public final class ClassInit {
    public static final Vector initialized = new Vector();

    public static void init(int id) {
        // Duplicates are kept, so an id recorded twice appears twice.
        initialized.addElement(new Integer(id));
    }
}
