/*
 * FileUtil maps app paths, either file-system paths or content URIs, onto Storage Access Framework
 * documents under folder trees the user has granted for good. It then opens, lists, renames,
 * creates or deletes those documents through DocumentsContract. A lazily created singleton holds
 * the shared state: granted trees, deletions waiting for a grant, URIs already prompted or
 * refused, and a flag that stops repeat prompts. Most operations call resolveUri, which uses
 * findMatch to pick the covering tree and resolvePath to walk down to the document. On a
 * SecurityException, requestAccess posts a folder picker, and the chain onActivityResult,
 * takePermission, onPermissionTaken records the grant. flushPending then retries the queued paths.
 */
package com.ralbenex.mp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.CloseHelper;

public class FileUtil {
	/**
	 * Column 0 is always the document id and column 1 the name or MIME type; findChild and
	 * queryChildren read cursors by these indexes, so the order must stay.
	 */
	public static final String[] NAME_PROJECTION = { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME },
								 MIME_PROJECTION = { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE };

	/**
	 * Relative paths queued by handlePath until access exists; every read and write synchronizes
	 * on this list.
	 */
	public ArrayList<PathKey> persistedPaths = new ArrayList<>();
	public ArrayList<Uri> persistedUris = new ArrayList<>();
	/**
	 * URIs with a picker posted and no result yet; onActivityResult clears it and falls back to
	 * the newest entry when the result has no data.
	 */
	public ArrayList<Uri> blockedUris = new ArrayList<>();
	/**
	 * URIs recordSecurityError has already prompted for, so each is asked once until a grant
	 * removes it.
	 */
	public HashSet<Uri> failedUris = new HashSet<>();
	/**
	 * True while a picker for queued paths is outstanding; handlePath then posts no second one,
	 * and flushPending ends its loop.
	 */
	public boolean stopRequested = false;
	public static FileUtil instance;

	/**
	 * True when a granted tree equals the path or is an ancestor of it; whether the document
	 * exists is not checked.
	 */
	public static boolean hasPersistedAccess(Context ctx, PathKey key) {
		return getInstance().findMatch(ctx, key) != null;
	}

	public static boolean isTreeUri(Uri uri) {
		List<String> paths = uri.getPathSegments();
		return paths.size() >= 2 && "tree".equals(paths.get(0));
	}

