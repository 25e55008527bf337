/*
 * Booting on the test address book must show the list, with one row for each of its five numbers.
 */
package Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheListWithOneRowPerNumber() throws Exception {
        MainWindow list = Phone.boot();
        assertSame(list, Phone.current());
        assertEquals(5, list.contactsCount);
    }
}
