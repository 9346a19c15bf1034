/*
 * Cordova plugin that connects the page to RDummyEdit. initialize creates the edit, hands it to
 * the web view's parent as keyboard callback when that parent is a LayoutSoftKeyboardDetect, and
 * inserts it on the UI thread as a zero-height first child. The page must call "_ready" first:
 * that callback is kept open and receives every keyboard message. The other actions read args on
 * the calling thread, touch the edit on the UI thread, and answer their own callback from there.
 * Unknown actions go to the base execute.
 */
package com.galdarix.cordova.rplugin;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LayoutSoftKeyboardDetect;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class RKeyboard extends CordovaPlugin implements RDummyEdit.GaldarixDummyEditCallback {
    private static final boolean DEBUG = false;
    private static final String TAG = RKeyboard.class.getSimpleName();
    private RDummyEdit mDummyEdit;
    /**
     * Set by "_ready"; a later "_ready" replaces it, so only the newest callback receives keyboard
     * messages.
     */
    private CallbackContext mCallbackContext;
    private CordovaInterface mCordova;

    @Override
    public void initialize(CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Add dummy edittext for handling keyboard input on the screen.
        mDummyEdit = new RDummyEdit(cordova, this);
        mCordova = cordova;

        // Find parent and provide the callback to the edittext for keyboard/layout changes.
        if(webView.getView().getParent() instanceof LayoutSoftKeyboardDetect) {
            LayoutSoftKeyboardDetect parent =  (LayoutSoftKeyboardDetect)webView.getView().getParent();
            parent.setKeyboardStateCallback(mDummyEdit);
        }

        // Add the keyboard edittext as the first child of the WebView's parent
        // so it can take the keyboard focus when shown
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                ViewGroup parent = (ViewGroup)webView.getView().getParent();

                // Zero height hides the field while it can still hold focus and receive the
                // keyboard.
                LinearLayout.LayoutParams p = new LinearLayout
                        .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                // The hierarchy is changed inside runOnUiThread because Android views may only be
                // modified on the UI thread.
                parent.addView(mDummyEdit, 0, p);
            }
        });
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        if(action.equals("_ready")) {
            // No result is sent here, so the callback stays open for onKeyboardMessage.
            mCallbackContext = callbackContext;
            return true;
        } else if(action.equals("getText")) {
            // The view is read on the UI thread, where the keyboard and the setters change it.
            mCordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = mDummyEdit.getText().toString();
                    PluginResult retVal = new PluginResult(PluginResult.Status.OK, text);
                    callbackContext.sendPluginResult(retVal);
                }
            });
            return true;
        } else if(action.equals("getSelection")) {
            mCordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int selectionStart = mDummyEdit.getSelectionStart();
                    int selectionEnd = mDummyEdit.getSelectionEnd();
                    int composingStart =  mDummyEdit.getComposingTextStart();
                    int composingEnd =  mDummyEdit.getComposingTextEnd();

                    JSONObject retObj = new JSONObject();
                    try {
                        retObj.put("start", selectionStart);
                        retObj.put("end", selectionEnd);
                        retObj.put("composingStart", composingStart);
                        retObj.put("composingEnd", composingEnd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    PluginResult retVal = new PluginResult(PluginResult.Status.OK, retObj);
                    callbackContext.sendPluginResult(retVal);
                }
            });
            return true;
        } else if(action.equals("setSelection")){
            final int start = args.getInt(0);
            final int stop = args.getInt(1);
            mCordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int textLen = mDummyEdit.getText().length();
                    PluginResult retVal = new PluginResult(PluginResult.Status.OK);
                    // Clamped to 0 through the current length; with 5 characters, -2 and 9 become
                    // 0 and 5. The override means no selectionchanged message is echoed.
                    mDummyEdit.setSelection(clamp(0, textLen, start), clamp(0, textLen, stop));
                    callbackContext.sendPluginResult(retVal);
                }
            });
            return true;
        } else if(action.equals("setTextAndSelection")) {
            final String text = args.getString(0);
            final int start = args.getInt(1);
            final int stop = args.getInt(2);

            mCordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clamps against the new text, since it replaces the old one in this same
                    // runnable.
                    int textLen = text.length();
                    PluginResult retVal = new PluginResult(PluginResult.Status.OK);
                    // Through the override, so no textchanged message is echoed back.
                    mDummyEdit.setText(text, TextView.BufferType.NORMAL);
                    mDummyEdit.setSelection(clamp(0, textLen, start), clamp(0, textLen, stop));
                    callbackContext.sendPluginResult(retVal);
                }
            });
            return true;
        } else if(action.equals("setInputOptions")) {
            final int imeOptions = args.getInt(0);
            final int inputType = args.getInt(1);
            final int fieldId = args.getInt(2);
            final String actionLabel = args.getString(3);
            final int actionId = args.getInt(4);
            final int initialCapsMode = args.getInt(5);
            final int initialSelStart = args.getInt(6);
            final int initialSelEnd = args.getInt(7);
            final String text = args.getString(8);

            mCordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Arguments arrive in fixed positions 0 to 8 and are passed on in the same
                    // order.
                    mDummyEdit.setInputOptions(
                       imeOptions,
                       inputType,
                       fieldId,
                       actionLabel,
                       actionId,
                       initialCapsMode,
                       initialSelStart,
                       initialSelEnd,
                       text);

                        PluginResult retVal = new PluginResult(PluginResult.Status.OK);
                    callbackContext.sendPluginResult(retVal);
                }
            });
            return true;
        } else if(action.equals("setVisible")){
            final boolean visible = args.getBoolean(0);
            mCordova.getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // OK only confirms the request; the actual show or hide arrives later as a
                  // visibilitychanged message.
                  mDummyEdit.setKeyboardVisible(visible);
                  PluginResult retVal = new PluginResult(PluginResult.Status.OK);
                  callbackContext.sendPluginResult(retVal);
               }
            });
            return true;
        }

        // Unknown actions reach the base CordovaPlugin.execute, which returns false.
        return super.execute(action, args, callbackContext);
    }

    /**
     * The argument order is min, max, val: clamp(0, 5, 7) returns 5 and clamp(0, 5, -1) returns 0.
     */
    public int clamp(int min, int max, int val) {
        return val > max ? max : (val < min ? min : val);
    }

    @Override
    public void onKeyboardMessage(JSONObject message) {
       PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
       // keepCallback lets the same "_ready" callback carry every later message.
       pluginResult.setKeepCallback(true);
       mCallbackContext.sendPluginResult(pluginResult);
    }
}
