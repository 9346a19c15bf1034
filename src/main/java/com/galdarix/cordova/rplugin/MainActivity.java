package com.galdarix.cordova.rplugin;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LayoutSoftKeyboardDetect;

/**
 * The Cordova app that hosts RPlugin and RKeyboard. The web view sits inside a
 * LayoutSoftKeyboardDetect, which RKeyboard looks for as the web view's parent.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected void createViews() {
        LayoutSoftKeyboardDetect layout = new LayoutSoftKeyboardDetect(this);
        appView.getView().setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(appView.getView());
        setContentView(layout);
        appView.getView().requestFocusFromTouch();
    }
}
