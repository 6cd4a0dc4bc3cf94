/*
 * Loads a game's URL in an X5 WebView with the language appended as a query parameter, and fixes
 * the orientation from the GameInfo. Results the page reports through the bridge are rebroadcast
 * for SettingActivity to pick up. Lifecycle calls are passed on to the WebView.
 */
package com.github.talsavel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;

import com.github.talsavel.model.GameInfo;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tongzhuo.tzopengame.utils.TZLog;

/**
 * Plays a game: the game URL, with the language as query parameter "lang", in the X5 WebView, in
 * the orientation that the GameInfo asks for.
 */
public class PlayGameActivity extends AppCompatActivity {

    private WebView mWebView;

    public static Intent newIntent(Context packageContext, GameInfo gameInfo) {
        Intent intent = new Intent(packageContext, PlayGameActivity.class);
        intent.putExtra("game_info", gameInfo);
        return intent;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "game_info" extra is required: without it gameInfo is null and the next line throws.
        GameInfo gameInfo = (GameInfo) getIntent().getSerializableExtra("game_info");
        // Example: portrait false gives SCREEN_ORIENTATION_LANDSCAPE.
        setRequestedOrientation(gameInfo.isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_proload_game);

        mWebView = findViewById(R.id.mWebView);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        // Links the game follows stay in this WebView.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(this, "TzOpen");
        mWebView.addJavascriptInterface(this, "nativeApp");
        // buildUpon appends to the existing query rather than replacing it. A URL whose query is
        // roomId=1, with language en, loads with query roomId=1&lang=en.
        mWebView.loadUrl(Uri.parse(gameInfo.getGameUrl()).buildUpon()
                .appendQueryParameter("lang", gameInfo.getLanguage()).build().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    /**
     * Child views are removed before destroy(), and the field is cleared so the destroyed WebView
     * is not kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }

    /**
     * Hands the game's result to SettingActivity, which shows it in its result field.
     */
    @JavascriptInterface
    public void getResult(String data) {
        TZLog.d("getResult : " + data);
        // The action and the "get_result" key must match what SettingActivity listens for.
        // Example: data score=3 ends up in its mEtGetResult field.
        sendBroadcast(new Intent(SettingActivity.s_get_result).putExtra("get_result", data));
    }

    @JavascriptInterface
    public void gamePageDidFinishLoad(String data) {
        TZLog.d("gameReady : " + data);
    }
}
