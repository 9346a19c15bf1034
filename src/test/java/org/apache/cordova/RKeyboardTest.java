package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.galdarix.cordova.rplugin.RDummyEdit;
import com.galdarix.cordova.rplugin.RPlugin;

import org.json.JSONObject;
import org.junit.Test;

public class RKeyboardTest extends AppTest {
    private RDummyEdit edit() {
        return (RDummyEdit) ((LayoutSoftKeyboardDetect) appView.getView().getParent()).getChildAt(0);
    }

    private JSONObject message(Answers ready, int i) throws Exception {
        assertTrue(ready.results.get(i).getKeepCallback());
        return new JSONObject(ready.results.get(i).getMessage());
    }

    @Test
    public void keyboardInputReachesTheReadyCallback() throws Exception {
        Answers ready = exec("RKeyboard", "_ready");
        InputConnection ic = edit().onCreateInputConnection(new EditorInfo());
        ic.commitText("hello", 1);
        assertEquals("hello", message(ready, 0).getJSONObject("textchanged").getString("text"));
        ic.setComposingRegion(0, 2);
        ready.results.clear();
        ic.setSelection(1, 3);
        JSONObject selection = message(ready, 0).getJSONObject("selectionchanged");
        assertEquals("{\"start\":1,\"end\":3,\"composingStart\":0,\"composingEnd\":2}", selection.toString());
        ready.results.clear();
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(message(ready, 0).getBoolean("returnkey"));

        assertEquals("hello", call("RKeyboard", "getText").getStrMessage());
        assertEquals(selection.toString(), call("RKeyboard", "getSelection").getMessage());
    }

    @Test
    public void selectionAndTextAreSetWithinTheText() throws Exception {
        Answers ready = exec("RKeyboard", "_ready");
        call("RKeyboard", "setTextAndSelection", "abcdef", 2, 4);
        assertEquals("abcdef", edit().getText().toString());
        assertEquals(2, edit().getSelectionStart());
        assertEquals(4, edit().getSelectionEnd());
        call("RKeyboard", "setSelection", -3, 99);
        assertEquals(0, edit().getSelectionStart());
        assertEquals(6, edit().getSelectionEnd());
        call("RKeyboard", "setTextAndSelection", "xy", -1, 9);
        assertEquals(2, edit().getSelectionEnd());
        assertTrue(ready.results.isEmpty());
    }

    @Test
    public void inputOptionsAreApplied() throws Exception {
        call("RKeyboard", "setInputOptions", EditorInfo.IME_ACTION_SEND, InputType.TYPE_CLASS_NUMBER, 7,
                "Send", 42, 0, -3, 99, "123");
        RDummyEdit edit = edit();
        assertEquals(EditorInfo.IME_ACTION_SEND, edit.getImeOptions());
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        assertEquals("Send", edit.getImeActionLabel().toString());
        assertEquals(42, edit.getImeActionId());
        assertEquals("123", edit.getText().toString());
        assertEquals(0, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());
    }

    @Test
    public void setVisibleAsksForTheKeyboard() throws Exception {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        call("RKeyboard", "setVisible", true);
        assertTrue(edit().isFocusable() && edit().isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call("RKeyboard", "setVisible", false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardIsNoticedByTheLayout() throws Exception {
        Answers ready = exec("RKeyboard", "_ready");
        LayoutSoftKeyboardDetect layout = (LayoutSoftKeyboardDetect) appView.getView().getParent();
        RelativeLayout.LayoutParams webParams = (RelativeLayout.LayoutParams) appView.getView().getLayoutParams();
        int width = layout.getWidth(), height = layout.getHeight();
        DisplayMetrics screen = new DisplayMetrics();
        RPlugin.getScreenMetrics(screen, activity, false);

        measure(layout, width, height - 300);
        JSONObject shown = message(ready, 0).getJSONObject("visibilitychanged");
        assertTrue(shown.getBoolean("visible"));
        assertEquals((float) width / screen.widthPixels, shown.getDouble("width"), 1e-4);
        assertEquals((float) 300 / screen.heightPixels, shown.getDouble("height"), 1e-4);
        assertEquals(0, webParams.bottomMargin);
        measure(layout, width, height);
        assertFalse(message(ready, 1).getJSONObject("visibilitychanged").getBoolean("visible"));

        call("RKeyboard", "setVisible", true);
        measure(layout, width, height - 300);
        assertEquals(-300, webParams.bottomMargin);
        measure(layout, width, height);
        assertEquals(0, webParams.bottomMargin);
        assertFalse(edit().isFocusable());
    }

    @Test
    public void keyboardIsNoticedHiddenInFullscreen() throws Exception {
        Answers ready = exec("RKeyboard", "_ready");
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        LayoutSoftKeyboardDetect layout = new LayoutSoftKeyboardDetect(activity);
        RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(-1, -1);
        layout.addView(new View(activity), pageParams);
        layout.setKeyboardStateCallback(edit());
        call("RKeyboard", "setVisible", true);
        measure(layout, 1080, 1920);
        measure(layout, 1080, 1000);
        assertTrue(message(ready, 0).getJSONObject("visibilitychanged").getBoolean("visible"));
        assertTrue(pageParams.bottomMargin < 0);
        measure(layout, 1080, 1920);
        assertFalse(message(ready, 1).getJSONObject("visibilitychanged").getBoolean("visible"));
        assertEquals(0, pageParams.bottomMargin);
    }

    private static void measure(View layout, int width, int height) {
        layout.requestLayout();
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
