package com.ralbenex.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opening files, search, folder grants, sharing, ringtones and the installed assets. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest
{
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
        runner.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/*"));
        assertEquals(file.getPath() + ",-1", AppRunner.engine("COREOnPlayFile"));
    }

    @Test
    public void playFromSearchReachesTheEngineAsASearchQuery()
    {
        AppRunner runner = new AppRunner();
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
        FileUtil.getInstance().requestAccess(runner.service(), null);
        runner.idle();
        Intent picker = shadowOf(core).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        shadowOf(core).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("APPUserFolder("));
        assertTrue(runner.app.getContentResolver().getPersistedUriPermissions().size() > 0);
    }

    @Test
    public void storageCallsOfTheEngineActOnTheFilesOfAGrantedFolder() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        FolderDocumentsProvider.base = new File(runner.app.getFilesDir(), "volume");
        File music = new File(FolderDocumentsProvider.base, "Music");
        music.mkdirs();
        song(runner, "volume/Music/a.mp3");
        org.robolectric.Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root:Music");
        FileUtil.getInstance().takePermission(tree);
        String folder = "content://" + FolderDocumentsProvider.AUTHORITY + "/tree/root:Music";

        FileUtil.FileItem[] items = NeutronMP.onSafGetFileList(folder);
        assertEquals(1, items.length);
        assertEquals(FileUtil.FileItem.TYPE_FILE, NeutronMP.onSafGetFileType(folder + "/a.mp3"));
        // Robolectric's host can't detach a descriptor, so only the document it creates is seen.
        NeutronMP.onSafOpenFileObject(folder + "/b.mp3", true, 2);
        assertTrue(new File(music, "b.mp3").isFile());
        assertTrue(NeutronMP.onSafRenameFileObject(folder + "/b.mp3", "c.mp3"));
        assertTrue(new File(music, "c.mp3").isFile());
        NeutronMP.onSafDeleteFileObject(folder + "/c.mp3");
        assertTrue(!new File(music, "c.mp3").exists());
    }

    @Test
    public void sendToSharesOneFileManyFilesOrExportsTheBytes() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        File file = song(runner, "share.mp3");
        NeutronMP.onSendTo("mail", "Share", file.getPath());
        Intent chooser = shadowOf(core).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());

        NeutronMP.onSendTo("mail", "Share", "multiple_uri://" + file.getPath());
        chooser = shadowOf(core).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        NeutronMP.onSendTo("export", "Export", file.getPath());
        Intent create = shadowOf(core).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File target = new File(runner.app.getCacheDir(), "exported.mp3");
        shadowOf(core).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void ringtoneOfAMissingFileReportsTheFailure()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        NeutronMP.onSetRingtone("/nowhere/missing.mp3", "Title", "Artist");
        runner.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(runner.app.getString(unnamed.StringIds.msg_ringtone_fail)));
    }

    @Test
    public void storageVolumesListTheAppStorageRootUnlessExcluded()
    {
        AppRunner runner = new AppRunner();
        String root = unnamed.StorageUtil.getStorageDirectories(runner.app).get(0);
        new File(root).mkdirs();
        assertTrue(NeutronMP.listStorageVolumes(runner.app, null).contains(root));
        assertTrue(!NeutronMP.listStorageVolumes(runner.app, root).contains(root));
    }

    @Test
    public void assetsAreInstalledIntoTheAppFolders()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        File doc = new File(runner.app.getExternalFilesDir(null), "doc/privacy-policy-nmp.txt");
        assertTrue(doc.getPath(), doc.isFile());
    }
}
