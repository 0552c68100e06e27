/*
 * Converts file-system paths into external-storage document provider URIs and handles related
 * storage access. It detects content URIs, builds tree and document URIs, asks FileUtil for access
 * when no known grant matches, deletes documents and tells whether scoped storage applies.
 */
package com.ralbenex.mp;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;

public abstract class PathCheck
{
	public static boolean isContentUri(String s)
	{
		return s.startsWith("content://");
	}

	/**
	 * Percent-encodes the path into a tree URI for the parent folder, plus a document URI (a tree
	 * URI in pick mode) for the last component. For example, /storage/emulated/0/Music/a.mp3 drops
	 * the user folder 0 and gives primary%3A%2FMusic and primary%3A%2FMusic%2Fa.mp3.
	 * /storage/ABCD-1234/Music/a.mp3 gives ABCD-1234%3AMusic and ABCD-1234%3AMusic%2Fa.mp3. s
	 * needs at least two components after the root, because ap[2] is always read.
	 */
	public static Uri[] buildStorageUris(Context ctx, String s, boolean pick_mode)
	{
		String[] ap=s.split(File.separator);
		String sub=s.substring(s.lastIndexOf(File.separator)+1);
		StringBuilder sb=new StringBuilder();
		boolean local=("emulated").equals(ap[2]);
		String auth="com.android.externalstorage.documents";
		if (ap.length>4)
		{
			if (!local)
			{
				sb.append(ap[3]);
			}
			for (int j=4;j<(ap.length-1);++j)
			{
				sb.append("%2F");
				sb.append(ap[j]);
			}
		}
		String sb2;
		if (local)
		{
			sb2="primary%3A"+sb;
		}
		else
		{
			sb2=ap[2]+"%3A"+sb;
		}
		Uri.Builder ub=new Uri.Builder();
		ub.scheme("content");
		ub.authority(auth);
		ub.encodedPath("/tree/"+sb2);
		Uri u1=ub.build();
		ub=new Uri.Builder();
		ub.scheme("content");
		ub.authority(auth);
		if (ap.length>(local ? 5 : 4))
		{
			sb2=sb2+("%2F");
		}
		ub.encodedPath((!pick_mode ? "/document/" : "/tree/")+sb2+sub);
		Uri u2=ub.build();
		return (new Uri[] {u1, u2});
	}

	/**
	 * Returns true only when no known grant matches the decoded URI and FileUtil.requestAccess
	 * returns true. A match returns false without asking.
	 */
	public static boolean checkUnmatchedUri(NeutronMPService svc, Uri target_uri)
	{
		FileUtil fmg=FileUtil.getInstance();
		FileUtil.PathKey pp=new FileUtil.PathKey(
			Uri.decode(target_uri.toString()),false);
		if (fmg.findMatch(svc, pp)==null)
		{
			return fmg.requestAccess(svc, target_uri);
		}
		return false;
	}

	/**
	 * Asks for access to the folder tree unless a granted one already covers it; null is skipped.
	 */
	public static void requestTreeAccess(NeutronMPService svc, Uri uri)
	{
		if (uri!=null)
		{
			checkUnmatchedUri(svc, uri);
		}
	}

	public static void deleteDocument(Context ctx, Uri uri)
	{
		if (uri==null)
		{
			return;
		}
		try
		{
			DocumentsContract.deleteDocument(ctx.getContentResolver(), uri);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    public static boolean usesScopedStorage(Context c)
	{
		// Both the app's target SDK and the running system must be 30 or later.
		return ((c.getApplicationInfo().targetSdkVersion>=30)&&
			(NeutronMP.isSdkAtLeast30()));
	}

	public static String toAfsPath(Uri uri)
	{
		return ("afs://")+(Uri.decode(uri.toString()));
	}

	public static ArrayList<Uri> getExternalStorageUris(NeutronMPService svc, String type)
	{
		ArrayList<Uri> ret=new ArrayList<Uri >();
		for (File f : svc.getExternalFilesDirs(type))
		{
			if (f!=null)
			{
				String in=f.getAbsolutePath();
				// Keeps the volume root before /Android and appends type. So
				// /storage/emulated/0/Android/data/x/files/Music becomes
				// /storage/emulated/0/Music, giving the pick-mode URI tree primary%3AMusic.
				// Directories without /Android are skipped.
				int ix=in.indexOf("/Android");
				if (ix>=0)
				{
					in=in.substring(0,ix);
					Uri[] url=PathCheck.buildStorageUris(svc,
						(in)+("/")+type,true);
					ret.add(url[1]);
				}
			}
		}
		return ret;
	}
}
