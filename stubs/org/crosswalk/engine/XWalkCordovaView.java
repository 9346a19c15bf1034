// Stand-in for the Crosswalk engine's Cordova view: an XWalkView that holds the resource client
// the engine hands its TLS errors to.
package org.crosswalk.engine;

import android.content.Context;

import org.xwalk.core.XWalkView;

public class XWalkCordovaView extends XWalkView {
    XWalkCordovaResourceClient mResourceClient;

    public XWalkCordovaView(Context context) {
        super(context);
    }

    public void setResourceClient(XWalkCordovaResourceClient client) {
        mResourceClient = client;
    }
}
