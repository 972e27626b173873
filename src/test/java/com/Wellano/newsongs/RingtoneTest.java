/*
 * Tests the sound entries of a row's context menu. Groups 1, 2 and 3 set ringtone, notification
 * and alarm sound, in the order of types below. The write-settings app op and the storage
 * permission are allowed or denied through shadows. The result is read back through
 * RingtoneManager's default URIs. The refusals for a live stream, no storage and no phone are
 * covered too.
 */
package com.Wellano.newsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a song as ringtone, notification or alarm sound, with the permission steps and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private Host host;
    private Audio541217 activity;

    @Before
    public void setUp()
    {
        Host.startMediaServer();
        host = new Host();
        activity = host.open();
    }

    @Test
    public void eachSoundTypeMakesTheSongItsDefault() throws Exception
    {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Row 0 is "Morning Tune", so the copied sound must have the byte length of its asset.
        long size = new File("src/main/assets/morning_tune.wav").length();

        for (int i = 0; i < types.length; i++)
        {
            Host.chooseFromRowMenu(activity, 0, i + 1);
            host.settle();

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            InputStream in = host.app.getContentResolver().openInputStream(sound);
            long copied = 0;
            // Reads through the content resolver until -1. Only the byte count is compared.
            for (int count; (count = in.read(new byte[4096])) != -1; )
                copied += count;
            in.close();
            assertEquals(size, copied);
        }
    }

    @Test
    public void writeSettingsThenStoragePermissionStepsLeadToTheSound()
    {
        // With write settings refused, the confirm dialog's positive button opens the system
        // settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Host.chooseFromRowMenu(activity, 1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app op is allowed before the result arrives. The storage grant then comes with
        // request code 2, the same as the notification group chosen above.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing()
    {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Storage is not granted. Request code 3 matches the alarm group, and the denial leaves
        // the alarm sound unset.
        Host.chooseFromRowMenu(activity, 0, 3);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        host.settle();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamNoStorageOrNoPhoneAreRefused()
    {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 2 is the live stream "Localhost Radio", which is refused with a toast.
        Host.chooseFromRowMenu(activity, 2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Host.chooseFromRowMenu(activity, 0, 2);
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // A refusal for missing storage starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());

        // With no phone, the menu built for row 0 has no group 1 entry. The conditional gives null
        // when the group is absent and a non-null item when it is present.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        assertNull(menu.findGroupIndex(1) >= 0? menu.getItem(menu.findGroupIndex(1)): null);
    }

    private void writeSettings(int mode)
    {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }
}
