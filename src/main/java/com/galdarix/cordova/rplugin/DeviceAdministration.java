/*
 * Wraps DevicePolicyManager for the PolicyReceiver admin component. requestDeviceAdministration
 * toggles admin rights: it opens the system consent screen when inactive, or asks for confirmation
 * and removes them when active. setPasscode, lockDevice, wipeDevice and startAlarm act only while
 * admin is active and otherwise do nothing. selectiveWipe needs no admin rights and clears only
 * this app's data.
 */
package com.galdarix.cordova.rplugin;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

public class DeviceAdministration {
    private ComponentName mPolicyAdmin;
    private DevicePolicyManager mDpm;
    protected Context mContext;

    public DeviceAdministration(Context aContext) {
        if(mPolicyAdmin == null)
        {
            mContext = aContext;
            mPolicyAdmin = new ComponentName(aContext, PolicyReceiver.class);
            mDpm = (DevicePolicyManager)aContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
    }

    public boolean isAdminActive()
    {
        return mDpm.isAdminActive(mPolicyAdmin);
    }

    public void removeDeviceAdministration()
    {
        mDpm.removeActiveAdmin(mPolicyAdmin);
    }

    /**
     * Acts as a toggle: when admin is inactive, it opens the system screen where the user grants
     * rights; when active, a Yes/No dialog precedes removal.
     */
    public void requestDeviceAdministration() {
        if (!isAdminActive()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mPolicyAdmin);
            mContext.startActivity(intent);
        }
        else
        {

            new AlertDialog.Builder(mContext)
                    .setTitle("Disable remote administration")
                    .setMessage("Are you sure you want to disable remote administration?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mDpm.removeActiveAdmin(mPolicyAdmin);
                        }
                    }).show();
        }
    }

    public boolean setPasscode(String aValue)
    {
        if(isAdminActive())
        {
            // Flags 0 requests no extra reset options; the manager's result tells whether the
            // password was accepted.
            return mDpm.resetPassword(aValue, 0);
        }
        else
        {
            return false;
        }
    }

    public void lockDevice()
    {
        if(isAdminActive())
        {

            mDpm.lockNow();
        }
    }

    public void wipeDevice(boolean aWipeExternalStorage)
    {
        if(isAdminActive())
        {
            // true maps to WIPE_EXTERNAL_STORAGE, and false to 0, which wipes only internal data.
            mDpm.wipeData(aWipeExternalStorage?DevicePolicyManager.WIPE_EXTERNAL_STORAGE:0);
        }

    }

    public void selectiveWipe()
    {
        Utils.clearApplicationData(mContext);
        // The process ends right after clearing, so the app next starts from the emptied state.
        Process.killProcess(Process.myPid());
    }

    public void startAlarm(String aMessage)
    {
        if(isAdminActive())
        {
            Intent i = new Intent(mContext, Alarm.class);
            // NEW_TASK allows launching from a non-Activity context; CLEAR_TOP makes a repeated
            // call replace an Alarm already in the task rather than stacking another on top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(aMessage != null)
            {
                i.putExtra(Alarm.INTENT_EXTRA_MESSAGE, aMessage);
            }
           mContext.startActivity(i);
        }
    }
}
