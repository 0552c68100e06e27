/*
 * Exercises the app's file paths under Robolectric. Each test starts an AppRunner and drives the
 * app with a launch intent, a call on NeutronMP or an activity result. It then checks what reached
 * the engine through AppRunner.engine or engineLog, or what the shadows recorded: started
 * activities, toasts, persisted grants and files on disk. The song helper writes a small file that
 * other tests play, share, export or set as a ringtone. Picker tests keep one order: trigger, idle
 * the looper, read the next started-for-result intent, feed back a result, then idle again. Folder
 * tests pair FileUtil with FolderDocumentsProvider, so tree uris act on real files below the
 * provider's base.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Opening files, search, folder grants, sharing, ringtones and the installed assets. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest
{
    /**
     * Writes a six-byte file that starts with the letters ID3 into the app's files folder and
     * returns it. The name may contain subfolders, as in "volume/Music/a.mp3", but they must
     * already exist, since FileOutputStream does not create parent folders.
     */
    static File song(AppRunner runner, String name) throws Exception
    {
        File file = new File(runner.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 'I', 'D', '3', 4, 0, 0 });
        }
        return file;
    }

    @Test
    public void viewIntentForAnAudioFileReachesTheEngine() throws Exception
    {
        AppRunner runner = new AppRunner();
        File file = song(runner, "view.mp3");
        // The view intent carries a file uri with a wildcard audio type and is handed to launch,
        // so the activity meets it on its first start rather than as a later new intent.
        runner.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/*"));
        assertEquals(file.getPath() + ",-1", AppRunner.engine("COREOnPlayFile"));
    }

    @Test
    public void playFromSearchReachesTheEngineAsASearchQuery()
    {
        AppRunner runner = new AppRunner();
        // The intent has the shape of a voice search: an artist focus, the artist extra and a
        // free-text query.
        runner.launch(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
            .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)
            .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, "Artist")
            .putExtra("query", "Artist"));
        String played = AppRunner.engine("COREOnPlayFile");
        assertTrue(played, played.startsWith("search-play://"));
        assertTrue(played, played.contains("artist:Artist"));
    }

    @Test
    public void grantedFolderIsTakenAndHandedToTheEngine()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        // The picker is only seen after the looper is idled, so the idle must come before reading
        // the started activity.
        FileUtil.getInstance().requestAccess(runner.service(), null);
        runner.idle();
        Intent picker = shadowOf(core).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // This is a tree uri of the system storage provider for Music on the primary volume, where
        // %3A is the encoded colon of its document id.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        shadowOf(core).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        runner.idle();
        // Taking the grant both tells the engine about the folder through APPUserFolder and
        // persists the permission with the resolver.
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("APPUserFolder("));
        assertTrue(runner.app.getContentResolver().getPersistedUriPermissions().size() > 0);
    }

    @Test
    public void storageCallsOfTheEngineActOnTheFilesOfAGrantedFolder() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        // base is a static field shared by every provider instance, so it must be set before the
        // provider serves any call. It points at a folder in the app's files dir that stands in
        // for a volume root.
        FolderDocumentsProvider.base = new File(runner.app.getFilesDir(), "volume");
        File music = new File(FolderDocumentsProvider.base, "Music");
        music.mkdirs();
        song(runner, "volume/Music/a.mp3");
        // Registers the provider under AUTHORITY so the resolver routes uris of that authority to
        // it.
        org.robolectric.Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        // The tree document id "root:Music" maps to base/Music through the provider's fileOf.
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root:Music");
        // The tree is registered with FileUtil before any engine path under it is used.
        FileUtil.getInstance().takePermission(tree);
        // The engine names files as the tree uri with child names appended after a slash, not as
        // document uris.
        String folder = "content://" + FolderDocumentsProvider.AUTHORITY + "/tree/root:Music";

        // Only a.mp3 exists in Music at this point, so the listing must hold exactly one item.
        FileUtil.FileItem[] items = NeutronMP.onSafGetFileList(folder);
        assertEquals(1, items.length);
        assertEquals(FileUtil.FileItem.TYPE_FILE, NeutronMP.onSafGetFileType(folder + "/a.mp3"));
        // Robolectric's host can't detach a descriptor, so only the document it creates is seen.
        NeutronMP.onSafOpenFileObject(folder + "/b.mp3", true, 2);
        assertTrue(new File(music, "b.mp3").isFile());
        // The rename reaches android:renameDocument, which keeps the document in the same parent
        // folder.
        assertTrue(NeutronMP.onSafRenameFileObject(folder + "/b.mp3", "c.mp3"));
        assertTrue(new File(music, "c.mp3").isFile());
        // The delete reaches android:deleteDocument; the assertion after it checks that c.mp3 is
        // gone from disk.
        NeutronMP.onSafDeleteFileObject(folder + "/c.mp3");
        assertTrue(!new File(music, "c.mp3").exists());

        // A document uri of a file in the folder is rebased onto the granted tree.
        Uri document = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root:Music/a.mp3");
        // resolveUri returns a pair whose second element must equal the root uri of the granted
        // tree, so a bare document uri below Music is matched to the grant that covers it.
        assertEquals(FileUtil.getTreeRootUri(tree), FileUtil.resolveUri(runner.app,
            new FileUtil.PathKey(document.toString(), false), runner.app.getContentResolver()).second);
    }

    @Test
    public void deletesOfTheEngineWaitForTheGrantOfTheirOwnFolder()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        // A mounted primary volume at /storage/emulated/0 lets the app map paths under that folder
        // to the primary volume.
        shadowOf(runner.app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
            new File("/storage/emulated/0"), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // The two deletes are in sibling folders of the volume, so each needs a grant that covers
        // its own folder.
        NeutronMP.onMiscEvent("IO_EXT_DELETE_FILE", "/storage/emulated/0/Music/a.mp3");
        NeutronMP.onMiscEvent("IO_EXT_DELETE_FILE", "/storage/emulated/0/Music2/b.mp3");
        runner.idle();
        Intent picker = shadowOf(core).getNextStartedActivityForResult().intent;
        // Only one picker is open at a time: the second delete waits instead of starting a picker
        // of its own.
        assertNull(shadowOf(core).getNextStartedActivityForResult());
        // Granting Music covers a.mp3 only, not the file in Music2.
        shadowOf(core).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        runner.idle();
        // Music2 is not inside Music: its delete stays queued and the picker opens for it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(core).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void sendToSharesOneFileManyFilesOrExportsTheBytes() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        File file = song(runner, "share.mp3");
        // A plain path shares one file: the chooser wraps an ACTION_SEND whose type must come out
        // as audio/mpeg for the .mp3 file.
        NeutronMP.onSendTo("mail", "Share", file.getPath());
        Intent chooser = shadowOf(core).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());

        NeutronMP.onSendTo("mail", "Share", "multiple_uri://" + file.getPath());
        chooser = shadowOf(core).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The "export" target does not share the file; it opens ACTION_CREATE_DOCUMENT so the user
        // can choose where the bytes go.
        NeutronMP.onSendTo("export", "Export", file.getPath());
        Intent create = shadowOf(core).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File target = new File(runner.app.getCacheDir(), "exported.mp3");
        // A file uri in the cache dir stands in as the chosen destination. The copy is finished
        // when receiveResult returns, as no idle runs before the byte comparison.
        shadowOf(core).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void ringtoneOfAMissingFileReportsTheFailureAsAPlainMessage()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // The path does not exist, so opening the file fails.
        NeutronMP.onSetRingtone("/nowhere/missing.mp3", "Title", "Artist");
        runner.idle();
        // The failure shows as one toast that joins the ringtone message with the open-file
        // message, and no error dialog appears.
        assertEquals("Could not set the ringtone. Could not open the file!", ShadowToast.getTextOfLatestToast());
        assertFalse(NeutronMPCore.errorDialogShown);
    }

    @Test
    public void ringtoneKeptUntilWriteSettingsIsGrantedIsSetOnce() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        AppOpsManager ops = (AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for OP_WRITE_SETTINGS leaves the app without permission to write settings,
        // so the ringtone must be kept until a grant comes back.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        File file = song(runner, "tone.mp3");
        NeutronMP.onSetRingtone(file.getPath(), "Tone", "Artist");
        runner.idle();
        // The app opens the manage-write-settings screen and writes no ringtone yet.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(core).getNextStartedActivityForResult().intent.getAction());
        assertNull(Settings.System.getString(runner.app.getContentResolver(), Settings.System.RINGTONE));

        // The permission is allowed before the result comes back, as it would be when the user
        // returns from the settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The same result is delivered twice with request code 4. The kept ringtone must still be
        // applied only once, which the single toast asserted below shows.
        for (int i = 0; i < 2; i++) {
            // onActivityResult is protected on the activity, hence the reflective call.
            ReflectionHelpers.callInstanceMethod(core, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 4),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
            runner.idle();
        }
        // The system ringtone setting holds the file's uri as a string.
        assertEquals(Uri.fromFile(file).toString(), Settings.System.getString(runner.app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("LBL__RNGT: Tone", ShadowToast.getTextOfLatestToast());
        // Exactly one toast is seen across both results, so the kept ringtone is dropped once it
        // has been applied.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void storageVolumesListTheAppStorageRootUnlessExcluded()
    {
        AppRunner runner = new AppRunner();
        // The first storage directory is the app's own storage root. It is created so the listing
        // can see it.
        String root = unnamed.StorageUtil.getStorageDirectories(runner.app).get(0);
        new File(root).mkdirs();
        assertTrue(NeutronMP.listStorageVolumes(runner.app, null).contains(root));
        // A non-null second argument names a root to leave out of the list.
        assertTrue(!NeutronMP.listStorageVolumes(runner.app, root).contains(root));
    }

    @Test
    public void assetsAreInstalledIntoTheAppFolders() throws Exception
    {
        AppRunner runner = new AppRunner();
        // Robolectric lists the framework's own images (images/..., webkit/...) among the app's
        // root files, where a device lists folders; their folders are made so that they copy too.
        File media = new File(runner.app.getDir("home", Context.MODE_PRIVATE), "media");
        new File(media, "images").mkdirs();
        new File(media, "webkit").mkdirs();
        // Launching the app installs the assets.
        runner.launch();
        // The privacy policy is also copied to a doc folder under the external files dir.
        File doc = new File(runner.app.getExternalFilesDir(null), "doc/privacy-policy-nmp.txt");
        assertTrue(doc.getPath(), doc.isFile());
        for (String name : new String[] { "placeholder.png", "media.xml", "privacy-policy-nmp.txt",
                "font/DejaVuSansMono.ttf", "sound/silence.wav" }) {
            assertTrue(name, new File(media, name).isFile());
        }
        // These are the four leading bytes the test expects at the start of each unpacked font.
        byte[] ttf = { 0, 1, 0, 0 };
        // DroidSansFallback.ttf is not a single asset but is rebuilt from numbered parts; the Bold
        // font is checked the same way.
        for (String font : new String[] { "font/DejaVuSansMono-Bold.ttf", "font/DroidSansFallback.ttf" }) {
            byte[] unpacked = Files.readAllBytes(new File(media, font).toPath());
            assertArrayEquals(font, ttf, java.util.Arrays.copyOf(unpacked, 4));
        }
        // The six parts are summed by the size each stream reports through available(). The
        // rebuilt font must be exactly that long, so the parts are joined with nothing added or
        // lost.
        long parts = 0;
        for (int i = 1; i <= 6; i++) {
            try (java.io.InputStream in = runner.app.getAssets().open("DroidSansFallback.ttf." + i)) {
                parts += in.available();
            }
        }
        assertEquals(parts, new File(media, "font/DroidSansFallback.ttf").length());
    }
}