	/**
	 * Returns null below API 21, without a resolver, when the path resolves to nothing, or when
	 * opening throws. On failure it either prompts at once (showDialog) or passes the tree root to
	 * recordSecurityError.
	 */
	public static ParcelFileDescriptor openDescriptor(NeutronMPService ctx, PathKey path, boolean showDialog, String mode) {
		if (!NeutronMP.isSdkAtLeast21()) return null;
		ContentResolver resolver = ctx.getContentResolver();
		if (resolver == null) return null;
		// Only the exact mode "w" creates a new document; other modes such as "r" or "rw" resolve
		// an existing one.
		AppUtil.Pair pair = mode.equals("w") ? createFile(ctx, path, mode, resolver) : resolveUri(ctx, path, resolver);
		if (pair.first != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = resolver.openFileDescriptor((Uri) pair.first, mode);
			} catch (Throwable e) {
				e.printStackTrace();
				if (showDialog) requestAccessOnError(ctx, (Uri) pair.first, e);
				else if (pair.second != null) getInstance().recordSecurityError(ctx, (Uri) pair.second, e);
			}
			return fd;
		} else return null;
	}

	/**
	 * Returns the stream paired with its File, which is null for content URIs; returns null when a
	 * plain file is absent or anything throws, including a null descriptor being dereferenced.
	 */
	public static AppUtil.Pair openStream(String path) {
		File temp = null;
		FileInputStream is;
		try {
			if (PathCheck.isContentUri(path)) {
				ParcelFileDescriptor fd = openDescriptor(NeutronMP.getService(), new PathKey(path, false), false, "r");
				is = new FileInputStream(fd.getFileDescriptor());
			} else {
				temp = new File(path);
				if (!temp.exists()) return null;
				is = new FileInputStream(temp);
			}
			return new AppUtil.Pair(is, temp);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * After detachFd the caller owns the raw descriptor and must close it; closing pfd afterwards
	 * leaves the detached fd open. -1 means failure.
	 */
	public static int getDetachedFd(NeutronMPService ctx, PathKey path, boolean showDialog, String mode) {
		ParcelFileDescriptor pfd = openDescriptor(ctx, path, showDialog, mode);
		if (pfd == null) return -1;
		int fd = -1;
		try {
			fd = pfd.detachFd();
			pfd.close();
		} catch (Throwable e) {
			e.printStackTrace();
			fd = -1;
		}
		return fd;
	}

	// Collapses "../" segments that follow the last ':' before the first "../"
	public static Uri parseUri(PathKey key) {
		String path = key.path;
		int up = path.indexOf("../");
		if (up < 0) return Uri.parse(path);
		int colon = path.lastIndexOf(":", up);
		if (colon < 0) return Uri.parse(path);
		String[] parts = path.substring(colon + 1).split("/");
		ArrayList<String> list = new ArrayList<>();
		for (String part : parts) {
			if ("..".equals(part)) {
				// A leading ".." with nothing to pop is dropped.
				if (!list.isEmpty()) list.remove(list.size() - 1);
			} else list.add(part);
		}
		StringBuilder sb = new StringBuilder(path.substring(0, colon + 1));
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) sb.append("/");
			sb.append(list.get(i));
		}
		return Uri.parse(sb.toString());
	}

	/**
	 * If releasing the grant throws, the persisted list and folder state stay unchanged.
	 */
	public static void revokeAccess(NeutronMPService ctx, PathKey path) {
		AppUtil.Pair pair = getInstance().findMatch(ctx, path);
		if (pair == null) return;
		try {
			ctx.getContentResolver().releasePersistableUriPermission((Uri) pair.first, Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		getInstance().onPermissionRemoved(ctx, path, (Uri) pair.first);
	}

	/**
	 * Tries renameDocument first; if it returns null, it writes the display-name column and
	 * succeeds when at least one row changed.
	 */
	public static boolean renameFile(Context ctx, PathKey path, String newName) {
		if (!NeutronMP.isSdkAtLeast21()) return false;
		ContentResolver resolver = ctx.getContentResolver();
		if (resolver == null) return false;
		Uri file = (Uri) resolveUri(ctx, path, resolver).first;
		if (file == null) return false;
		try {
			if (DocumentsContract.renameDocument(resolver, file, newName) == null) {
				ContentValues values = new ContentValues();
				values.put(DocumentsContract.Document.COLUMN_DISPLAY_NAME, newName);
				return resolver.update(file, values, null, null) != 0;
			} else return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits at the last '/', so "Music/a.mp3" gives parent "Music" and name "a.mp3". A path
	 * without '/' throws in substring and yields a pair of nulls. The document is created as
	 * application/octet-stream, and second is the parent's tree root.
	 */
	public static AppUtil.Pair createFile(Context ctx, PathKey path, String mimeType, ContentResolver resolver) {
		try {
			int idx = path.path.lastIndexOf("/");
			String parentPath = path.path.substring(0, idx), name = path.path.substring(idx + 1);
			AppUtil.Pair resolved = resolveUri(ctx, new PathKey(parentPath, path.relative), resolver);
			return AppUtil.Pair.of(DocumentsContract.createDocument(resolver, (Uri) resolved.first, "application/octet-stream", name), (Uri) resolved.second);
		} catch (Throwable e) {
			e.printStackTrace();
			return AppUtil.Pair.of(null, null);
		}
	}

	/**
	 * Tree URIs use their tree document id, and other URIs their own document id.
	 */
	public static Uri buildDocumentUri(Uri uri) {
		return DocumentsContract.buildDocumentUriUsingTree(uri, isTreeUri(uri)
			? DocumentsContract.getTreeDocumentId(uri)
			: DocumentsContract.getDocumentId(uri));
	}

	public static Uri getTreeRootUri(Uri uri) {
		return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
	}

	// Walks from the matched tree root down to the given path, one child name at a time
	public static Uri resolvePath(ContentResolver resolver, AppUtil.Pair match, String path) {
		// match.first is the granted tree and match.second the path findMatch matched it with.
		Uri current = getTreeRootUri((Uri) match.first);
		if (!path.equals(match.second)) {
			// Example: match /storage/emulated/0/Music and path .../Music/Rock/a.mp3 give subPath
			// Rock/a.mp3, then one child query per segment.
			String subPath = path.substring(((String) match.second).length() + 1);
			String[] subs = subPath.split("\\/");
			for (int i = 0; i < subs.length && current != null; i++) {
				// A missing segment makes findChild return null, which ends the loop and the
				// result.
				current = findChild(resolver, current, subs[i]);
			}
		}
		return current;
	}

	public static void requestAccessOnError(NeutronMPService ctx, Uri uri, Throwable e) {
		// Only a SecurityException on API 26 or later prompts, and only when the service does not
		// suppress prompts.
		if (!ctx.isPromptSuppressed() && NeutronMP.isSdkAtLeast26() && e instanceof SecurityException) getInstance().requestAccess(ctx, uri);
	}

	/**
	 * Close failures are printed, not thrown, so this can run from finally blocks.
	 */
	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				CloseHelper.close(closeable);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean deleteFile(Context ctx, PathKey path) {
		if (!NeutronMP.isSdkAtLeast21()) return false;
		ContentResolver resolver = ctx.getContentResolver();
		if (resolver == null) return false;
		Uri file = (Uri) resolveUri(ctx, path, resolver).first;
		if (file == null) return false;
		try {
			// Falls back to resolver.delete when deleteDocument reports false.
			if (!DocumentsContract.deleteDocument(resolver, file)) return resolver.delete(file, null, null) != 0;
			else return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Takes the text after the first ':' of the tree id, so "primary:Music/Rock" gives
	 * "Music/Rock"; "primary:" splits to one part and gives the separator.
	 */
	public static String getRelativePath(Uri uri) {
		String path = Uri.decode(uri.toString());
		int delimiterIndex = path.indexOf(DocumentsContract.getTreeDocumentId(uri));
		path = path.substring(delimiterIndex);
		String[] parts = path.split(":");
		return parts.length >= 2 && parts[1] != null ? parts[1] : File.separator;
	}

	public static String getExtension(String path) {
		int idx = path.lastIndexOf('.');
		if (idx < 0) return null;
		idx++;
		// The dot must come after the last '/': "dir/a.mp3" gives "mp3", "a.b/file" gives null and
		// "file." gives an empty string.
		return path.lastIndexOf('/') >= idx ? null : path.substring(idx);
	}

	/**
	 * Null for no resolver, an unresolved path or a failed query; a failed query may also prompt
	 * for access.
	 */
	public static FileItem[] listFiles(NeutronMPService ctx, PathKey path) {
		ContentResolver resolver = ctx.getContentResolver();
		if (resolver == null) return null;
		Uri file = (Uri) resolveUri(ctx, path, resolver).first;
		if (file == null) return null;
		try {
			ArrayList<FileItem> list = queryChildren(resolver, file);
			return list.toArray(new FileItem[list.size()]);
		} catch (Throwable e) {
			e.printStackTrace();
			requestAccessOnError(ctx, file, e);
			return null;
		}
	}

	public static int getFileType(NeutronMPService ctx, PathKey path) {
		ContentResolver resolver = ctx.getContentResolver();
		if (resolver == null) return FileItem.TYPE_NONE;
		Uri uri = (Uri) resolveUri(ctx, path, resolver).first;
		if (uri == null) return FileItem.TYPE_NONE;
		try {
			String mimeType = resolver.getType(uri);
			if (mimeType == null) return FileItem.TYPE_NONE;
			int type = DocumentsContract.Document.MIME_TYPE_DIR.equalsIgnoreCase(mimeType) ? FileItem.TYPE_FOLDER
					 : FileItem.TYPE_FILE;
			// The listing is discarded; it only lets a SecurityException on the folder prompt for
			// access.
			if (type == FileItem.TYPE_FOLDER && !ctx.isPromptSuppressed()) listFiles(ctx, path);
			return type;
		} catch (Throwable e) {
			e.printStackTrace();
			requestAccessOnError(ctx, uri, e);
			return FileItem.TYPE_NONE;
		}
	}

	/**
	 * relative selects how findMatch renders granted trees: as file-system paths when true, or as
	 * decoded URI strings when false.
	 */
	public static class PathKey {
		public String path;
		public boolean relative;

		public PathKey(String path, boolean relative) {
			this.path = path;
			this.relative = relative;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			else if (!(o instanceof PathKey)) return false;
			PathKey other = (PathKey)o;
			return path.equals(other.path) && relative == other.relative;
		}

		@Override
		public int hashCode() {
			// OR sets only the low bit, so keys differing only in relative may share a hash;
			// equals still tells them apart.
			return path.hashCode() | (relative ? 1 : 0);
		}
	}

	/**
	 * Built by queryChildren; the TYPE_ constants are what getFileType returns.
	 */
	public static class FileItem {
		public static final int TYPE_NONE = 0, TYPE_FILE = 1, TYPE_FOLDER = 2;
		String name;
		boolean directory;

		public FileItem(String name, boolean directory) {
			this.name = name;
			this.directory = directory;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			else if (!(o instanceof FileItem)) return false;
			FileItem other = (FileItem)o;
			return name.equals(other.name) && directory == other.directory;
		}

		@Override
		public int hashCode() {
			return name.hashCode() | (directory ? 1 : 0);
		}
	}

	/**
	 * Example: tree id "primary:Music" gives volume "primary", then /storage/emulated/0 plus
	 * /Music; null when the volume is unknown.
	 */
	public static String uriToFilePath(Context ctx, Uri uri) {
		if (uri == null) return null;
		String volumeId = getVolumeId(uri), volumePath = getVolumePath(ctx, volumeId);
		if (volumePath == null) return null;
		if (volumePath.endsWith(File.separator)) volumePath = volumePath.substring(0, volumePath.length() - 1);
		String path = getRelativePath(uri);
		// A root path "/" trims to empty, so the result is just the volume path.
		if (path.endsWith(File.separator)) path = path.substring(0, path.length() - 1);
		if (path.length() > 0) {
			if (path.startsWith(File.separator)) volumePath += path;
			else volumePath += File.separator + path;
		}
		return volumePath;
	}

	public static String uriToPath(Context ctx, Uri uri, boolean filePath) {
		return filePath ? uriToFilePath(ctx, uri) : Uri.decode(uri.toString());
	}

	public static String getVolumeId(Uri uri) {
		// The volume id is the text before the first ':' of the tree document id.
		String[] parts = DocumentsContract.getTreeDocumentId(uri).split(":");
		if (parts.length > 0) return parts[0];
		else return null;
	}

	/**
	 * Uses reflection over StorageManager.getVolumeList; getPath is looked up only below Android
	 * R, and otherwise fixed paths are built from the volume id. Returns null when no volume
	 * matches or reflection fails.
	 */
	public static String getVolumePath(Context ctx, String volumeId) {
		int sdkVersion = Build.VERSION.SDK_INT;
		try {
			StorageManager storageManager = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = null;
			if (sdkVersion < Build.VERSION_CODES.R) {
				try {
					getPath = storageVolumeClazz.getMethod("getPath");
				} catch (Throwable e) {}
			}
			Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			Object result = getVolumeList.invoke(storageManager);
			int listSize = Array.getLength(result);
			for (int i = 0; i < listSize; i++) {
				Object obj = Array.get(result, i);
				String uuid = (String)getUuid.invoke(obj);
				// The primary volume matches the id "primary"; the others match by UUID.
				if ((Boolean)isPrimary.invoke(obj) && "primary".equals(volumeId))
					return getPath != null ? (String)getPath.invoke(obj) : "/storage/emulated/0";
				if (uuid != null && uuid.equals(volumeId))
					return getPath != null ? (String)getPath.invoke(obj) : "/storage/" + volumeId;
			}
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a pair of document URI and tree root, and either may be null. Content URIs are
	 * rebuilt directly; other paths go through findMatch and then a walk with resolvePath.
	 */
	public static AppUtil.Pair resolveUri(Context ctx, PathKey key, ContentResolver resolver) {
		Uri root = null;
		Uri file = null;
		if (key.path.startsWith("content://")) {
			try {
				Uri parsed = parseUri(key);
				// A document URI becomes a tree URI on its own id so resolveTreeDocument can
				// compare it with granted trees.
				Uri newFile = isTreeUri(parsed)
							? parsed
							: DocumentsContract.buildTreeDocumentUri(parsed.getAuthority(), DocumentsContract.getDocumentId(parsed)),
					treeUri = getInstance().resolveTreeDocument(newFile);
				root = getTreeRootUri(treeUri);
				String path1 = getSubPath(DocumentsContract.getDocumentId(root), treeUri);
				// Example: root id "primary:Music" and sub path "Rock" encode the document id
				// "primary:Music/Rock" onto the root.
				file = path1.length() != 0 ? Uri.parse(root.toString() + Uri.encode(File.separator + path1)) : Uri.parse(root.toString());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			AppUtil.Pair match = getInstance().findMatch(ctx, key);
			if (match != null) {
				file = resolvePath(resolver, match, key.path);
				root = (Uri) match.first;
			}
		}
		return AppUtil.Pair.of(file, root);
	}

	public static FileUtil getInstance() {
		// Created without locking, on first use.
		if (instance == null) instance = new FileUtil();
		return instance;
	}

	/**
	 * Query failures propagate after the cursor is closed; listFiles catches them.
	 */
	public static ArrayList<FileItem> queryChildren(ContentResolver resolver, Uri uri) {
		ArrayList<FileItem> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			String parentDocumentId = DocumentsContract.getDocumentId(uri);
			cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentDocumentId), MIME_PROJECTION, null,
				null, null);
			while (cursor.moveToNext()) {
				String documentId = cursor.getString(0), mimeType = cursor.getString(1);
				Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
				String name = getChildName(childUri, parentDocumentId);
				// Only the exact directory MIME type marks a folder.
				list.add(new FileItem(name, mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)));
			}
		} finally {
			closeQuietly(cursor);
		}
		return list;
	}

	/**
	 * Example: parent "primary:" and child "primary:Rock" give "Rock"; "primary:Music/Rock" gives
	 * "Rock" from the part after the last '/'.
	 */
	public static String getChildName(Uri childUri, String parentDocumentId) {
		String name = childUri.getLastPathSegment();
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.startsWith(parentDocumentId) ? name.substring(parentDocumentId.length()) : name;
	}

	public static String getSubPath(String parentDocumentId, Uri uri) {
		String path = Uri.decode(uri.toString());
		// Skips the parent id plus one separator, so id "primary:Music" in
		// .../tree/primary:Music/Rock gives "Rock"; it gives an empty string when nothing follows.
		int idx = path.indexOf(parentDocumentId) + parentDocumentId.length() + 1;
		return idx < path.length() ? path.substring(idx) : "";
	}

	/**
	 * Examples: "dir/song.mp3" gives "song"; "dir/.hidden" gives "" and so null; "a.b/c" gives
	 * "c".
	 */
	public static String getBaseName(String file) {
		if (file == null) return null;
		int pathIndex = file.lastIndexOf('/');
		int extensionIndex = file.lastIndexOf('.');
		if (pathIndex < 0) pathIndex = 0;
		else pathIndex++;
		String name = (extensionIndex >= 0 && extensionIndex >= pathIndex) ? file.substring(pathIndex, extensionIndex)
																		   : file.substring(pathIndex);
		return name.isEmpty() || name.trim().isEmpty() ? null : name;
	}

	/**
	 * A file path gives a file URI; a content URI gives a file URI when its volume is known, or
	 * else itself; anything else gives null.
	 */
	public static Uri toUri(Context ctx, String path) {
		Uri uri = toFileUri(path);
		if (uri != null) return uri;
		if (PathCheck.isContentUri(path)) {
			Uri input = Uri.parse(path);
			if (input == null) return null;
			path = uriToFilePath(ctx, input);
			if (path != null) return toFileUri(path);
			else return input;
		}
		return null;
	}

	/**
	 * Compares display names exactly and case-sensitively and takes the first match; null when
	 * none matches or the query fails.
	 */
	public static Uri findChild(ContentResolver resolver, Uri parent, String name) {
		Cursor cursor = null;
		Uri result = null;
		try {
			cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent)),
				NAME_PROJECTION, null, null, null);
			while (cursor.moveToNext()) {
				if (cursor.getString(1).contentEquals(name)) {
					result = DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0));
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			closeQuietly(cursor);
		}
		return result;
	}

	public static Uri toFileUri(String path) {
		if (path.startsWith("content")) return null;
		String[] parts = path.split(File.separator);
		String result = "file://";
		for (int i = 0; i < parts.length; i++) {
			if (i != 0) result += File.separator;
			result += Uri.encode(parts[i]);
		}
		return Uri.parse(result);
	}

	public List<String> getPathList(Context ctx) {
		List<String> paths = new ArrayList<>();
		for (Uri uri : persistedUris) {
			String path = uriToPath(ctx, uri, false);
			if (path != null) paths.add(path);
		}
		return paths;
	}

	public void init(Context ctx) {
		loadPersistedUris(ctx);
	}

	/**
	 * Appends to whatever the list already holds; below API 19 it adds nothing.
	 */
	public void loadPersistedUris(Context ctx) {
		if (NeutronMP.isSdkAtLeast19()) {
			List<UriPermission> persisted = ctx.getContentResolver().getPersistedUriPermissions();
			for (UriPermission perm : persisted) persistedUris.add(perm.getUri());
		}
	}

	public void onPermissionRemoved(NeutronMPService ctx, PathKey path, Uri uri) {
		// Only the list entry and folder state change; releasing the grant happened in
		// revokeAccess.
		persistedUris.remove(uri);
		NeutronMP.APPUserFolder(path.path, false, false);
	}

	public void onPermissionTaken(NeutronMPService ctx, Uri uri) {
		String path = uriToPath(ctx, uri, false);
		NeutronMPService.ServiceCallback callback = ctx.getServiceCallback();
		failedUris.remove(uri);
		// A tree is registered once, but queued paths are retried and the callback notified on
		// every grant.
		if (!persistedUris.contains(uri)) {
			persistedUris.add(uri);
			NeutronMP.APPUserFolder(path, true, callback != null);
		}
		flushPending(ctx);
		if (callback != null) callback.onFolderAdded();
	}

	public void onActivityResult(int result, Intent data) {
		// Without result data, the most recently blocked URI is assumed to be the one picked.
		Uri uri = data != null ? data.getData() : (!blockedUris.isEmpty() ? blockedUris.get(blockedUris.size() - 1) : null);
		blockedUris.clear();
		if (result == Activity.RESULT_OK) {
			failedUris.remove(uri);
			if (uri != null) takePermission(uri);
		} else if (NeutronMP.getService() != null) {
			// A cancelled picker resets the flag so later queued paths may prompt again.
			setStopRequested(false);
		}
	}

	public boolean requestAccess(NeutronMPService ctx, Uri uri) {
		if (uri != null) {
			// A null URI, as handlePath passes, is never blocked, so it always posts; a given URI
			// posts once until onActivityResult clears the list.
			if (blockedUris.contains(uri)) return false;
			blockedUris.add(uri);
		}
		NeutronMPCore application = ctx.getCore();
		if (application != null) application.postOpenDocumentTree(uri);
		return true;
	}

	public final void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

	/**
	 * Does nothing when no service is running.
	 */
	public void takePermission(Uri uri) {
		NeutronMPService context = NeutronMP.getService();
		if (context == null) return;
		try {
			context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Throwable e) {
			e.printStackTrace();
			// No grant was taken, so a later path may ask again.
			setStopRequested(false);
			return;
		}
		getInstance().onPermissionTaken(context, uri);
	}

	public final void recordSecurityError(NeutronMPService ctx, Uri uri, Throwable e) {
		// Already granted URIs and already prompted ones never prompt again here.
		if (NeutronMP.isSdkAtLeast26() && e instanceof SecurityException && !failedUris.contains(uri) && !persistedUris.contains(uri)) {
			failedUris.add(uri);
			getInstance().requestAccess(ctx, uri);
		}
	}

	public void handlePath(NeutronMPService ctx, String path, boolean verifyPhysical) {
		if (path == null || path.isEmpty()) return;
		// A relative key makes matching compare file-system paths.
		PathKey key = new PathKey(path, true);
		synchronized (persistedPaths) {
			// Removing first keeps the queue free of duplicates and drops paths that now have
			// access.
			persistedPaths.remove(key);
			// With access the file is deleted through the document API; verifyPhysical drops a path
			// that still lacks access instead of queueing it again.
			if (hasPersistedAccess(ctx, key)) deleteFile(ctx, key);
			else if (!verifyPhysical && ctx.getCore() != null) {
				persistedPaths.add(key);
				if (!stopRequested) {
					setStopRequested(true);
					requestAccess(ctx, null);
				}
			}
		}
	}

	public final void flushPending(NeutronMPService ctx) {
		setStopRequested(false);
		ArrayList<PathKey> paths;
		synchronized (persistedPaths) {
			// The copy lets handlePath change the list during the loop; its lock on the same list
			// is reentrant.
			paths = new ArrayList<>(persistedPaths);
		}
		for (PathKey path : paths) {
			handlePath(ctx, path.path, false);
			// Stops once a path has posted a new picker.
			if (stopRequested) break;
		}
	}

	// Rebuilds a tree uri on top of the persisted tree uri that is a prefix of it, if any
	public Uri resolveTreeDocument(Uri treeUri) {
		try {
			String host = treeUri.getHost();
			String uriStr = treeUri.toString();
			String[] mainList = Uri.decode(uriStr.substring(uriStr.indexOf(host) + host.length() + 1)).split("/");
			if (!"tree".equals(mainList[0])) return treeUri;
			// mainBase runs through "tree/", the first occurrence of "tree" in the string.
			String mainBase = uriStr.substring(0, uriStr.indexOf("tree") + 5);
			for (Uri uri : persistedUris) {
				StringBuilder builder = new StringBuilder();
				for (int i = 1; i < mainList.length; i++) {
					// No '/' is added after a segment ending in ':'.
					if (i != 1 && !mainList[i-1].endsWith(":")) builder.append('/');
					builder.append(mainList[i]);
					String uriStr1 = mainBase + Uri.encode(builder.toString());
					if (uriStr1.equals(uri.toString())) {
						for (int ii = i + 1; ii < mainList.length; ii++)
							uriStr1 += "/" + Uri.encode(mainList[ii]);
						return Uri.parse(uriStr1);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Non-tree URIs, and those with no granted prefix, come back unchanged.
		return treeUri;
	}

	// An exact path match wins over a prefix match
	public AppUtil.Pair findMatch(Context ctx, PathKey path) {
		AppUtil.Pair pair = null;
		int matchScore = 0;
		for (Uri uri : persistedUris) {
			String path1 = uriToPath(ctx, uri, path.relative);
			if (path1 == null) continue;
			if (path.path.contentEquals(path1)) {
				// Score 2 for an exact path, 1 for a path inside the folder; ties keep the first
				// persisted uri found.
				if (matchScore < 2) {
					pair = AppUtil.Pair.of(uri, path1);
					matchScore = 2;
				}
			} else if (path.path.startsWith(path1 + "/")) {
				if (matchScore < 1) {
					pair = AppUtil.Pair.of(uri, path1);
					matchScore = 1;
				}
			}
		}
		return pair;
	}
}
