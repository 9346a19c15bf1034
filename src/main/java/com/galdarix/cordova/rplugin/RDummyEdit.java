/*
 * An EditText that receives soft keyboard input for the web page and reports it as JSON messages
 * to a callback: text and selection changes, the return key, and keyboard show or hide. RKeyboard
 * creates it, pushes text, selection and input options into it, and shows or hides the keyboard
 * through it; LayoutSoftKeyboardDetect calls onKeyboardShown and onKeyboardHidden. The setText and
 * setSelection overrides raise flags so that changes pushed in by code are not echoed back as
 * messages. Focusability records whether the keyboard was requested: setKeyboardVisible(true) sets
 * it, onKeyboardHidden clears it, and isKeyboardRequestedByServer returns it.
 */
package com.galdarix.cordova.rplugin;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.LayoutSoftKeyboardDetect;
import org.json.JSONException;
import org.json.JSONObject;

public class RDummyEdit extends EditText implements LayoutSoftKeyboardDetect.KeyboardStateCallback {
    private static final String TAG = RDummyEdit.class.getSimpleName();
    /**
     * Set by the keyboard detector callbacks; onKeyPreIme reads it to let back close the keyboard.
     */
    private boolean mKeyboardShown;

    private GaldarixDummyEditCallback mKeyboardCallback;

    public interface GaldarixDummyEditCallback {
        public void onKeyboardMessage(JSONObject message);
    }

    public RDummyEdit(CordovaInterface cordova, GaldarixDummyEditCallback callback) {
        super(cordova.getActivity());
        mKeyboardCallback = callback;
        setTextSize(7);
        // Starts non-focusable, so it takes no focus until setKeyboardVisible(true).
        setFocusable(false);
        setTextColor(Color.BLACK);
    }

    /**
     * Stored by onCreateInputConnection. It is null until an input method first connects; until
     * then onKeyPreIme swallows keys and the composing getters return 0.
     */
    private BaseInputConnection mInputConnection;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean res = super.onKeyPreIme(keyCode, event);
        Log.d(TAG, "onKeyPreIme " + res + " " +  mKeyboardShown + " " +  event);

        if(mInputConnection == null) {
            Log.i(TAG, "Input connection is null.");
            return true;
        }

