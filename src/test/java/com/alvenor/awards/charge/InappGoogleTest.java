/*
 * Drives InappGoogleActivity against a billing service that the test binds in Google Play's place,
 * one that reports a paying user. The purchase that service returns carries a signature the app
 * cannot verify. Each path must therefore end in an error dialog, with nothing written to
 * InAppListDB and no request to the charge endpoint, while the failures still reach the Firestore
 * audit collection. setUp signs the seeded user in and empties the stored Firestore documents, so
 * each test counts only its own audit entries.
 */
package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.alvenor.awards.Host;
import com.alvenor.awards.charge.PaidChargeHost.PaidBillingService;
import com.alvenor.awards.db.InAppListDB;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServers;

/** Google Play purchase behind its checks: billing set to paid by the test, the signature check fails (the unpaid path: ChargePaidTest). */
@RunWith(RobolectricTestRunner.class)
public class InappGoogleTest {
    private StubServers servers;

    @Before
    public void setUp() {
        servers = Host.servers();
        Host.loginAs(servers, "fan@awards.example");
        FirebaseFirestore.getInstance().clearStoredDocuments();
    }

    private InappGoogleActivity open(int skuType) {
        // The activity reads which product to buy from the skuType extra; setup() takes it through
        // create, start and resume before the test continues.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InappGoogleActivity.class).putExtra("skuType", skuType);
        return Robolectric.buildActivity(InappGoogleActivity.class, intent).setup().get();
    }

    private static String pref(String key) {
        // Keys are stored with the app's package prefix, and an absent key reads as an empty
        // string.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("com.alvenor.awards." + key, "");
    }

    private static List<Map<String, Object>> auditLog() {
        // Copies the audit collection's stored documents into a list so tests can count and index
        // them.
        return new java.util.ArrayList<>(FirebaseFirestore.getInstance().getStoredDocuments("AndroidInappLog").values());
    }

    private void assertNothingStoredOrSent() {
        // Both stores must stay empty: no local purchase row for user 10001 and no call to the
        // server's Android in-app endpoint.
        assertTrue(new InAppListDB(RuntimeEnvironment.getApplication()).selectForServer("10001").isEmpty());
        assertTrue(servers.requestsTo("/api/charge/inapp/android").isEmpty());
    }

    @Test
    public void paidPurchaseFailsTheSignatureCheckAndNothingIsStoredOrSent() throws Exception {
        // The paid service is bound before the activity opens, so the activity's bind reaches it
        // and its buy request is recorded in sku and payload.
        PaidBillingService billing = PaidChargeHost.registerBilling(new PaidBillingService(RuntimeEnvironment.getApplication()));
        InappGoogleActivity activity = open(1);
        // Waits until the activity has launched the purchase screen through an IntentSender.
        Host.waitUntil("buy intent", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // skuType 1 must map to awards_point_02, and the payload sent to Play must be the one the
        // activity kept under PaymentPayLoad1 for its later check.
        assertEquals("awards_point_02", billing.sku);
        assertEquals(pref("PaymentPayLoad1"), billing.payload);

        // Feeds the paid answer back through onActivityResult; its signature then fails
        // verification.
        PaidChargeHost.answerPurchaseScreen(activity, billing);

        String message = Host.dialogMessage();
        // The dialog text must start with the purchase-error prefix and also carry -1003; the
        // assertion message shows the text if it fails.
        assertTrue(message, message.startsWith("Error: Error purchasing: ") && message.contains("-1003"));
        assertNothingStoredOrSent();
        List<Map<String, Object>> log = auditLog();
        // Two audit entries result, and the second holds state cancel with the signature error.
        assertEquals(2, log.size());
        assertEquals("cancel", log.get(1).get("state"));
        assertTrue(((String) log.get(1).get("errMessage")).contains("Signature verification failed"));
        // Confirming the error dialog is what finishes the activity.
        ChargeTab.confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownedItemWithoutValidSignatureFailsTheInventoryAndNoBillingServiceFailsTheSetup() throws Exception {
        PaidBillingService billing = new PaidBillingService(RuntimeEnvironment.getApplication());
        // With owns set, getPurchases lists awards_point_01 with the unverifiable signature, so
        // the inventory query fails.
        billing.owns = true;
        PaidChargeHost.registerBilling(billing);
        InappGoogleActivity owned = open(0);
        Host.waitUntil("inventory error", () -> Host.dialogMessage() != null);
        assertTrue(Host.dialogMessage(), Host.dialogMessage().startsWith("Error: Failed to query inventory: "));
        // sku stays null because getBuyIntent was never called: the flow stopped before any
        // purchase.
        assertNull(billing.sku);
        assertNothingStoredOrSent();
        // The first activity is finished so that the second run starts on its own.
        owned.finish();

        // A null service is registered for the bind intent, so the activity gets no billing
        // service and its setup fails.
        PaidChargeHost.registerBilling(null);
        open(0);
        // Checking the prefix keeps the earlier inventory-error message from satisfying the wait.
        Host.waitUntil("setup error", () -> Host.dialogMessage() != null && Host.dialogMessage().startsWith("Error: Problem setting up"));
        // The audit log was cleared only in setUp, so the four entries span both failed starts
        // together.
        assertEquals(4, auditLog().size());
    }
}
