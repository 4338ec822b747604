package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.alvenor.awards.Host;
import com.alvenor.awards.charge.PaidChargeHost.PaidBillingService;
import com.alvenor.awards.db.InAppListDB;
import com.android.vending.billing.UnpaidBillingService;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServers;

/** Google Play purchase behind its checks: the stand-in billing answers unpaid; a paid purchase fails the signature check. */
@RunWith(RobolectricTestRunner.class)
public class InappGoogleTest {
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = Host.servers();
        Host.loginAs(servers, "fan@awards.example");
        PaidChargeHost.installPlayServices();
        FirebaseFirestore.getInstance().clearStoredDocuments();
    }

    private InappGoogleActivity open(int skuType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InappGoogleActivity.class).putExtra("skuType", skuType);
        return Robolectric.buildActivity(InappGoogleActivity.class, intent).setup().get();
    }

    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("com.alvenor.awards." + key, "");
    }

    private static List<Map<String, Object>> auditLog() {
        return new java.util.ArrayList<>(FirebaseFirestore.getInstance().getStoredDocuments("AndroidInappLog").values());
    }

    private void assertNothingStoredOrSent() {
        assertTrue(new InAppListDB(RuntimeEnvironment.getApplication()).selectForServer("10001").isEmpty());
        assertTrue(servers.requestsTo("/api/charge/inapp/android").isEmpty());
    }

    @Test
    public void paidPurchaseFailsTheSignatureCheckAndNothingIsStoredOrSent() throws Exception {
        PaidBillingService billing = PaidChargeHost.registerBilling(new PaidBillingService(RuntimeEnvironment.getApplication()));
        InappGoogleActivity activity = open(1);
        Host.waitUntil("buy intent", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals("awards_point_02", billing.sku);
        assertEquals(pref("PaymentPayLoad1"), billing.payload);

        PaidChargeHost.answerPurchaseScreen(activity, billing);

        String message = Host.dialogMessage();
        assertTrue(message, message.startsWith("Error: Error purchasing: ") && message.contains("-1003"));
        assertNothingStoredOrSent();
        List<Map<String, Object>> log = auditLog();
        assertEquals(2, log.size());
        assertEquals("cancel", log.get(1).get("state"));
        assertTrue(((String) log.get(1).get("errMessage")).contains("Signature verification failed"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("finish after OK", activity::isFinishing);
    }

    @Test
    public void ownedItemWithoutValidSignatureFailsTheInventoryAndNoBillingServiceFailsTheSetup() throws Exception {
        PaidBillingService billing = new PaidBillingService(RuntimeEnvironment.getApplication());
        billing.owns = true;
        PaidChargeHost.registerBilling(billing);
        InappGoogleActivity owned = open(0);
        Host.waitUntil("inventory error", () -> Host.dialogMessage() != null);
        assertTrue(Host.dialogMessage(), Host.dialogMessage().startsWith("Error: Failed to query inventory: "));
        assertNull(billing.sku);
        assertNothingStoredOrSent();
        owned.finish();

        PaidChargeHost.registerBilling(null);
        open(0);
        Host.waitUntil("setup error", () -> Host.dialogMessage() != null && Host.dialogMessage().startsWith("Error: Problem setting up"));
        assertEquals(4, auditLog().size());
    }

    @Test
    public void unpaidUserCancelEndsSilentlyWithClickAndCancelRecords() throws Exception {
        UnpaidBillingService billing = PaidChargeHost.registerBilling(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
        InappGoogleActivity activity = open(5);
        Host.waitUntil("buy intent", () -> shadowOf(activity).getLastIntentSenderRequest() != null);

        PaidChargeHost.answerPurchaseScreen(activity, billing);

        assertTrue(activity.isFinishing());
        assertNull(Host.dialogMessage());
        List<Map<String, Object>> log = auditLog();
        assertEquals(2, log.size());
        String[] states = {"click", "cancel"};
        String[] errors = {"", "User Cancel"};
        for (int i = 0; i < 2; i++) {
            Map<String, Object> record = log.get(i);
            assertEquals(states[i], record.get("state"));
            assertEquals(errors[i], record.get("errMessage"));
            assertEquals("awards_point_06", record.get("productId"));
            assertEquals("10001", record.get("userCode"));
            assertEquals("fan@awards.example", record.get("email"));
            assertEquals("android", record.get("os"));
            assertEquals("", record.get("transactionId"));
            assertEquals("", record.get("receipt"));
            assertTrue(((String) record.get("processId")).matches("10001\\d{14}"));
            assertFalse(((String) record.get("createDate")).isEmpty());
        }
        assertNothingStoredOrSent();
    }
}
