/*
 * A RelativeLayout that infers whether the soft keyboard is showing from the height it is measured
 * at. Each measure pass records the tallest height seen for the current orientation, and a smaller
 * height is taken to be that maximum minus the keyboard. Show and hide changes are reported to the
 * callback set through setKeyboardStateCallback. While the callback says the server requested the
 * keyboard, non-EditText children get a negative bottom margin, and margins go back to zero when
 * the keyboard hides.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class LayoutSoftKeyboardDetect extends RelativeLayout {
    public interface KeyboardStateCallback {
        public void onKeyboardShown(int width, int height);
        public void onKeyboardHidden();
        public boolean isKeyboardRequestedByServer();
    }

    static final String TAG = LayoutSoftKeyboardDetect.class.getSimpleName();

    // keep max-height for both screen orientations
    private int[] mOrScreenHeight = {0, 0};

    /**
     * A value of -1 means no keyboard size has been reported yet.
     */
    private int mLastKeyboardHeight = -1, mLastKeyboardWidth = -1;
    private KeyboardStateCallback mKeyboardStateCallback;
    private boolean mShowingKeyboard = false;

    private boolean mIsPortrait = false;
    private int mSbHeight = 0;

    public LayoutSoftKeyboardDetect(Context context) {
        super(context);
        mIsPortrait = isPortrait();
        Resources resources = getContext().getResources();
        // If the platform has no such dimension resource, the status bar height stays 0.
        int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            mSbHeight = resources.getDimensionPixelSize(statusBarHeightId);
        }
    }
    
    private void notifyKeyboardHidden()
    {
        // The hidden callback fires only on a transition from shown, so repeated tall measures
        // stay silent.
        if (mShowingKeyboard) {
            mShowingKeyboard = false;
            if (mKeyboardStateCallback != null) {
                mKeyboardStateCallback.onKeyboardHidden();
            }
        }
    }
    
    private void notifyKeyboardShown(int width, int height)
    {
        // This re-notifies while the keyboard is shown if its size changes, for example when
        // switching to a taller keyboard.
        if (!mShowingKeyboard || width != mLastKeyboardWidth || height != mLastKeyboardHeight) {
            // A negative size is only logged, and the shown state and last size stay unchanged.
            if (width >= 0 && height >=0) {
                Log.d(TAG, "notifyKeyboardShown " +width + 'x' + height);
                mShowingKeyboard = true;
                mLastKeyboardWidth = width;
                mLastKeyboardHeight = height;
                if (mKeyboardStateCallback != null) {
                    mKeyboardStateCallback.onKeyboardShown(width, height);
                }
            } else {
                Log.e(TAG, "Got wrong keyboard size " + width + 'x' + height);
            }
        }
    }

    private void setFirstChildMargins(int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++ ) {
            View v = getChildAt(i);
            // Every child except EditText views is adjusted, and its params must be
            // RelativeLayout.LayoutParams or the cast fails.
            if (!(v instanceof EditText)) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.setMargins(left, top, right, bottom);
                v.setLayoutParams(params);
            }
        }
    }

    // compare the measured height with the largest height seen for the current
    // orientation; a smaller height means the soft keyboard is shown
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The context must be an Activity for the window lookup to work.
        Activity activity = (Activity) getContext();
        mIsPortrait = isPortrait();
        boolean isFS = (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        // in fullscreen (immersive) mode, subtract the status bar height
        int newAdjHeight = newHeight - mSbHeight;
        // Slot 1 holds the portrait maximum and slot 0 holds landscape, so a rotation never
        // compares against the other orientation's height.
        int index = mIsPortrait ? 1 : 0;
        // In portrait, with 1920 recorded and a 1200 measure, the keyboard height is 720 and the
        // bottom margin is -720. In fullscreen with a 72 status bar, a 1920 measure records 1848
        // and counts as hidden.
        int nMaxH = mOrScreenHeight[index] = Math.max(mOrScreenHeight[index], isFS ? newAdjHeight : newHeight);
        if (newHeight >= nMaxH) {
            notifyKeyboardHidden();
            setFirstChildMargins(0, 0, 0, 0);
        } else if (newHeight < nMaxH) {
            notifyKeyboardShown(getWidth(), nMaxH - newHeight);
            if (mKeyboardStateCallback != null && mKeyboardStateCallback.isKeyboardRequestedByServer()) {
                setFirstChildMargins(0, 0, 0, newHeight - nMaxH);
            }
        }
        // Margins are set before the parent measures its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    private boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    
    public void setKeyboardStateCallback(KeyboardStateCallback callback)
    {
        mKeyboardStateCallback = callback;
    }
}
