/*
 * Stand-in for the game SDK's local server for the X5 WebView, which no registry serves. A request
 * to the given authority whose path lies under the virtual path is answered with the file of the
 * rest of the path under the hosted dir; anything else gets null, so the WebView loads it as usual.
 */
package com.tongzhuo.webviewlocalserver.x5;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class X5WebViewLocalServer {

    private final String mAuthority;
    private File mDir;
    private String mVirtualPath;

    public X5WebViewLocalServer(Context context, String authority) {
        mAuthority = authority;
    }

    public void hostStorage(File dir, String virtualPath) {
        mDir = dir;
        mVirtualPath = virtualPath == null ? "/" : virtualPath.replaceAll("/*$", "/");
    }

    public WebResourceResponse shouldInterceptRequest(String url) {
        return url == null ? null : shouldInterceptRequest(Uri.parse(url));
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return shouldInterceptRequest(request.getUrl());
    }

    private WebResourceResponse shouldInterceptRequest(Uri uri) {
        String path = uri.getPath();
        if (mDir == null || path == null || !TextUtils.equals(mAuthority, uri.getAuthority())
                || !path.startsWith(mVirtualPath)) {
            return null;
        }
        File file = new File(mDir, path.substring(mVirtualPath.length()));
        try {
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), "UTF-8",
                    new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
