/*
 * Checks InAppListDB, a local record of store purchases: insert returns true for a new order id
 * and false for a repeated one, selectForServer lists one user's unprocessed purchases, and
 * updateIsProcessed marks an order id and returns how many rows changed.
 */
package com.alvenor.awards.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppListDBTest {

    /**
     * A new InAppListDB is made for each test instance.
     */
    private final InAppListDB db = new InAppListDB(RuntimeEnvironment.getApplication());

    @Test
    public void insertedPurchaseIsListedForServerUntilProcessed() {
        assertTrue(db.insert("U100", "GPA.1", "vote_10", "token-1"));
        assertTrue(db.insert("U200", "GPA.2", "vote_20", "token-2"));

        ArrayList<InAppDbInfo> pending = db.selectForServer("U100");
        assertEquals(1, pending.size());
        InAppDbInfo info = pending.get(0);
        assertEquals("GPA.1", info.orderId);
        assertEquals("vote_10", info.sku);
        assertEquals("token-1", info.token);
        // createDate is stored as "yyyy-MM-dd HH:mm:ss" text.
        assertTrue(info.createDate.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        assertEquals(1, db.updateIsProcessed("GPA.1"));
        // A processed purchase is no longer listed for the server.
        assertTrue(db.selectForServer("U100").isEmpty());
        // An unknown order id changes no rows and does not throw.
        assertEquals(0, db.updateIsProcessed("GPA.unknown"));
    }

    @Test
    public void sameOrderIdIsRefusedTheSecondTime() {
        assertTrue(db.insert("U100", "GPA.7", "vote_10", "token-7"));
        // The repeat keeps the first row: its sku stays vote_10, not vote_50.
        assertFalse(db.insert("U100", "GPA.7", "vote_50", "token-8"));

        ArrayList<InAppDbInfo> pending = db.selectForServer("U100");
        assertEquals(1, pending.size());
        assertEquals("vote_10", pending.get(0).sku);
    }
}
