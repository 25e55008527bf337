/*
 * Stand-in for the phone book (JSR-75 PIM), which MicroEmulator lacks. The contacts are read from
 * the UTF-8 text file named by the system property "contacts", one contact a line:
 * name;phone;phone...
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    /**
     * Both arguments are ignored here; JSR-75 opens the list of the given type and mode.
     */
    public ContactList openPIMList(int pimListType, int mode) throws IOException {
        Vector contacts = new Vector();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(System.getProperty("contacts")), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() > 0) contacts.addElement(new Contact(line.split(";")));
            }
        } finally {
            in.close();
        }
        return new ContactList(contacts);
    }
}
