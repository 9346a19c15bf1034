// Stand-in for Crosswalk's XWalkView (the web engine, a renderer, not rebuilt here): it is
// Cordova's SystemWebView, so the system WebView renders the page.
package org.xwalk.core;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;

public class XWalkView extends SystemWebView {
    public XWalkView(Context context) {
        super(context);
    }
}
