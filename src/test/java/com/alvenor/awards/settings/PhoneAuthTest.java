/*
 * Tests phone verification: starting it from my page, picking a country from a searchable list,
 * requesting an SMS code, catching the code from an incoming SMS broadcast, and committing it.
 * @Before marks the stub user's phone as unverified so that my page offers the check.
 * phoneFromMyPage grants the SMS permission and reports the grant to the screen, and it keeps
 * myPage for the test that returns the result there. countries and pickKorea open the country
 * screen, wait on its recycler list and return the chosen country as a result.
 */
package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.message;
import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.tap;
import static com.alvenor.awards.settings.AccountHost.text;
import static com.alvenor.awards.settings.AccountHost.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseSwipeRefreshRecyclerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PhoneAuthTest {
    private StubServers servers;
    /**
     * Set by phoneFromMyPage; the first test hands the phone screen's result back to this page.
     */
    private MyPageActivity myPage;

    @Before
    public void startServers() {
        servers = Host.servers();
        // Runs before login, so the account caches an unverified phone and my page shows the phone
        // check button.
        servers.voteApi.user("fan@awards.example").addProperty("IsPhoneAuth", "N");
    }

    /** My page of an unverified account starts the phone check for result; the user allows SMS. */
    private PhoneAuthActivity phoneFromMyPage() {
        tap(AccountHost.settingsTabLoggedIn(servers), R.id.layoutContentLogin);
        myPage = Host.nextStarted(MyPageActivity.class);
        assertEquals(message("account_my_page_phone_not_verified"), text(myPage, R.id.txtMyPagePhone));
        tap(myPage, R.id.btnMyPagePhoneAuth);
        PhoneAuthActivity phone = Host.nextStarted(PhoneAuthActivity.class);
        // The permission is granted on the application, and the grant is also delivered to the
        // screen's callback as if the user had answered the system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        phone.onRequestPermissionsResult(1111, new String[] {Manifest.permission.RECEIVE_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
        return phone;
    }

    private SelectCountryNumberActivity countries(PhoneAuthActivity phone) {
        tap(phone, R.id.txtCountryNumber);
        SelectCountryNumberActivity select = Host.nextStarted(SelectCountryNumberActivity.class);
        // Four rows mean the stub server's country list has finished loading.
        Host.waitUntil("country list", () -> list(select).getChildCount() == 4);
        return select;
    }

    private static RecyclerView list(SelectCountryNumberActivity select) {
        // The list sits in a fragment's recycler view, so it is looked up through the fragment
        // manager on each call.
        return ((BaseSwipeRefreshRecyclerFragment) select.getSupportFragmentManager().findFragmentById(R.id.fragSwipeRefreshRecycler)).getRecyclerView();
    }

    private void pickKorea(PhoneAuthActivity phone, String search) {
        SelectCountryNumberActivity select = countries(phone);
        type(select, R.id.edtSearch, search);
        // Filtering must leave a single row before that row is clicked.
        Host.waitUntil("search", () -> list(select).getChildCount() == 1);
        list(select).getChildAt(0).performClick();
        // The choice returns to the phone screen as a result and shows as the dial code followed
        // by the country name.
        AccountHost.returnResult(phone, select);
        assertEquals("+82 Korea, Republic of", text(phone, R.id.txtCountryNumber));
    }

    @Test
    public void phoneCheckFromMyPagePicksTheCountryCatchesTheSmsCodeAndRefreshesMyPage() {
        PhoneAuthActivity phone = phoneFromMyPage();
        pickKorea(phone, "kor");
        type(phone, R.id.edtPhoneNumber, "1098765432");
        tap(phone, R.id.btnPhoneAuthRequest);
        // The code is keyed by the full number without the plus: 82 followed by 1098765432.
        String code = AccountHost.sentCode(servers, "821098765432");
        Host.waitUntil("toast", () -> "We sent a verification code to +821098765432.".equals(ShadowToast.getTextOfLatestToast()));
        // Takes the text of the last outbox entry; broadcasting it as a received SMS lets the
        // screen fill in the code on its own.
        String sms = servers.outbox.get(servers.outbox.size() - 1)[1];
        RuntimeEnvironment.getApplication().sendBroadcast(AccountHost.smsReceived("8215880000", sms));
        Host.waitUntil("code filled in", () -> code.equals(text(phone, R.id.edtAuthCode)));

        tap(phone, R.id.btnPhoneAuthCommit);
        Host.waitUntil("verified", phone::isFinishing);
        // Committing the code caches "Y" locally.
        assertEquals("Y", pref("IsPhoneNumberAuth"));
        // Returning the result to my page refreshes its phone row and hides the check button.
        AccountHost.returnResult(myPage, phone);
        assertEquals("Verified 1098765432 (KR)", text(myPage, R.id.txtMyPagePhone));
        assertEquals(View.GONE, myPage.findViewById(R.id.btnMyPagePhoneAuth).getVisibility());
    }

    @Test
    public void countrySearchMatchesNameOrCodeAndPullToRefreshReloadsTheList() throws Exception {
        SelectCountryNumberActivity select = countries(phoneFromMyPage());
        // "8" matches three countries by dial code, and "UNITED" matches one by name.
        type(select, R.id.edtSearch, "8");
        assertEquals(3, list(select).getAdapter().getItemCount());
        type(select, R.id.edtSearch, "UNITED");
        assertEquals(1, list(select).getAdapter().getItemCount());

        type(select, R.id.edtSearch, "");
        // With the search cleared, removing one country on the server means a reload shows three
        // rows instead of four.
        servers.voteApi.data.getAsJsonArray("countryCodes").remove(2);
        SwipeRefreshLayout swipe = ((BaseSwipeRefreshRecyclerFragment) select.getSupportFragmentManager()
                .findFragmentById(R.id.fragSwipeRefreshRecycler)).getSwipeRefreshLayout();
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh(); // the user pulls the list down
        Host.waitUntil("reloaded", () -> list(select).getAdapter().getItemCount() == 3);
    }

    @Test
    public void phoneChecksComeInOrderAndAWrongSmsCodeShowsTheServerMessage() {
        PhoneAuthActivity phone = phoneFromMyPage();
        // Checks run in order: country, then an empty number, then characters that are not digits,
        // such as the dash in "10-9876".
        tap(phone, R.id.btnPhoneAuthRequest);
        assertEquals(message("alert_country_code_empty"), Host.dialogMessage());
        pickKorea(phone, "+82");
        tap(phone, R.id.btnPhoneAuthRequest);
        assertEquals(message("alert_phone_number_empty"), Host.dialogMessage());
        type(phone, R.id.edtPhoneNumber, "10-9876");
        tap(phone, R.id.btnPhoneAuthRequest);
        assertEquals(message("alert_invalid_digits"), Host.dialogMessage());

        type(phone, R.id.edtPhoneNumber, "1098765432");
        tap(phone, R.id.btnPhoneAuthRequest);
        // A four-digit code other than the one sent, so only the server can reject it.
        type(phone, R.id.edtAuthCode, AccountHost.sentCode(servers, "821098765432").equals("0000") ? "1111" : "0000");
        tap(phone, R.id.btnPhoneAuthCommit);
        AccountHost.waitForDialog("The verification code is wrong.");
        // The server still holds the phone as unverified.
        assertEquals("N", servers.voteApi.user("fan@awards.example").get("IsPhoneAuth").getAsString());
    }
}
