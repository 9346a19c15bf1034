package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galdarix.cordova.rplugin.Alarm;
import com.galdarix.cordova.rplugin.PolicyReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class RPluginAdminTest extends AppTest {
    private ComponentName admin() {
        return new ComponentName(activity, PolicyReceiver.class);
    }

    private ShadowDevicePolicyManager dpm() {
        return shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE));
    }

    private boolean isAdminActive() throws Exception {
        return Boolean.parseBoolean(call("RPlugin", "isAdminActive").getMessage());
    }

    @Test
    public void adminStateReachesTheStartCallback() throws Exception {
        Answers start = exec("RPlugin", "start");
        new PolicyReceiver().onReceive(activity, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        new PolicyReceiver().onReceive(activity, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        until(() -> start.results.size() == 2);
        assertEquals("{\"mdm_enabled\":\"true\"}", start.results.get(0).getMessage());
        assertEquals("{\"mdm_enabled\":\"false\"}", start.results.get(1).getMessage());
        assertTrue(start.results.get(1).getKeepCallback());
    }

    @Test
    public void requestAdministrationAsksOrConfirmsRemoval() throws Exception {
        exec("RPlugin", "requestDeviceAdministration");
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin(), asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        dpm().setActiveAdmin(admin());
        exec("RPlugin", "requestDeviceAdministration");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(isAdminActive());
    }

    @Test
    public void adminActionsNeedAdminRights() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(isAdminActive());
        assertEquals("false", call("RPlugin", "setPasscode", "1234").getMessage());
        exec("RPlugin", "lockDevice");
        exec("RPlugin", "wipeDevice", "true");
        exec("RPlugin", "startAlarm", "gone");
        Thread.sleep(300);
        idle();
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals(0, dpm().getWipeCalledTimes());
        assertNull(shadowOf(activity).getNextStartedActivity());

        dpm().setActiveAdmin(admin());
        assertTrue(isAdminActive());
        assertEquals("true", call("RPlugin", "setPasscode", "1234").getMessage());
        assertEquals("1234", dpm().getLastSetPassword());
        exec("RPlugin", "lockDevice");
        until(keyguard::isKeyguardLocked);
        exec("RPlugin", "wipeDevice", "true");
        until(() -> dpm().getWipeCalledTimes() == 1);
        exec("RPlugin", "removeDeviceAdministration");
        until(() -> !isAdminActive());
    }

    @Test
    public void alarmScreenRingsUntilUnlocked() throws Exception {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM, sound);
        for (Uri u : new Uri[]{sound, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, u), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        dpm().setActiveAdmin(admin());
        exec("RPlugin", "startAlarm", "Return the phone");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Alarm.class.getName(), intent.getComponent().getClassName());

        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        Activity alarm = Robolectric.buildActivity(Alarm.class, intent).setup().get();
        TextView message = alarm.findViewById(alarm.getResources().getIdentifier("alarm_message", "id", alarm.getPackageName()));
        assertEquals("Return the phone", message.getText().toString());
        Ringtone ringtone = ReflectionHelpers.getField(alarm, "mRingtone");
        assertTrue(ringtone.isPlaying());
        assertEquals(AudioManager.STREAM_ALARM, ringtone.getStreamType());
        until(() -> alarm.getWindow().getAttributes().screenBrightness == 0.1f);

        long now = SystemClock.uptimeMillis();
        alarm.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(alarm.isFinishing());
        alarm.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(alarm.isFinishing());
        assertFalse(ringtone.isPlaying());

        shadowOf(keyguard).setinRestrictedInputMode(false);
        Activity unlocked = Robolectric.buildActivity(Alarm.class, intent).setup().get();
        unlocked.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(unlocked.isFinishing());

        shadowOf(keyguard).setinRestrictedInputMode(true);
        ActivityController<Alarm> replaced = Robolectric.buildActivity(Alarm.class, intent).setup();
        Ringtone left = ReflectionHelpers.getField(replaced.get(), "mRingtone");
        replaced.pause().stop().destroy();
        assertFalse(left.isPlaying());
    }

    @Test
    public void selectiveWipeClearsTheAppData() throws Exception {
        File[] made = {new File(activity.getFilesDir(), "data"), new File(activity.getCacheDir(), "tmp"),
                new File(activity.getApplicationInfo().dataDir, "shared_prefs")};
        made[0].createNewFile();
        made[1].createNewFile();
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        exec("RPlugin", "selectiveWipe");
        until(() -> ShadowProcess.wasKilled(Process.myPid()));
        for (File f : made) assertFalse(f.getPath(), f.exists());
    }

    @Test
    public void homeScreenAndRestart() throws Exception {
        exec("RPlugin", "goToHomeScreen");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        exec("RPlugin", "troubleshoot");
        until(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        ShadowProcess.clearKilledProcesses();
        long before = System.currentTimeMillis();
        exec("RPlugin", "restartApp");
        until(() -> ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertTrue(restart.triggerAtTime >= before + 500 && restart.triggerAtTime <= System.currentTimeMillis() + 500);
        assertEquals(activity.getComponentName(), shadowOf(restart.operation).getSavedIntent().getComponent());
    }

    @Test
    public void ccModeIsKeptUntilItChanges() throws Exception {
        assertEquals("true", call("RPlugin", "checkCCMode", true).getMessage());
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(activity.getFilesDir(), "ccmode")))) {
            assertTrue(in.readBoolean());
        }
        assertEquals("false", call("RPlugin", "checkCCMode", true).getMessage());
    }
}
