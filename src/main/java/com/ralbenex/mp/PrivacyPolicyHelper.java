/*
 * Loads a locale-specific privacy policy text from the app assets and shows it in a dialog.
 * Accepting it stores a preference and lets the core start, while cancelling finishes it.
 */
package com.ralbenex.mp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import unnamed.StringIds;

public abstract class PrivacyPolicyHelper {

    /**
     * Gives "privacy-policy-nmp.txt", or "privacy-policy-nmp-zh_SI.txt" when the locale name
     * starts with "zh". A null locale name falls to the first form.
     */
    public static String getPrivacyPolicyFileName(Context context) {
        String localeName = AppUtil.getLocaleName(context);

        StringBuilder sb = new StringBuilder();
        sb.append("privacy-policy");
        sb.append("-nmp");
        if ((localeName != null) && localeName.startsWith("zh")) {
            sb.append("-zh_SI");
        }
        sb.append(".txt");

        return sb.toString();
    }

    /**
     * A missing asset returns the app's fail_file string. A read error is only logged and returns
     * the text read so far, which may be empty.
     */
    public static String readPrivacyPolicy(Context context) {
        AssetManager am = context.getAssets();

        String filename = getPrivacyPolicyFileName(context);

        InputStream inStream = null;
        try {
            inStream = am.open(filename);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (inStream == null) {
            return context.getString(StringIds.fail_file);
        }

        final int CHUNK_SIZE = 4096;
        char[] cbuf = new char[CHUNK_SIZE];

        StringBuilder sbuf = new StringBuilder();
        try (Reader in = new InputStreamReader(inStream, "UTF-8")) {
            // read returns -1 at end of stream, which ends the loop. Each chunk of up to 4096
            // chars is appended.
            for (int lenread; ((lenread = in.read(cbuf, 0, CHUNK_SIZE)) >= 0); ) {
                sbuf.append(cbuf, 0, lenread);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            inStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return sbuf.toString();
    }

    /**
     * Returns false only when create() gives null, and true once the dialog is shown. The policy
     * text is read synchronously before the dialog is built.
     */
    public static boolean showPrivacyPolicyDialog(final NeutronMPCore core) {
        AlertDialog.Builder abuilder = new AlertDialog.Builder(core);

        abuilder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // The preference is stored before scheduleStart, so the accepted state is already
                // saved when the start runs.
                AppUtil.Prefs.setPrivacyPolicyRequested(core, true);
                core.scheduleStart();
            }
        });

        abuilder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                core.postFinish(true);
            }
        });

        abuilder.setTitle(StringIds.privacy_policy_dialog_title);
        abuilder.setMessage(readPrivacyPolicy(core));

        Dialog dialog = abuilder.create();
        if (dialog == null) {
            return false;
        }

        dialog.show();
        return true;
    }

}
