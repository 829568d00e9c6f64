/*
 * Drives MainActivity with Robolectric under AppTestRunner and reads WebView state through its
 * shadow, because no page really loads. The tests cover the start url, the splash, back handling
 * and the keyboard height workaround.
 */
package kr.co.pelnenia.qtan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import kr.co.pelnenia.qtan.activity.MainActivity;
import kr.co.pelnenia.qtan.comm.App;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsSiteRootAndHidesSplashAfterFirstPage() {
        // The launcher intent carries no "url" extra, so the root url is expected.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kr.co.pelnenia.qtan");
        MainActivity activity = launch(launcher);

        WebView webView = activity.findViewById(R.id.webview_main);
        assertEquals("https://m.comics-service.example/", shadowOf(webView).getLastLoadedUrl());
        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The shadow WebView never finishes a page by itself, so the registered client's callback
        // is called by hand. The splash must stay visible until this call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.comics-service.example/");
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wv_progbar).getVisibility());
        // The first launch has flipped App's flag.
        assertEquals("N", App.getApp().getIsFirst());
    }

    private MainActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // loaded a url.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void urlExtraIsLoadedInsteadOfRoot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "https://m.comics-service.example/comics/42");
        WebView webView = launch(intent).findViewById(R.id.webview_main);
        assertEquals("https://m.comics-service.example/comics/42", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistory() {
        // A null intent gives the activity its default intent with no extra.
        MainActivity activity = launch(null);
        WebView webView = activity.findViewById(R.id.webview_main);
        // Two entries make canGoBack true, so the press must become a single goBack and must not
        // finish the activity.
        shadowOf(webView).pushEntryToHistory("https://m.comics-service.example/");
        shadowOf(webView).pushEntryToHistory("https://m.comics-service.example/comics/1");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryClosesOnSecondPress() {
        MainActivity activity = launch(null);
        // The first press with no history only shows the msg_back_close toast; the second press
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_back_close), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardCutsContentToVisibleHeight() {
        MainActivity activity = launch(null);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int root = content.getRootView().getHeight();
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Shrinking the display to two thirds of the root height stands for an open keyboard. With
        // a root of 1200, the content must be cut to 800.
        shadowOf(display).setHeight(root * 2 / 3);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root * 2 / 3, content.getLayoutParams().height);

        // At nine tenths (1080 of 1200), the content is expected back at the full root height of
        // 1200 rather than 1080.
        shadowOf(display).setHeight(root * 9 / 10);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root, content.getLayoutParams().height);
    }
}
