// Stand-in for the Crosswalk web engine (a renderer, not rebuilt here), built on Cordova's
// SystemWebViewEngine. A TLS error of the web view goes to the view's resource client with the
// certificate's DER bytes in Base64; where the client returns false, Cordova's handling runs.
package org.crosswalk.engine;

import android.content.Context;
import android.net.http.SslError;
import android.util.Base64;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class XWalkWebViewEngine extends SystemWebViewEngine {
    private static final String TAG = XWalkWebViewEngine.class.getSimpleName();

    public XWalkWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new XWalkCordovaView(context), preferences);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        webView.setWebViewClient(new SystemWebViewClient(this) {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                XWalkCordovaView xwalkView = (XWalkCordovaView) webView;
                String encodedBytes = null;
                try {
                    encodedBytes = Base64.encodeToString(
                            error.getCertificate().getX509Certificate().getEncoded(), Base64.NO_WRAP);
                } catch (Exception e) {
                    Log.e(TAG, "Could not encode the certificate", e);
                }
                ValueCallback<Boolean> callback = new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean proceed) {
                        if (proceed) handler.proceed();
                        else handler.cancel();
                    }
                };
                if (xwalkView.mResourceClient == null
                        || !xwalkView.mResourceClient.onReceivedSslError(xwalkView, callback, error, encodedBytes)) {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });
    }
}
