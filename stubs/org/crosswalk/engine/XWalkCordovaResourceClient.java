// Stand-in for the modified Crosswalk engine's resource client. Its TLS error hook gets the
// server certificate's DER bytes in Base64; returning false leaves the error to the engine.
package org.crosswalk.engine;

import android.net.http.SslError;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkView;

public class XWalkCordovaResourceClient {
    protected final XWalkWebViewEngine mEngine;

    public XWalkCordovaResourceClient(XWalkWebViewEngine engine) {
        mEngine = engine;
    }

    public boolean onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error,
                                      String encodedBytes) {
        return false;
    }
}
