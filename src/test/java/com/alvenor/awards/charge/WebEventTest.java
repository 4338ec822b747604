package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebEventTest {
    private static void callAndroid(WebView page, String code, String param) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        Method m = bridge.getClass().getMethod("callAndroid", String.class, String.class);
        m.setAccessible(true);
        m.invoke(bridge, code, param);
        Host.waitUntil(code, () -> true);
    }

    private static void finished(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void missionPageLikesThroughTheHelperViewAndPassesResultsBack() throws Exception {
        ChargeTab.login(Host.servers());
        ChargeTab.tap(ChargeTab.open(), ChargeFreeFragment.FREE_TYPE_MISSION);
        WebEventActivity mission = Host.nextStarted(WebEventActivity.class);
        ViewGroup frame = (ViewGroup) mission.getSupportFragmentManager().findFragmentById(R.id.fragWebEvent).getView();
        WebView main = (WebView) frame.getChildAt(1); // brought to the front
        WebView helper = (WebView) frame.getChildAt(0);
        assertEquals("http://charge.example/Freecharge/mission", shadowOf(main).getLastLoadedUrl());
        assertEquals("10001", shadowOf(main).getLastAdditionalHttpHeaders().get("UserCode"));
        assertEquals(View.INVISIBLE, helper.getVisibility());

        callAndroid(main, "SocialLike", "{\"url\":\"https://m.facebook.com/awards/posts/1\"}");
        assertEquals("https://m.facebook.com/awards/posts/1", shadowOf(helper).getLastLoadedUrl());
        callAndroid(main, "CallLike", "{\"data\":\"https://m.facebook.com/awards/like/1\"}");

        // the like needs a login: the helper comes to the front for it, then goes back with the stored like
        finished(helper, "https://m.facebook.com/login.php?next=posts");
        assertEquals(View.VISIBLE, helper.getVisibility());
        assertEquals(View.INVISIBLE, main.getVisibility());
        finished(helper, "https://m.facebook.com/home.php");
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals("https://m.facebook.com/awards/like/1", shadowOf(helper).getLastLoadedUrl());

        finished(helper, "snslib://Liked");
        String result = shadowOf(main).getLastLoadedUrl();
        assertEquals("javascript:ProcResult('", result.substring(0, 23));
        assertEquals("snslib\\u003a\\u002f\\u002fLiked')", result.substring(result.lastIndexOf("','") + 3));
    }
}
