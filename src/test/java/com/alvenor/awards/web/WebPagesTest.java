/*
 * Robolectric tests check how a WebViewActivity's WebView handles the links it is asked to open,
 * calls from the page's script bridge, script alert and confirm dialogs, SSL errors and file
 * picks, and how a payment screen posts a form. Before each test, openPage builds a fresh activity
 * and keeps it and its WebView in the screen and web fields, which the tests share. Each test
 * reads the clients the activity set on that WebView from its shadow and drives them directly. The
 * helpers take the next started intent from the application's queue, or click a dialog button and
 * then run the main looper so the answer is delivered before the test asserts.
 */
package com.alvenor.awards.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.charge.InappValtalioActivity;
import com.alvenor.awards.news.PlayerActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** How the app's web pages are handled (BaseWebFragment, BaseWebViewClient, BaseWebChromeClient), on a WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The application's shadow records every startActivity, so nextStarted reads from this queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewActivity screen;
    private WebView web;

    @Before
    public void openPage() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("title", "Event").putExtra("url", "http://awards.example/Event");
        // setup() runs the activity up to resumed, so the WebView's clients and bridge are set
        // before any test reads them from the shadow.
        screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        web = screen.findViewById(R.id.webView);
    }

    /**
     * Each call takes one intent off the queue, so a test checks started screens in the order they
     * were started; an empty queue fails with "nothing started".
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    private void clickDialogButton(int button) {
        // button1 is the positive button and button2 the negative one of the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Runs the work the click posted to the main thread, such as dismissal and the answer to
        // the page or handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void intentTvcastAndOtherSchemesOpenTheirApps() {
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "intent:#Intent;package=com.example.tv;end"));
        assertEquals("market://search?q=pname:com.example.tv", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://watch/7#Intent;scheme=awardstv;end"));
        assertEquals("awardstv://watch/7", nextStarted().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "tvcast://play?url=https%3A%2F%2Fvote-api.example%3A50012%2Fvideo%2F1"));
        Intent player = nextStarted();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://vote-api.example:50012/video/1", player.getStringExtra("url"));

        // Any other scheme is passed on unchanged as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.tv"));
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.tv", market.getDataString());
    }

    /** Calls the page's bridge object as a page's script does: on the WebView's own bridge thread. */
    private void callBridge(String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // Every argument is a String, so the bridge method is found by the number of its String
        // parameters, e.g. callAndroid(String, String) or closeWeb().
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the reflective call through even when the bridge's class or method is not public.
        m.setAccessible(true);
        // The array carries any exception out of the lambda to the test thread.
        Throwable[] failure = new Throwable[1];
        // Calls come from a thread other than the main one, so bridge code that touches views or
        // starts screens has to hand that work to the main thread.
        Thread bridgeThread = new Thread(() -> {
            try { m.invoke(bridge, (Object[]) args); } catch (Throwable e) { failure[0] = e; }
        });
        bridgeThread.start();
        bridgeThread.join();
        if (failure[0] != null) {
            // The call's failure becomes a test failure with its cause kept.
            throw new AssertionError(failure[0]);
        }
        // Runs what the bridge posted to the main looper, such as startActivity or finish, before
        // the test checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsBridgeOpensTheBrowserANewDepthAndClosesThePage() throws Exception {
        // The "browser" command hands the JSON's URL to an outside browser as ACTION_VIEW.
        callBridge("callAndroid", "browser", "{\"URL\":\"http://awards.example/shop\"}");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://awards.example/shop", browser.getDataString());

        // The "newdepth" command opens the URL in a new in-app WebBrowserActivity.
        callBridge("callAndroid", "newdepth", "{\"URL\":\"http://awards.example/Event/8\",\"Title\":\"Event\"}");
        Intent depth = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), depth.getComponent().getClassName());
        assertEquals("http://awards.example/Event/8", depth.getStringExtra("url"));

        assertFalse(screen.isFinishing());
        callBridge("closeWeb");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void jsAlertAndConfirmShowAppDialogsThatAnswerThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        JsResult[] answered = new JsResult[1];
        // The receiver stores the result it is handed, which shows which JsResult was answered.
        JsResult alert = new JsResult(r -> answered[0] = r);
        // A true return means the app shows its own dialog in place of the WebView's.
        assertTrue(chrome.onJsAlert(web, "http://awards.example/Event", "Saved.", alert));
        assertEquals("Saved.", Host.dialogMessage());
        clickDialogButton(android.R.id.button1);
        // The positive button confirms the alert; the receiver must get this same result, and
        // getResult() must be true.
        assertTrue(answered[0] == alert && alert.getResult());

        JsResult confirm = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(web, "http://awards.example/Event", "Delete it?", confirm));
        assertEquals("Delete it?", Host.dialogMessage());
        // The negative button cancels the confirm, which its shadow records.
        clickDialogButton(android.R.id.button2);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void sslDialogProceedsOrCancelsAsTheUserChooses() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A handler built through Shadow, so its shadow records proceed and cancel calls.
        SslErrorHandler proceed = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SslError is null; the message checked next is the fixed invalid-certificate string.
        client.onReceivedSslError(web, proceed, null);
        assertEquals(app.getString(R.string.alert_error_ssl_cert_invalid), Host.dialogMessage());
        clickDialogButton(android.R.id.button1);
        assertTrue(shadowOf(proceed).wasProceedCalled());
        // Exactly one of proceed and cancel must be called for each answer.
        assertFalse(shadowOf(proceed).wasCancelCalled());

        SslErrorHandler cancel = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(web, cancel, null);
        clickDialogButton(android.R.id.button2);
        assertTrue(shadowOf(cancel).wasCancelCalled());
        assertFalse(shadowOf(cancel).wasProceedCalled());
    }

    /** The gallery's content provider, which knows each picked image's file. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment() + ".png"});
            return cursor;
        }
    }

    @Test
    public void fileChooserHandsThePickedImageToThePageAsAFilePath() {
        ShadowContentResolver.registerProviderInternal("gallery.example", new Gallery());
        Uri[][] picked = new Uri[1][];
        // Single-file mode for images, with capture off; createIntent returns null, and the
        // chooser checked below is the one the app builds.
        WebChromeClient.FileChooserParams single = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // A true return means the app kept the callback and will answer it later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, single));

        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // The default is true, so false shows the extra was set to false.
        assertFalse(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // Delivers the pick as the chooser's result, as the system would after the user chooses an
        // image.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/images/7")));
        // The content URI is turned into a file URI through the provider's "_data" path: images/7
        // → "/sdcard/DCIM/7.png" → "file:/sdcard/DCIM/7.png".
        assertEquals(Arrays.asList(Uri.parse("file:/sdcard/DCIM/7.png")), Arrays.asList(picked[0]));
    }

    /** Keeps what a WebView was asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields stay null until postUrl is called.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * The shadow replaces ShadowWebView for this test only, so postUrl records its arguments and
     * loads nothing.
     */
    @Test
    @Config(shadows = PostingWebView.class)
    public void aPostAskedForBeforeTheWebViewExistsIsSentAsAFormOnceItDoes() {
        // The userCode extra is sent as the userId form field.
        Intent intent = new Intent(app, InappValtalioActivity.class).putExtra("title", "Pay")
                .putExtra("url", "http://payment.example/pg/payment.fmi").putExtra("userCode", "10001").putExtra("email", "fan@awards.example");
        InappValtalioActivity pay = Robolectric.buildActivity(InappValtalioActivity.class, intent).setup().get();
        PostingWebView posted = Shadow.extract(pay.findViewById(R.id.webView));
        assertEquals("http://payment.example/pg/payment.fmi", posted.postedUrl);
        // The order of the form fields is not fixed, so the body is split on "&" and compared as a
        // set.
        assertEquals(new HashSet<>(Arrays.asList("userId=10001", "email=fan@awards.example")),
                new HashSet<>(Arrays.asList(new String(posted.postedData).split("&"))));
        // The shadow records only loadUrl, so null shows the page was reached by the post alone.
        assertNull(posted.getLastLoadedUrl());
    }
}
