/*
 * Checks HistoryStore against a Robolectric application context: entries get ids from nextId, list
 * newest first, can be deleted one at a time or all together, and are capped at 300. Each test
 * opens a fresh store in @Before and closes it in @After.
 */
package app.timeconvert;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {

    private HistoryStore store;

    @Before
    public void open() {
        store = new HistoryStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        store.close();
    }

    private void add(String expression) {
        // Result and date are fixed, so only the expression tells the rows apart.
        store.insert(new HistoryEntry(store.nextId(), expression, "r", "today"));
    }

    @Test
    public void insertListsNewestFirstAndDeleteRemoves() {
        add("1h");
        add("2h");
        add("3h");
        ArrayList<HistoryEntry> all = store.getAll();
        assertEquals(3, all.size());
        assertEquals("3h", all.get(0).getExpression());
        assertEquals("1h", all.get(2).getExpression());

        // Deletes the middle entry ("2h") by its id, which leaves the other two in the same order.
        store.delete(all.get(1).getId());
        all = store.getAll();
        assertEquals(2, all.size());
        assertEquals("3h", all.get(0).getExpression());
        assertEquals("1h", all.get(1).getExpression());

        store.deleteAll();
        assertEquals(0, store.getAll().size());
        // After deleteAll, nextId starts again at 1.
        assertEquals(1, store.nextId());
    }

    @Test
    public void insertKeepsTheNewest300() {
        // 305 inserts with a cap of 300 drop the five oldest, "1s" to "5s", which leaves "6s" last
        // at index 299.
        for (int i = 1; i <= 305; i++) add(i + "s");
        ArrayList<HistoryEntry> all = store.getAll();
        assertEquals(300, all.size());
        assertEquals("305s", all.get(0).getExpression());
        assertEquals("6s", all.get(299).getExpression());
    }
}
