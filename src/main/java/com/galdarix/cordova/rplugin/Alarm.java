/*
 * Shows a full-screen alarm over the lock screen, plays the default alarm sound on the alarm
 * stream, and alternates screen brightness and vibration on a timer. onCreate sets up the window,
 * the layout and an optional message, then calls playAlarm and registers ScreenReceiver for the
 * user-present broadcast. While the keyguard restricts input, touch, back and pause leave the
 * alarm running. Unlocking fires ScreenReceiver, which stops the alarm and closes the screen.
 * stopAlarm is also called from onPause when the device is unlocked and from onDestroy.
 */
package com.galdarix.cordova.rplugin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Alarm extends Activity {
    /**
     * Key of the string extra shown in the alarm_message view; DeviceAdministration.startAlarm
     * fills it.
     */
    public static final String INTENT_EXTRA_MESSAGE = "alarm_message";
    /**
     * Full bright-plus-dim period in milliseconds; start halves it, so each phase lasts 250 ms.
     */
    private static final int FLASH_INTERVAL = 500;

	private ScreenVibrateFlash mScreenFlash;
	private Ringtone mRingtone;
    private Handler mHandler;

    private KeyguardManager mKeyguardManager;
    private ScreenReceiver mScreenReceiver;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These flags let the window appear over the lock screen, wake the display and keep it on,
        // so the alarm is visible on a locked, sleeping device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Get resources from internal package name.
        String package_name = getApplication().getPackageName();
        Resources resources = getApplication().getResources();

        // The layout and the message view are looked up by name at runtime, so the host app must
        // ship a layout named "alarm" with a view id "alarm_message".
        setContentView(resources.getIdentifier("alarm", "layout", package_name));

        mScreenFlash = new ScreenVibrateFlash();
        mHandler = new Handler();
        mKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        // Get the message from the start intent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // Show message on the screen.
            String message = bundle.getString(Alarm.INTENT_EXTRA_MESSAGE);
            // Without the extra, the view keeps whatever text the layout defines.
            if (message != null) {
                TextView messageView =
                        findViewById(resources.getIdentifier("alarm_message", "id", package_name));
                messageView.setText(message);
            }
        }

        // Start playing the sound
        playAlarm();

        // Add listener to unlock to detect when user dismiss the screen
        IntentFilter screenListenerFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        mScreenReceiver = new Alarm.ScreenReceiver();
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(mScreenReceiver, screenListenerFilter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch closes the screen only when the device is unlocked; on the lock screen touches
        // are ignored.
        if(!mKeyguardManager.inKeyguardRestrictedInputMode()) {
            this.finish();
        }
        return super.onTouchEvent(event);
    }

	public void playAlarm()
	{
		// Falls back from alarm to ringtone to notification sound when no default of the earlier
		// type is set.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (alert == null) {
	        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	        if(alert == null){
	            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        }
	    }
		mRingtone = RingtoneManager.getRingtone(getApplicationContext(), alert);
	    // If no ringtone can be made, the screen closes at once and the flash timer is never
	    // scheduled.
	    if (mRingtone != null) {
	    	// The alarm stream makes the volume follow the alarm volume setting rather than the
	    	// ringer.
	    	mRingtone.setStreamType(AudioManager.STREAM_ALARM);
	    	mRingtone.play();
	    	//GENERATE FEEDBACK, SCREEN DISCO AND VIBRATION EVERY 500ms
	    	mScreenFlash.start(FLASH_INTERVAL);
	    }
		else
		{
			finish();
		}

	}

	public void stopAlarm()
	{
        mScreenFlash.stop();
        if(mRingtone != null){
            mRingtone.stop();
        }

	}


    @Override
    public void onBackPressed() {
        // Back is swallowed while locked, so the alarm cannot be dismissed without unlocking.
        if(!mKeyguardManager.inKeyguardRestrictedInputMode()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // User can leave the application if device is not locked
        if(!mKeyguardManager.inKeyguardRestrictedInputMode()) {
            // While locked, the alarm keeps playing after a pause and is then stopped by the unlock
            // receiver, or when this screen is destroyed.
            this.stopAlarm();
        }
    }

    @Override
    protected void onDestroy() {
        stopAlarm();
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    /**
     * A Timer thread fires flashTask, which posts each tick to mHandler so window attributes and
     * the vibrator are touched on the main thread. Each tick flips stateHigh: the high phase sets
     * full brightness and starts a 5 s vibration, and the low phase sets 10% brightness and
     * cancels it. With 250 ms ticks the vibration runs 250 ms out of each 500 ms. stateHigh starts
     * false, so the first tick dims.
     */
    private class ScreenVibrateFlash {
        private Timer timer = new Timer();
        private boolean stateHigh;
        TimerTask flashTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(stateHigh)
                        {
                            vibrator.vibrate(5000); //LONG VIBRATION, CANCEL WILL REMOVE IT
                            setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
                        }
                        else
                        {
                            setBrightness(0.1F);
                            vibrator.cancel();
                        }
                        stateHigh = !stateHigh;
                    }
                });
            }
        };
        private float oldBrightness;
        private Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);


        private void start(int interval)
        {
            // Saved before the first tick so stop can restore the brightness the window had before
            // flashing.
            oldBrightness = getWindow().getAttributes().screenBrightness;
            // A delay of 0 makes the first tick immediate; with FLASH_INTERVAL 500 the period is
            // 250 ms.
            timer.scheduleAtFixedRate(flashTask, 0, interval / 2);
        }

        private void setBrightness(float brightness)
        {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = brightness;
            getWindow().setAttributes(layout);
        }

        public void stop() {
            // A cancelled java.util.Timer cannot be scheduled again, so start must not be called
            // after stop on the same instance.
            timer.cancel();
            vibrator.cancel();
            setBrightness(oldBrightness);
        }

    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The user passed the keyguard, so the alarm has done its job: stop sound, flash and
            // vibration, then close.
            if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                stopAlarm();
                finish();
            }
        }
    }
}
