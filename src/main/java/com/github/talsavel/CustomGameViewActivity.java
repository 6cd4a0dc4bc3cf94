/*
 * Opens a game page in an X5 WebView, where requests to the game's host are first offered to a
 * local server that answers from files stored on the device. A JavaScript bridge logs what the
 * page reports and shows it in a toast. Callers build the start Intent with newIntent. onCreate
 * reads the GameInfo back, maps its storage path under the external files dir onto its virtual
 * path, installs the intercepting client and bridges, and only then loads the URL. The WebView
 * follows the activity lifecycle: resume and pause are forwarded, and onDestroy destroys it. The
 * activity is also registered with Aria so download callbacks reach its annotated methods.
 */
package com.github.talsavel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.arialyy.annotations.Download;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.github.talsavel.model.GameInfo;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tongzhuo.tzopengame.utils.PathUtils;
import com.tongzhuo.tzopengame.utils.TZLog;
import com.tongzhuo.webviewlocalserver.x5.X5WebViewLocalServer;

import java.io.File;

public class CustomGameViewActivity extends AppCompatActivity{

    /**
     * Read from the start Intent in onCreate. The Aria callbacks read it too, so they depend on
     * onCreate having run.
     */
    private GameInfo mGameInfo;
    /**
     * Set in onCreate and nulled in onDestroy, so resume and pause assume they run between those
     * two calls.
     */
    private WebView mWebView;


    /**
     * The "game_info" key must match the one onCreate reads back with getSerializableExtra.
     */
    public static Intent newIntent(Context packageContext, GameInfo gameInfo) {
        Intent intent = new Intent(packageContext, CustomGameViewActivity.class);
        intent.putExtra("game_info", gameInfo);
        return intent;
    }



    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering this activity with Aria is what routes download events to the @Download
        // annotated methods below.
        Aria.download(this).register();
        setContentView(R.layout.activity_proload_game);


        mWebView = findViewById(R.id.mWebView);
        // Settings are applied before anything is loaded, so the first page load already uses
        // them.
        initWebViewSettings();


        // The activity must be started with a "game_info" extra. Without it mGameInfo is null and
        // the next line throws.
        mGameInfo = (GameInfo) getIntent().getSerializableExtra("game_info");
        Uri url = Uri.parse(mGameInfo.getGameUrl());
        // The local server is keyed to the game URL's host, so only requests to that host can be
        // answered from the files under the storage directory mapped to the virtual path. A null
        // from the interceptor lets the WebView load the request normally.
        final X5WebViewLocalServer assetServer = new X5WebViewLocalServer(this,url.getAuthority());
        // Example: with storage path games/Tank and virtual path /Tank, an index.html written into
        // the games/Tank external files folder is returned as text/html for /Tank/index.html on
        // the game host. /Tank/main.js, /index.html and other hosts fall through to the network.
        File file = PathUtils.getExternalFilesDir(this,mGameInfo.getStoragePath());
        assetServer.hostStorage(file,mGameInfo.getVirtualStoragePath());
        WebViewClient webViewClient = new WebViewClient(){
            // Both overloads are overridden because the WebView may call either form, depending on
            // version. Both go to the same server, so every request path is intercepted.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return assetServer.shouldInterceptRequest(url);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
                return assetServer.shouldInterceptRequest(request);
            }
        };

        mWebView.setWebViewClient(webViewClient);
        // The same object is exposed under two names, so pages calling either TzOpen or nativeApp
        // reach the @JavascriptInterface methods below.
        mWebView.addJavascriptInterface(this, "TzOpen");
        mWebView.addJavascriptInterface(this, "nativeApp");
        // Loading comes last, after the interceptor and both bridges are installed. That way the
        // very first request can be answered locally, and the page can call the bridge as soon as
        // it runs.
        mWebView.loadUrl(mGameInfo.getGameUrl());
    }



    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings(){
        // Called only from onCreate after mWebView is found, so it assumes the field is set.
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE leaves the app cache size with no practical cap.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // App cache, database and geolocation data all share this one directory.
        String appCachePath = getCacheDir().getPath();
        webSetting.setAppCachePath(appCachePath);
        webSetting.setDatabasePath(appCachePath);
        webSetting.setGeolocationDatabasePath(appCachePath);
        webSetting.setDefaultTextEncodingName("utf-8");


        // These run after the general settings above, so the false values here are the ones that
        // take effect, including file access.
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setAllowFileAccess(false);
        webSetting.setAllowContentAccess(false);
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


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy(), and the field is nulled so the destroyed
        // WebView is not kept.
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }

    /**
     * Page script reaches this through either bridge name. It logs the data and shows a long
     * toast, so data 7 produces the toast text getResult: 7.
     */
    @JavascriptInterface
    public void getResult(String data) {
        TZLog.d("getResult : " +data);
        Toast.makeText(this,"getResult: "+data,Toast.LENGTH_LONG).show();

    }


    /**
     * Works like getResult, but for the page's ready signal: data ok produces gameReady: ok.
     */
    @JavascriptInterface
    public void gamePageDidFinishLoad(String data) {
        TZLog.d("gameReady : "+data);
        Toast.makeText(this,"gameReady: "+data,Toast.LENGTH_LONG).show();

    }







    /**
     * Aria calls this while a download task runs, routed here by the register() call in onCreate.
     * It reads mGameInfo, so it relies on onCreate having set it.
     */
    @Download.onTaskRunning protected void running(DownloadTask task) {
        task.getKey().equals(mGameInfo.getGameUrl());
        int p = task.getPercent();  //任务进度百分比
        String speed = task.getConvertSpeed();  //转换单位后的下载速度

    }



    /**
     * Aria's completion callback for this activity's downloads; it takes no action.
     */
    @Download.onTaskComplete void taskComplete(DownloadTask task) {
    }
}