        // While the keyboard is shown, let the system handle the back key
        if(keyCode == KeyEvent.KEYCODE_BACK && mKeyboardShown) {
            // Returning false lets the system close the keyboard.
            return false;
        }
        // Any other key, including back while the keyboard is hidden, goes through the input
        // connection and is reported as consumed, so normal dispatch does not handle it again.
        mInputConnection.sendKeyEvent(event);
        return true;
    }

    @Override
    public void onEditorAction(int actionCode) {
       try {
          mKeyboardCallback.onKeyboardMessage(new JSONObject().put("returnkey", true));
       } catch (JSONException e) {
          e.printStackTrace();
       }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
       mInputConnection = (BaseInputConnection) super.onCreateInputConnection(outAttrs);
       return mInputConnection;
    }

    public int getComposingTextStart() {
       if(mInputConnection == null) {
          return 0;
       }

       // Position of the input method's composing region in the editable; it is -1 when nothing is
       // being composed.
       return BaseInputConnection.getComposingSpanStart(mInputConnection.getEditable());
    }

    public int getComposingTextEnd() {
       if(mInputConnection == null) {
          return 0;
       }

       return BaseInputConnection.getComposingSpanEnd(mInputConnection.getEditable());
    }

    /**
     * Applies the page's editor setup in this order: options, input type, optional action label,
     * text, then selection. Both ends of the selection are clamped to 0 and to the text length.
     * For example, with text "abc", a start of -3 and an end of 10 become a selection of 0 to 3.
     * actionLabel and text must not be null.
     */
    public void setInputOptions(int imeOptions, int inputType, int fieldId, String actionLabel, int actionId,
                             int initialCapsMode, int initialSelStart, int initialSelEnd, String text) {

        Log.d(TAG, "----------- Editor Info --------------");
        Log.d(TAG, "actionLabel: " + actionLabel);
        Log.d(TAG, "actionId:" + actionId);
        Log.d(TAG, "imeOptions:" + String.format("0x%8s",
           Integer.toHexString(imeOptions)).replace(' ', '0'));
        Log.d(TAG, "inputType:" + String.format("0x%8s",
           Integer.toHexString(inputType)).replace(' ', '0'));
        Log.d(TAG, "initialCapsMode:" + initialCapsMode);
        Log.d(TAG, "initialSelStart:" + initialSelStart);
        Log.d(TAG, "initialSelEnd:" + initialSelEnd);
        Log.d(TAG, "fieldId(remote):" + fieldId);
        Log.d(TAG, "text:" + text);
        Log.d(TAG, "---------------------------------------");

        setImeOptions(imeOptions);
        setInputType(inputType);
        // An empty label keeps the input method's default action label.
        if(actionLabel.length() > 0) {
           setImeActionLabel(actionLabel, actionId);
        }

        // Goes through the override below, so no textchanged message is sent for this text.
        setText(text, BufferType.NORMAL);

        initialSelStart = Math.max(initialSelStart, 0);
        initialSelEnd = Math.max(initialSelEnd, 0);

        setSelection(Math.min(initialSelStart, text.length()),
           Math.min(initialSelEnd, text.length()));
    }

    /**
     * Each flag is true only while its super call runs, so change callbacks fired synchronously
     * inside that call can tell the change came from code.
     */
    private boolean isSettingTextTransition = false;
    private boolean isSelectionChangeTransition = false;

    @Override
    public void setText(CharSequence text, BufferType type) {
       isSettingTextTransition = true;
       super.setText(text, type);
       isSettingTextTransition = false;
    }

    @Override
    public void setSelection (int start, int stop) {
       isSelectionChangeTransition = true;
       super.setSelection(start, stop);
       isSelectionChangeTransition = false;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
             int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
       if(mKeyboardCallback == null || isSettingTextTransition)
          return;

       try {
          mKeyboardCallback.onKeyboardMessage(new JSONObject()
             .put("textchanged", new JSONObject()
                .put("text", text)));

       } catch (JSONException e) {
           e.printStackTrace();
       }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
       // setText also moves the cursor, so selection callbacks are skipped during either flag.
       if(mKeyboardCallback == null ||
          isSelectionChangeTransition ||
          isSettingTextTransition){
          return;
       }

       int selStartPos = getSelectionStart();
       int selEndPos = getSelectionEnd();
       // Composing bounds are sent with the selection so the page can track the region the input
       // method is still editing.
       int composingStartPos = getComposingTextStart();
       int composingEndPos = getComposingTextEnd();

       try {
          mKeyboardCallback.onKeyboardMessage(new JSONObject()
             .put("selectionchanged", new JSONObject()
                .put("start", selStartPos)
                .put("end", selEndPos)
                .put("composingStart", composingStartPos)
                .put("composingEnd", composingEndPos)));
       } catch (JSONException e) {
           e.printStackTrace();
       }
    }

    @Override
    public void onKeyboardShown(int keyboardWidthPixels, int keyboardHeightPixels) {
        Log.d(TAG, String.format("onKeyboardShown %dx%d", keyboardWidthPixels, keyboardHeightPixels));

       mKeyboardShown = true;

       DisplayMetrics outMetrics = new DisplayMetrics();
       // The keyboard size is sent as fractions of the screen; a 1080x700 keyboard on a 1080x2160
       // screen gives width 1.0 and height about 0.324.
       RPlugin.getScreenMetrics(outMetrics, getContext(), false);

       try {
          mKeyboardCallback.onKeyboardMessage(new JSONObject()
             .put("visibilitychanged", new JSONObject()
                .put("visible", true)
                .put("width", (float)keyboardWidthPixels/outMetrics.widthPixels)
                .put("height", (float)keyboardHeightPixels/outMetrics.heightPixels)));
       } catch (JSONException e) {
           e.printStackTrace();
       }
    }

    @Override
    public void onKeyboardHidden() {
       Log.d(TAG, "onKeyboardHidden");
       mKeyboardShown = false;
       // Clearing focusability makes isKeyboardRequestedByServer false until the keyboard is
       // requested again.
       setFocusable(false);

       try {
           mKeyboardCallback.onKeyboardMessage(new JSONObject()
                   .put("visibilitychanged", new JSONObject()
                           .put("visible", false)));
       } catch (JSONException e) {
           e.printStackTrace();
       }
    }

    public void setKeyboardVisible(boolean visible) {
        InputMethodManager inputMethodManager = ((InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
        if(visible) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Focus must be held, which needs focusable-in-touch-mode, before showSoftInput can
            // attach the keyboard to this view.
            requestFocus();
            inputMethodManager.showSoftInput(this, 0);
        } else {
            // Hiding does not clear focusability here; onKeyboardHidden does that once the
            // detector sees the keyboard go.
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
    @Override
    public boolean isKeyboardRequestedByServer() {
        return isFocusable();
    }
}
