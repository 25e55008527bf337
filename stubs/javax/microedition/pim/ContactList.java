/*
 * Stand-in for the JSR-75 contact list: the contacts that PIM read from the text file.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
    private final Vector contacts;

    ContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() {
        return contacts.elements();
    }

    /** PIM.openPIMList has already read and closed the file, so nothing is left to release. */
    public void close() {
    }
}
