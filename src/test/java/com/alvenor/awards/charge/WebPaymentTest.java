/*
 * Drives the payment choice list, the web payment page and the Valtalio shop page under
 * Robolectric against the stub servers, with the PostingWebView shadow recording the URL and body
 * each page POSTs. Each test gets new stub servers from setUp, and restoreLocale puts back the
 * default locale that choosePayType changes, because the choice labels follow the locale. A test
 * builds a choice screen, reads its rows with labels, taps one with tap, then checks the next
 * started intent or the posted form, split into sorted fields by form. The link test instead feeds
 * URLs to the page's WebViewClient and checks what each one starts.
 */
package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.charge.PaidChargeHost.PostingWebView;
import com.alvenor.awards.settings.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import stub.server.StubServers;

/** Payment choice (SelectPayTypeActivity), the web payment (InappInicisActivity) and the Valtalio POST page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class WebPaymentTest {
    /**
     * Read when the test instance is built, before any test calls Locale.setDefault, so
     * restoreLocale can put it back; the default locale is JVM-wide and would otherwise carry into
     * later tests.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Replaced before each test; loginAs writes the logged-in user into these servers.
     */
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = Host.servers();
        // The Play gate test removes com.google.android.gms, and the other Google in-app tap
        // expects a start, so the package must be present at the start of each test.
        ChargeTab.installPlayServices();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The locale is set before the activity is built because the rows depend on it: the same kind
     * of screen gives three Korean rows, two or five rows in other locales.
     */
    private static SelectPayTypeActivity choosePayType(Locale language, int skuType) {
        Locale.setDefault(language);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPayTypeActivity.class).putExtra("SKU_TYPE", skuType);
        // setup() runs create, start and resume, so the list is filled when the activity is
        // returned.
        return Robolectric.buildActivity(SelectPayTypeActivity.class, intent).setup().get();
    }

    private static List<String> labels(Activity activity) {
        // Each row is read with getItemAtPosition and cast, so the adapter's items must be Strings
        // or the cast throws.
        ListView list = activity.findViewById(R.id.listCustomAlert);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add((String) list.getItemAtPosition(i));
        }
        return labels;
    }

    private static void tap(Activity activity, String label) {
        ListView list = activity.findViewById(R.id.listCustomAlert);
        // The label must be one of the rows; otherwise indexOf gives -1 and the click goes to a
        // missing child at position -1.
        int position = labels(activity).indexOf(label);
        list.performItemClick(list.getChildAt(position), position, position);
        // The condition is already true, so the wait ends at Host's first check.
        Host.waitUntil("tap on " + label, () -> true);
    }

    private static Intent nextStarted() {
        // Each call takes the next intent off the application's started-activity queue, so a test
        // reads starts in the order they happened, and a second call does not return the same
        // intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The form a POST carried, as the page's server reads it. */
    private static Map<String, String> form(String body) {
        // A TreeMap keeps the keys sorted, so toString gives a fixed order whatever order the page
        // posted: for example "UserCode=10001&Product=pg_point_04&PayMethod=culture" becomes
        // "{PayMethod=culture, Product=pg_point_04, UserCode=10001}".
        Map<String, String> fields = new TreeMap<>();
        for (String pair : body.split("&")) {
            // Each pair is split at its first '=' and taken as it stands, with no URL decoding; a
            // pair without '=' throws, and a repeated key keeps its last value.
            fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return fields;
    }

    @Test
    public void cultureGiftCardPostsTheUserProductAndMethodToThePaymentPage() {
        Host.loginAs(servers, "fan@awards.example");
        // SKU type 3 under the Korean locale; the product that comes out in the posted form is
        // pg_point_04.
        SelectPayTypeActivity choice = choosePayType(Locale.KOREA, 3);
        assertEquals(Arrays.asList("● 구글 인앱", "● 문화상품권", "● 페이팔"), labels(choice));

        tap(choice, "● 문화상품권");
        // Choosing a method closes the choice screen as it starts the payment screen.
        assertTrue(choice.isFinishing());
        InappInicisActivity payment = Host.nextStarted(InappInicisActivity.class);
        // The payment screen loads its page by POST, so the URL and body come from the shadow's
        // record, not from getLastLoadedUrl.
        PostingWebView page = PostingWebView.of(payment.findViewById(R.id.webView));

        assertEquals("http://charge.example/payment/inicis", page.postedUrl);
        assertEquals("{PayMethod=culture, Product=pg_point_04, UserCode=10001}", form(page.postedForm).toString());
    }

    @Test
    public void eachPaymentChoiceOpensItsPageBehindTheLoginAndPlayGates() {
        // Logged out, US locale, SKU type 0: only two rows, and a tap on either first asks for a
        // login.
        SelectPayTypeActivity loggedOut = choosePayType(Locale.US, 0);
        assertEquals(Arrays.asList("● Google-Inapp", "● Paypal"), labels(loggedOut));
        tap(loggedOut, "● Paypal");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_need_login), Host.dialogMessage());
        // Confirming the alert closes the choice screen and starts LoginActivity.
        ChargeTab.confirm();
        assertTrue(loggedOut.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        Host.loginAs(servers, "fan@awards.example");
        // Logged in, the Google in-app row starts InappGoogleActivity and passes the SKU type on
        // under the key "skuType".
        tap(choosePayType(Locale.US, 2), "● Google-Inapp");
        Intent started = nextStarted();
        assertEquals(InappGoogleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("skuType", -1));
        // Without the Play services package the same tap shows the Google Play alert, and
        // confirming it closes the screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        SelectPayTypeActivity noPlay = choosePayType(Locale.US, 2);
        tap(noPlay, "● Google-Inapp");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_need_google_play), Host.dialogMessage());
        ChargeTab.confirm();
        assertTrue(noPlay.isFinishing());

        // The simplified Chinese locale gives five rows; with SKU type 5 the second row starts a
        // screen whose extras carry SKU pg_point_06, the type name, the logged-in user code and
        // isExternalCall.
        SelectPayTypeActivity chinese = choosePayType(Locale.SIMPLIFIED_CHINESE, 5);
        assertEquals(Arrays.asList("● Google-Inapp", "● Alipay", "● Wechat", "● TenPay", "● Paypal"), labels(chinese));
        tap(chinese, "● Alipay");
        started = nextStarted();
        assertEquals("pg_point_06", started.getStringExtra("SKU"));
        assertEquals("alipay", started.getStringExtra("type"));
        assertEquals("10001", started.getStringExtra("userCode"));
        // The default true is the opposite of the expected value, so the assertion only passes
        // when the extra is set to false.
        assertFalse(started.getBooleanExtra("isExternalCall", true));

        // The third Chinese row opens an ACTION_VIEW URL; the e-mail is URL-encoded there, so "@"
        // appears as "%40", and productType is the SKU type, 5.
        tap(choosePayType(Locale.SIMPLIFIED_CHINESE, 5), "● Wechat");
        started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://payment.example/pg/payment.fmi?userId=10001&email=fan%40awards.example&productType=5",
                started.getDataString());
    }

    @Test
    public void awardsLinkOpensThePaymentPageWhoseLinksLeadToAppsOrTheStore() throws Exception {
        // The part after "pg=" is the page URL; the manifest sends the awards scheme to
        // InappInicisActivity, which loads that URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("awards://pg=http://charge.example/payment/result?no=7"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(InappInicisActivity.class.getName(), handler.activityInfo.name);
        // Naming the resolved class makes the intent explicit, as the system would deliver it.
        link.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
        InappInicisActivity payment = Robolectric.buildActivity(InappInicisActivity.class, link).setup().get();
        WebView webView = payment.findViewById(R.id.webView);
        assertEquals("http://charge.example/payment/result?no=7", shadowOf(webView).getLastLoadedUrl());

        // The device: a card app for "kb-acp" links and the Play Store; nothing for "ispmobile".
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each row adds an activity named package + ".Main" with a VIEW filter in the DEFAULT
        // category for the given scheme, so only these two schemes resolve on this device.
        String[][] apps = {{"com.kbcard.kbkookmincard", "kb-acp"}, {"com.android.vending", "market"}};
        for (String[] app : apps) {
            ComponentName component = new ComponentName(app[0], app[0] + ".Main");
            device.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(app[1]);
            device.addIntentFilterForActivity(component, filter);
        }
        // With activity checking on, starting an intent that nothing resolves fails instead of
        // being recorded, so only resolvable links reach the started queue.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each row pairs a link the page may open with the data of the intent that must start: the
        // first resolves to the card app and starts its scheme URL; the second has no app for its
        // scheme, so a store details link is started instead.
        String[][] links = {
                {"intent://pay?id=1#Intent;scheme=kb-acp;package=com.kbcard.kbkookmincard;end", "kb-acp://pay?id=1"},
                {"intent://pay#Intent;scheme=ispmobile;end", "market://details?id=kvp.jjy.MispAndroid320"}};
        for (String[] page : links) {
            // True means the client handled the link itself and the WebView does not load it.
            assertTrue(page[0], client.shouldOverrideUrlLoading(webView, page[0]));
            assertEquals(page[1], nextStarted().getDataString());
        }
        // An ordinary https page and an intent link with no scheme are both left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://charge.example/payment/step2"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "intent:#Intent;action=com.example.PAY;end"));

        // A host lookup error replaces the page with local HTML holding the Korean notice about an
        // unstable network.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://charge.example/payment/result");
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("네트워크가 불안정하여"));

        // The page's script calls the bridge on the WebView's own bridge thread.
        Thread bridge = new Thread(((InappInicisActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("Android"))::closeWeb);
        bridge.start();
        bridge.join();
        Host.waitUntil("page closes the payment", payment::isFinishing);
    }

    @Test
    public void valtalioPagePostsTheUserIdAndMail() {
        // The four extras the shop screen reads: the title, the page URL to POST to, and the user
        // code and e-mail it sends as userId and email.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InappValtalioActivity.class)
                .putExtra("title", "Point shop").putExtra("url", "https://shop.valtalio.example/pay")
                .putExtra("userCode", "10001").putExtra("email", "fan@awards.example");
        InappValtalioActivity shop = Robolectric.buildActivity(InappValtalioActivity.class, intent).setup().get();
        // The condition is already true, so this returns at Host's first check before the posted
        // form is read.
        Host.waitUntil("page", () -> true);

        PostingWebView page = PostingWebView.of(shop.findViewById(R.id.webView));
        assertEquals("https://shop.valtalio.example/pay", page.postedUrl);
        assertEquals("{email=fan@awards.example, userId=10001}", form(page.postedForm).toString());
    }
}
