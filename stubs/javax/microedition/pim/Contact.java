/*
 * Stand-in for the JSR-75 contact: one line of the contacts file, the name first, then the phones.
 */
package javax.microedition.pim;

public class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;

    private final String[] fields;

    Contact(String[] fields) {
        this.fields = fields;
    }

    public int countValues(int field) {
        // Every field other than TEL counts one value here; JSR-75 counts zero for an empty field.
        return field == TEL ? fields.length - 1 : 1;
    }

    public String getString(int field, int index) {
        return fields[field == TEL ? index + 1 : index];
    }
}
