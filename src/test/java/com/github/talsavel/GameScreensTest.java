/*
 * Checks both game screens under Robolectric by reaching the android.webkit.WebView inside the X5
 * WebView and reading its shadow: the last loaded URL, the installed client and the registered
 * bridges. For CustomGameViewActivity, a file is written into external storage first, so its local
 * server has something to return.
 */
package com.github.talsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.talsavel.model.GameInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getView() gives the wrapped platform view; the cast expects it to be an
     * android.webkit.WebView in this environment.
     */
    private static WebView webView(android.app.Activity activity) {
        return (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.mWebView)).getView();
    }

    @Test
    public void playGameLoadsUrlWithLanguageInOrientationWithBridges() {
        GameInfo info = new GameInfo("http://127.0.0.1:8000/Tank/client/index.html?roomId=1", "en", false, null, null);
        PlayGameActivity activity = Robolectric.buildActivity(PlayGameActivity.class,
                PlayGameActivity.newIntent(app, info)).setup().get();

        WebView webView = webView(activity);
        assertEquals("http://127.0.0.1:8000/Tank/client/index.html?roomId=1&lang=en",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("TzOpen"));
        assertSame(activity, shadowOf(webView).getJavascriptInterface("nativeApp"));
    }

    @Test
    public void customGameViewServesStoredFilesAndShowsBridgeCalls() throws Exception {
        // Written into the folder that the storage path games/Tank names, so the /Tank mapping
        // finds it as /Tank/index.html.
        File stored = new File(app.getExternalFilesDir("games/Tank"), "index.html");
        Files.write(stored.toPath(), "<html>tank</html>".getBytes(StandardCharsets.UTF_8));
        GameInfo info = new GameInfo("http://127.0.0.1:8000/Tank/index.html", "cn", true, "games/Tank", "/Tank");
        CustomGameViewActivity activity = Robolectric.buildActivity(CustomGameViewActivity.class,
                CustomGameViewActivity.newIntent(app, info)).setup().get();

        WebView webView = webView(activity);
        assertEquals(info.getGameUrl(), shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calling the client directly exercises its String overload, which forwards to the local
        // server.
        WebResourceResponse response = client.shouldInterceptRequest(webView, info.getGameUrl());
        assertEquals("text/html", response.getMimeType());
        assertEquals("<html>tank</html>", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        // Files not stored, paths outside the virtual path and other hosts go to the network.
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1:8000/Tank/main.js"));
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1:8000/index.html"));
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.2:8000/Tank/index.html"));

        // The bridge methods are invoked directly, without page script, and each must show a toast
        // prefixed with its own label.
        activity.getResult("7");
        assertEquals("getResult: 7", ShadowToast.getTextOfLatestToast());
        activity.gamePageDidFinishLoad("ok");
        assertEquals("gameReady: ok", ShadowToast.getTextOfLatestToast());
    }
}
