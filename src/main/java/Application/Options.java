/*
 * Keeps the settings and starred numbers in one 10000-byte record: byte 0 is the report flag, byte
 * 1 the vertical flag, and bytes from 2 hold the stars as text "~number|" per entry, with zeros
 * after. init zeroes the buffer and loads or creates the record; each setter and each star change
 * rewrites the whole record through save.
 */
package Application;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Options {
    private static boolean report;
    private static boolean vertical;
    private static byte[] data = new byte[10000];

    private static String phones = "";

    private static int recordID;
    private static RecordStore recordstore;
    private static RecordEnumeration re;

    public static void init() {
        for(int i = 0; i < data.length; i++) data[i] = 0;
        load();
    }

    private static void load() {
        try {
            recordstore = RecordStore.openRecordStore("MessagurApplication", true );
            re = recordstore.enumerateRecords(null, null, false);

            // An empty store gets a zeroed record, so a first run reads both flags false and no
            // stars.
            if ( re.numRecords() == 0 ) {
                recordID = recordstore.addRecord(data, 0, data.length);
            } else {
                recordID = re.nextRecordId();
            }

            data = recordstore.getRecord(recordID);
            report = data[0] == 1;
            vertical = data[1] == 1;

            phones = "";
            // Only positive bytes are kept, so the zero padding never reaches the text.
            for(int i = 2; i < data.length; i++)
                if (data[i] > 0) phones += (char) data[i];
       } catch (Exception e) {
            e.printStackTrace();
       }
    }

    private static void save() {
        data[0] = report ? (byte)1 : 0;
        data[1] = vertical ? (byte)1 : 0;
        for(int i = 0; i < phones.length(); i++) data[i + 2] = (byte) phones.charAt(i);
        // Zeroes the tail so a shorter list leaves no bytes from a longer earlier one.
        for(int i = phones.length() + 2; i < data.length; i++) data[i] = 0;
        try {
            recordstore.setRecord(recordID, data, 0, data.length);
        } catch (Exception e) { }
    }

    public static void addPhone(String value) {
        // The delimiters make the match exact: "~12|" does not match inside "~312|".
        if (phones.indexOf("~" + value + "|") >= 0) return;
        phones += "~" + value + "|";
        save();
    }

    public static void removePhone(String value) {
        if (phones.equals("~" + value + "|")) {
            phones = "";
            save();
            return;
        }
        // E.g. removing 12 from "~5|~12|~7|" finds i = 3 and joins "~5|" with "~7|".
        int i = phones.indexOf("~" + value + "|");
        if (i < 0)
            return;
        // ~<phone>|
        // ^i
        phones = phones.substring(0, i) + phones.substring(i + ("~" + value + "|").length());
        save();
    }

    public static boolean search(String value) {
        return (phones.indexOf("~" + value + "|") >= 0);
    }

    public static void setReport(boolean value) {
        report = value;
        save();
    }

    public static boolean getReport() {
        return report;
    }

    public static void setVertical(boolean value) {
        vertical = value;
        save();
    }

    public static boolean getVertical() {
        return vertical;
    }
}
