/*
 * Handles the activity's dialog results: m_id chooses the dialog and action the button, and every
 * branch returns false. Depending on the dialog, a branch clears stored data files, opens the
 * app's Play Store page, finishes or resumes sign-in, records the Drive sync choice, or requests
 * storage permission or exits the process.
 */
package com.belrebex.framework;

import android.content.Intent;
import android.net.Uri;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;
import com.belrebex.nativeframework.FeralGameActivityInterface;

import app.files.FileHasher;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class DialogButtonCallback implements FragmentCallbacks {

    public final int m_id;
    public final GameActivityBase m_activity;

    public DialogButtonCallback(final GameActivityBase activity, int id) {
        m_id = id;
        m_activity = activity;
    }

    @Override
    public final boolean onDialogResult(final DialogFactory dialogFactory, int action, int command, final Object[] params) {
        switch (m_id) {
            default:
                // Action 2 marks the backup sync object as released before asking the activity to
                // resume its pending backup.
                if (action == 2) {
                    BillingManager billing = m_activity.backupSync;
                    billing.released = true;
                    billing.activity.resumePendingBackup();
                }
                return false;

            case 0:
                // Action 1 clears the feral_backup and feral_drive folders. In the external
                // feral_app_support folder it also clears each entry not named in a string-array
                // resource, folders through deleteRecursively and files through File.delete. Other
                // actions skip this but still complete below.
                if (action == 1) {
                    File backupDir = new File(m_activity.getFilesDir(), "feral_backup");
                    if (backupDir.exists()) {
                        FileHasher.deleteRecursively(backupDir);
                    }

                    File driveDir = new File(m_activity.getFilesDir(), "feral_drive");
                    if (driveDir.exists()) {
                        FileHasher.deleteRecursively(driveDir);
                    }

                    File externalDir = m_activity.getExternalFilesDir("feral_app_support");
                    if (externalDir != null && externalDir.exists()) {
                        List<String> preserved = Arrays.asList(m_activity.getResources().getStringArray(2130903043));
                        String[] files = externalDir.list();
                        if (files != null) {
                            for (String name : files) {
                                if (!preserved.contains(name)) {
                                    File file = new File(externalDir, name);
                                    if (file.isDirectory()) {
                                        FileHasher.deleteRecursively(file);
                                    } else {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                }

                // The token is cleared before the native call, so any later read of clearDataToken
                // sees 0. The pressed command goes to native code as its decimal string, for
                // example 1 becomes "1".
                int token = m_activity.clearDataToken;
                m_activity.clearDataToken = 0;
                FeralGameActivityInterface.nativeDialogCompleteCustom(token, String.valueOf(command));

                // While startup is still running, closing this dialog moves on to the next startup
                // task.
                if (!m_activity.startupComplete) {
                    m_activity.runNextStartupTask();
                }

                return false;

            case 1:
                if (action == 1) {
                    m_activity.getPreferences().edit().putBoolean("HasReviewed", true).apply();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + m_activity.getPackageName()));
                    // setPackage limits the intent to the Play Store app; when no activity
                    // matches, startActivity throws ActivityNotFoundException.
                    intent.setPackage("com.android.vending");
                    m_activity.startActivity(intent);
                }
                return false;

            case 2:
                m_activity.signInDone = true;
                if (m_activity.signInPending) {
                    m_activity.finishSignIn(true);
                }
                return false;

            case 3:
                boolean syncToDrive = command == 1;
                // The choice is saved as made, before the network check, so being offline changes
                // only this run.
                m_activity.getPreferences().edit().putBoolean("UseDriveSaveSync", syncToDrive).apply();

                if (syncToDrive && m_activity.getNetworkType() == 0)
                    syncToDrive = false;

                // Sign-in is marked done unless Drive sync is wanted, the device is online and
                // resumeSignIn returns true. For example, command 1 with network type 0 sets
                // signInDone, and so does a false result from resumeSignIn.
                if (syncToDrive ? !m_activity.playServices.resumeSignIn() : !syncToDrive) {
                    m_activity.signInDone = true;
                    if (m_activity.signInPending) {
                        m_activity.finishSignIn(true);
                    }
                }
                return false;

            case 4:
                if (action == 1) {
                    // OBB files are checked only when requestPermissionWithRationale returns true,
                    // while the RequestedRead preference is set either way.
                    if (m_activity.requestPermissionWithRationale(1, "android.permission.READ_EXTERNAL_STORAGE", "RequestedRead")) {
                        m_activity.playServices.checkObbFiles();
                    }
                    m_activity.getPreferences().edit().putBoolean("RequestedRead", true).apply();
                } else if (action == 2) {
                    // Action 2 ends the whole process with status 1, so nothing after this call
                    // runs.
                    System.exit(1);
                }
                return false;
        }
    }
}
