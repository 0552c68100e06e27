/*
 * Serves files under a static base folder to the content resolver in the shape of the documents
 * protocol. query lists a document or its children, getType and openFile act on the mapped file,
 * and call answers create, rename and delete by method name. Each entry point first turns the
 * uri's document id into a file with fileOf, and answer ids are built back with idOf, so the two
 * must stay inverse. Any document that is not a folder is reported as audio/mpeg. insert, update
 * and delete change nothing.
 */
package com.ralbenex.mp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves one folder of the test over the documents protocol, as the system's storage provider
 * serves a volume (Robolectric's resolver can't query a DocumentsProvider): document ids are
 * "root:" and the path below the folder, as in "root:Music/a.mp3".
 */
public class FolderDocumentsProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.ralbenex.mp.test.documents";
    public static File base;

    /**
     * Drops the "root:" prefix and resolves the rest against base, so "root:Music/a.mp3" gives
     * base/Music/a.mp3 and a bare "root:" gives base itself.
     */
    static File fileOf(String documentId)
    {
        return new File(base, documentId.substring("root:".length()));
    }

    static String idOf(File file)
    {
        // relativize gives the path below base; a folder's URI ends in "/", which the regex
        // strips, so base/Music gives "root:Music" rather than "root:Music/". A file outside base
        // is not relativized, so its absolute path would follow the prefix.
        return "root:" + base.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Columns follow the caller's projection; RowBuilder.add with a column name skips any
        // column that is not in it.
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        // A uri whose last segment is "children", as DocumentsContract builds for child listings,
        // asks for the folder's contents; any other uri describes the one document.
        File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[] { file };
        // listFiles returns null for a plain file or a missing path, which gives an empty cursor
        // instead of an exception.
        for (File each : files == null ? new File[0] : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, idOf(each));
            row.add(Document.COLUMN_DISPLAY_NAME, each.getName());
            row.add(Document.COLUMN_MIME_TYPE, each.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg");
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return fileOf(DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // parseMode turns the mode string, such as "r" or "rw", into ParcelFileDescriptor flags; a
        // missing file opened read-only throws FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The document calls: create, rename and delete, answered as DocumentsProvider answers them. */
    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        // The target arrives under EXTRA_URI: for create it is the parent folder, and for rename
        // and delete it is the document itself.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            // The new name comes from the display-name extra. createNewFile keeps an existing file
            // and returns false, and its uri is returned all the same.
            File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                created.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The answer is built on the caller's tree uri so that the new document stays under
            // the same grant.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, idOf(created)));
        } else if (method.equals("android:renameDocument")) {
            File renamed = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
            // The result of renameTo is ignored, so the uri of the new name is returned even if
            // the rename failed.
            file.renameTo(renamed);
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, idOf(renamed)));
        } else if (method.equals("android:deleteDocument")) {
            // The delete answers with an empty bundle, as does any method not named here.
            file.delete();
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
