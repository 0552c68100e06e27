/*
 * Copies the app's bundled assets out of the APK onto the device: text documents, images, fonts,
 * XML, texts and sounds. It also turns stored short tables into strings for other code.
 * createInstance picks a storage root and calls installTo, which sets up the home, base, cache and
 * lib directories and then runs the copy steps in a fixed order while reporting loading progress
 * to the service. The path fields and needsUpdate are shared state that installTo writes and every
 * copy method reads, so those methods only work after installTo has set them. Each copy skips a
 * target file that already exists unless needsUpdate is set.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.ralbenex.mp.FileUtil;
import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class AssetInstaller {
	public Context context;
	/**
	 * Absolute path of the private "home" app directory set by initHomeDir; the whole media tree
	 * (images, fonts, XML, texts, sounds) is built under it.
	 */
	public String homePath;
	/**
	 * External files directory set by initBaseDir; only the doc folder is written below it.
	 */
	public String basePath;
	/**
	 * Set by initCacheDir, which also makes sure the directory exists.
	 */
	public String cachePath;
	/**
	 * Filled from rootPath by selectPath.
	 */
	public String selectedPath;
	/**
	 * The candidate root that passed the existence check in the latest installTo call; it stays
	 * set even if a later step of that call fails.
	 */
	public String rootPath;
	/**
	 * Native library directory; initLibDir always fills it, falling back step by step when a
	 * lookup throws.
	 */
	public String libPath;
	/**
	 * When true, the copy methods overwrite existing targets and installTo empties the old doc and
	 * media folders first; installTo sets it on each call from NeutronMP.EXTAssetsNeedUpdate.
	 */
	public boolean needsUpdate;

	public AssetInstaller(Context aContext) {
		context = aContext;
		needsUpdate = false;
	}

	/**
	 * These tables are read only through decodeString with shiftKey; how an entry decodes depends
	 * on its position, so entries cannot be reordered or inserted without changing the resulting
	 * string.
	 */
	public static final short[] encodedTableI = { 97, 68, 126, 33, 116 };
	public static final short[] encodedTableJ = { 100, 86, 125, 79, 101, 76,
			96, 115, 108, 65, 97, 118, 104, 94, 101, 70, 86, 121, 76, 117, 89,
			111, 109, 99, 70, 103, 85, 106, 79 };

	public static final short[] encodedTableK = { 117, 85, 99, 39, 127, 94,
			123, 47, 84, 79, 99, 123, 121, 120, 73, 144, 176, 153, 166, 159 };
	public static final short[] encodedTableL = { 87, 99, 69, 38, 93, 106, 68,
			146, 75, 105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
			129, 187, 129, 170, 183, 169, 182, 171, 122, 73, 145, 167, 131,
			146, 190, 137, 175, 155, 189, 240, 211, 242, 145, 189, 196 };
	public static final short[] encodedTableM = { 117, 85, 99 };
	public static final short[] encodedTableN = { 86, 121, 70, 120, 111, 125,
			74, 150, 77, 103, 77 };
	public static final short[] encodedTableO = { 65, 98, 82, 125, 66, 124,
			107, 97, 182, 154, 73, 107, 73 };
	public static final short[] encodedTableP = { 70, 117, 76, 106, 181, 77,
			78, 144, 77, 108 };
	public static final short[] encodedTableQ = { 66, 113, 68, 125, 88, 97,
			180, 149, 80, 105, 181, 105, 191, 156, 73, 153, 164 };
	public static final short[] encodedTableR = { 88, 113, 67, 104, 110, 125,
			75, 108, 75, 146, 179, 105 };
	public static final short[] encodedTableS = { 70, 117, 76, 106, 181, 95,
			79, 145, 74, 148 };
	public static final short[] encodedTableT = { 89, 113, 72, 74, 89, 108,
			74, 101, 65, 151 };
	public static final short[] encodedTableU = { 121, 89, 121, 90, 101, 102,
			121, 78, 102, 107, 75, 149, 180, 151, 177, 119, 109, 139, 96, 122,
			93, 105, 69, 102, 69, 97, 183, 107, 77, 153, 64, 109, 185, 153,
			185, 154, 191, 163, 163, 131, 165, 177, 173, 133, 249, 218, 137,
			191, 150, 185, 239, 219, 141, 165, 213, 206, 231, 204, 240, 211,
			223, 174, 217, 255, 224, 165, 253, 213, 140, 217, 310, 175, 307,
			235, 311, 219, 248, 255, 314, 260, 292, 273, 209, 268, 194, 273,
			302, 246, 301, 270, 314, 275, 216, 280, 196, 237, 272, 273, 301,
			280, 318, 285, 278, 235, 380, 343, 317, 282, 371, 304, 314, 311,
			377, 329, 268, 313, 282, 348, 370, 339, 359, 325, 382, 348, 326,
			344, 378, 292, 368, 294, 361, 322, 344, 299, 329, 330, 359, 401,
			436, 411, 434, 372, 327, 402, 443, 406, 423, 354, 355, 366, 421,
			354, 421, 411, 419, 398, 347, 436, 438, 438, 407, 406, 387, 408,
			395, 425, 432, 431, 418, 442, 398, 466, 501, 473, 414, 442, 508,
			425, 507, 472, 493, 432, 384, 427, 494, 455, 413, 426, 399, 505,
			468, 453, 474, 465, 461, 473, 450, 483, 456, 427, 566, 465, 505,
			528, 572, 542, 465, 479, 558, 507, 474, 523, 493, 515, 535, 499,
			535, 564, 458, 525, 518, 509, 458, 482, 541, 526, 569, 518, 554,
			561, 512, 524, 624, 495, 575, 604, 624, 515, 626, 606, 630, 568,
			638, 583, 614, 544, 597, 548, 606, 595, 626, 595, 520, 610, 597,
			604, 517, 580, 515, 551, 621, 656, 599, 559, 629, 631, 623, 660,
			635, 606, 613, 640, 599, 584, 585, 611, 582, 665, 693, 650, 583,
			622, 680, 628, 696, 664, 607, 697, 664, 697, 675, 654, 672, 680,
			667, 655, 691, 662, 691, 728, 659, 720, 651, 707, 663, 729, 749,
			713, 686, 758, 727, 715, 663, 683, 746, 727, 757, 728, 752, 705,
			734, 676, 718, 740, 705, 715, 762, 716, 706, 795, 748, 732, 831,
			758, 740, 768, 816, 709, 748, 768, 829, 761, 801, 716, 747, 782,
			718, 759, 733, 771, 704, 801, 796, 743, 825, 809, 792, 851, 713,
			790, 805, 806, 797, 826, 777, 851, 792, 799, 865, 828, 797, 782,
			789, 810, 877, 840, 769, 812, 872, 882, 877, 885, 848, 860, 890,
			833, 889, 856, 893, 841, 889, 834 };
	public static final short[] encodedTableV = { 87, 99, 69, 38, 93, 106, 68,
			146, 75, 105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
			129, 187, 129, 170, 183, 169, 182, 171, 122, 187, 177, 134, 170,
			157, 170, 161, 185, 142, 189, 131, 165, 140, 180, 243, 212, 241,
			211, 237 };
	public static final short[] encodedTableW = { 87, 99, 69, 38, 93, 106, 68,
			146, 75, 105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
			129, 187, 129, 170, 183, 169, 182, 171, 122, 177, 152, 157, 183,
			157, 166, 143, 161, 142, 167, 151, 165, 242, 222, 245, 175, 245 };
	public static final short[] encodedTableX = { 87, 99, 69, 38, 93, 106, 68,
			146, 75, 105, 76, 86, 186, 109, 190, 144, 189, 130, 191, 70, 160,
			129, 187, 129, 170, 183, 169, 182, 171, 122, 177, 152, 157, 183,
			157, 166, 143, 189, 170, 161, 247, 213, 244, 216, 144, 209, 251,
			192, 241, 194, 253, 202 };
	public static final short[] encodedTableY = { 97, 66, 123, 70, 99, 115,
			110 };
	public static final short[] encodedTableZ = { 102, 71, 113 };

	public static final short[] encodedTableUpperA = { 103, 88, 113, 37, 75,
			97, 180, 100, 86, 119, 97 };
	public static final short[] encodedTableUpperB = { 103, 88, 113, 42, 9,
			82, 87, 101, 176, 104, 82, 123, 109 };
	public static final short[] encodedTableUpperC = { 103, 88, 113, 33, 13 };
	public static final short[] encodedTableUpperD = { 103, 88, 113, 33, 14,
			45, 118 };

	public static final short[] encodedTableUpperE = { 98, 68 };
	public static final short[] encodedTableUpperF = { 115, 68 };
	public static final short[] encodedTableUpperG = { 115, 70 };
	public static final short[] encodedTableUpperH = { 68, 120, 71, 102, 89 };
	public static final short[] encodedTableUpperI = { 85, 98, 92, 106, 67,
			97, 68, 127, 77, 100 };
	public static final short[] encodedTableUpperJ = { 95, 126, 77, 127, 79,
			124, 64, 102, 124, 86, 124, 91, 184, 64, 161, 151 };

	public static final short[] encodedTableUpperK = { 87, 99, 69, 38, 93,
			106, 68, 146, 75, 105, 76, 86, 186, 109, 190, 144, 189, 130, 191,
			70, 95, 96, 69, 99, 79, 131, 180, 109, 79, 109, 190, 131, 177 };

	public static final short[] encodedTableUpperL = { 85, 98, 92, 106, 67,
			97, 68, 46, 180, 101, 178, 145, 181, 159, 187, 149, 187, 130, 102,
			125, 66, 108, 69, 146, 74, 101, 188 };

	public static final short[] encodedTableUpperM = { 85, 98, 92, 106, 67,
			97, 68, 46, 180, 101, 178, 145, 181, 159, 187, 149, 187, 130, 102,
			127, 89, 108, 191, 125, 71, 103, 183, 153, 178, 156, 187 };

	public static final short[] encodedTableUpperN = { 87, 120, 93, 123, 71,
			95, 89, 104, 72, 105, 182, 111, 83, 158, 91, 145, 184, 154, 64,
			153, 174, 133, 161, 179, 151, 137, 151, 182 };

	public static final short[] encodedTableUpperO = { 87, 99, 69, 38, 93,
			106, 68, 146, 75, 105, 76, 86, 186, 109, 190, 144, 189, 130, 191 };

	public static final short[] encodedTableUpperP = { 125, 81, 96, 88, 89,
			108, 89, 101, 72, 151, 104, 121, 109, 99, 85, 117 };

	public static final short[] encodedTableUpperQ = { 125, 71, 96, 88, 89,
			108, 89, 101, 72, 151, 111, 119, 83, 115, 92, 113 };

	public static final short[] encodedTableUpperR = { 87, 99, 69, 38, 66,
			125, 181, 144, 182, 147, 182, 107, 179, 108, 181, 94, 185, 128 };

	public static final short[] encodedTableUpperS = { 87, 99, 69, 38, 66,
			125, 181, 144, 182, 147, 182, 107, 179, 108, 181, 94, 166, 151 };

	/**
	 * Public and not final, so changing it at runtime changes the string every decode method
	 * returns.
	 */
	public static int shiftKey = 2;

	// XOR-decodes an obfuscated character table, shifting each char by key * index
	public static String decodeString(short[] table, int key) {
		StringBuffer decodedBuffer = new StringBuffer();
		final int len = table.length;
		for (int i = 0; i < len; ++i) {
			// Even indexes are XORed with 52 and odd ones with 18, and the XOR happens before the
			// subtraction; for index 3 with key 2, the entry is XORed with 18 and then 6 is taken
			// off before the cast to char.
			final int c = (table[i] ^ (((i % 2) != 0) ? 18 : 52)) - key * i;
			decodedBuffer.append((char) c);
		}
		return decodedBuffer.toString();
	}

	/**
	 * This method and the other decode helpers each decode one fixed table with shiftKey; nothing
	 * is cached, so every call rebuilds the string.
	 */
	public static String decodeA() {
		return decodeString(encodedTableUpperI, shiftKey);
	}

	public static String decodeB() {
		return decodeString(encodedTableUpperK, shiftKey);
	}

	public static String decodeC() {
		return decodeString(encodedTableZ, shiftKey);
	}

	public static String decodeD() {
		return decodeString(encodedTableUpperC, shiftKey);
	}

	public static String decodeE() {
		return decodeString(encodedTableUpperB, shiftKey);
	}

	/**
	 * Decodes encodedTableUpperP, appends ":1" and returns the NeutronMP setting stored under that
	 * key; decodeG reads the same key with ":0" instead.
	 */
	public static String decodeF() {
		return NeutronMP.getSetting(decodeString(encodedTableUpperP, shiftKey)
				+ ":" + 1);
	}

	public static String decodeG() {
		return NeutronMP.getSetting(decodeString(encodedTableUpperP, shiftKey)
				+ ":" + 0);
	}

	public static String decodeY() {
		return decodeString(encodedTableUpperR, shiftKey);
	}

	public static String decodeZ() {
		return decodeString(encodedTableUpperN, shiftKey);
	}

	public static String secureSettingKey() {
		return decodeString(encodedTableI, shiftKey);
	}

	public static String digestAlgorithm() {
		return decodeString(encodedTableJ, shiftKey);
	}

	public static String reflectiveName() {
		return decodeString(encodedTableK, shiftKey);
	}

	/**
	 * Static, so it is shared by all instances; installTo sets it when the media directory does
	 * not yet exist, and nothing in this class sets it back to false.
	 */
	public static boolean needsFullExtract = false;

	/**
	 * Tries roots in order and stops at the first installTo that returns true: the external
	 * storage root, "/sdcard", the external files dir, the internal files dir, and finally the
	 * private home dir. It returns null only on the unmounted-storage path; otherwise it returns
	 * the installer even if every root failed.
	 */
	public static AssetInstaller createInstance(NeutronMPService service) {
		Context context = service.getApplicationContext();
		AssetInstaller installer = new AssetInstaller(context);

		File storage = StorageUtil.getExternalStorageRoot(context);
		String storagePath = null;

		if (storage != null) {
			storagePath = storage.getAbsolutePath();
			String state = Environment.getExternalStorageState();

			// A storage root whose state is none of mounted, mounted read-only or shared makes the
			// method wait a second, restart the application and return null, so the caller gets no
			// installer.
			if (!Environment.MEDIA_MOUNTED.equals(state)
					&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
					&& !Environment.MEDIA_SHARED.equals(state)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				NeutronMP.restartApplication(service);
				return null;
			}
		}
		// The && chain short-circuits, so installTo is attempted only for a non-null, non-empty
		// path.
		boolean ready = ((storagePath != null)
				&& (storagePath.length() != 0)
				&& installer.installTo(service, storagePath));
		if (!ready)
			ready = installer.installTo(service, "/sdcard");

		if (!ready) {
			final File e = StorageUtil.getExternalFilesDir(context);
			if (e != null)
				ready = installer.installTo(service, e.getAbsolutePath());
		}

		if (!ready) {
			final File p = context.getFilesDir();
			if (p != null)
				ready = installer.installTo(service, p.getAbsolutePath());
		}

		// The home dir is the last resort; its installTo result is not checked.
		if (!ready && installer.initHomeDir())
			installer.installTo(service, installer.getHomePath());

		// The context is dropped here, so the returned instance cannot run anything that reaches
		// the context: asset copies, directory setup or getNativeLibDir.
		installer.release();
		return installer;
	}

	/**
	 * Leaves cachePath unchanged and returns false when StorageUtil gives no cache directory.
	 */
	public final boolean initCacheDir() {
		File cacheDir = StorageUtil.getCacheDir(context);

		if (cacheDir != null) {
			cachePath = cacheDir.getAbsolutePath();
			return ensureDirectory(cachePath, false);
		}
		return false;
	}

	public final boolean initHomeDir() {
		// Context.getDir creates the directory under the app's private data if it is missing.
		File homeDir = context.getDir("home", Context.MODE_PRIVATE);
		if (homeDir != null) {
			homePath = homeDir.getAbsolutePath();
			return true;
		}
		return false;
	}

	/**
	 * On SDK 9 and above it uses ApplicationInfo.nativeLibraryDir; on older ones it uses the "lib"
	 * sibling of the files dir. If that throws, it tries the parent of the home dir, then the
	 * fixed "/data/data/<package>/lib". It returns true in every case, so it never stops
	 * installTo.
	 */
	public final boolean initLibDir() {
		try {
			if (NeutronMP.isSdkAtLeast9())
				libPath = getNativeLibDir();
			else
				libPath = context.getFilesDir().getParentFile().getPath()
						+ "/lib";
		} catch (Throwable th) {
			th.printStackTrace();
			try {
				libPath = context.getDir("home", Context.MODE_PRIVATE)
						.getParentFile().getPath() + "/lib";
			} catch (Throwable th2) {
				th2.printStackTrace();
				libPath = "/data/data/" + context.getPackageName() + "/lib";
			}
		}
		return true;
	}

	/**
	 * Returns false at the first failing setup step or required copy step, leaving the later steps
	 * undone. The order matters: needsUpdate must be known before the doc and media folders are
	 * cleared and before any file is copied.
	 */
	public boolean installTo(NeutronMPService service, String rootPathStr) {

		if (rootPathStr == null)
			return false;

		if (!isExistingDirectory(rootPathStr))
			return false;
		rootPath = rootPathStr;

		if (!initHomeDir())
			return false;

		// The && chain short-circuits, so the cache and lib dirs are set up only after initBaseDir
		// succeeds; initBaseDir itself may restart the application on failure.
		if (!(initBaseDir() && initCacheDir() && initLibDir()))
			return false;

		service.setLoadingProgress(1);
		// This must come before every copy, because each copy reads needsUpdate to decide whether
		// to overwrite.
		needsUpdate = NeutronMP.EXTAssetsNeedUpdate(homePath);

		selectPath();
		service.setLoadingProgress(10);
		final int progressAfterBase = 20;
		service.setLoadingProgress(progressAfterBase);
		// copy docs
		File doc = new File(basePath + File.separator + "doc");

		// With thisPathAlso false the doc folder is emptied but kept, so copyDocs writes straight
		// into it.
		if (doc.exists() && needsUpdate)
			deleteRecursively(doc, false);

		if (!copyDocs(service))
			return false;

		// A missing media dir means a first install, recorded in needsFullExtract; an existing one
		// is emptied only when an update is needed.
		final File media = new File(getMediaDir());
		if (media.exists()) {
			if (needsUpdate)
				deleteRecursively(media, false);
		} else
			needsFullExtract = true;

		service.setLoadingProgress(progressAfterBase + 10);

		// copy images
		// Images fill the progress range 30 to 50.
		if (!copyImages(service, progressAfterBase + 10,
				progressAfterBase + 30))
			return false;
		service.setLoadingProgress(progressAfterBase + 30);

		// copy fonts
		if (!copyFonts(service))
			return false;

		// copyFonts reports 50 to 80 by itself (plain 50–60, gzip 60–70, fallback 70–80), so the
		// bar resumes here at 80.
		service.setLoadingProgress(80);

		// copy xml
		if (!copyXml(service, 80, 86))
			return false;
		// The results of copyTexts and copySounds are ignored, so having no matching .txt or sound
		// assets does not fail the install even though copyAssetsWithProgress returns false then.
		service.setLoadingProgress(86);
		// copy texts
		copyTexts(service, 86, 88);
		service.setLoadingProgress(88);
		// copy sounds
		copySounds(service, 88, 90);

		return true;
	}

	public final void release() {
		context = null;
	}

	/**
	 * Copies every .png at the asset root, matched case-insensitively, flat into the media dir.
	 */
	public final boolean copyImages(final NeutronMPService service, int startProgress,
			int endProgress) {
		return copyAssetsWithProgress(service, "",
				new String[] { ".png" }, getMediaDir(), false,
				startProgress, endProgress);
	}

	/**
	 * Fails if any of the three steps fails; since an empty listing counts as failure, the asset
	 * root must hold at least one .ttf and one .ttf.gzip file.
	 */
	public final boolean copyFonts(final NeutronMPService service) {

		if (!copyAssetsWithProgress(service, "", new String[] { ".ttf" },
				getMediaDir() + File.separator + "font",
				false, 50, 60))
			return false;
		if (!copyAssetsWithProgress(service, "",
				new String[] { ".ttf.gzip" },
				getMediaDir() + File.separator + "font", true, 60, 70))
			return false;
		if (!copyFallbackFont(service))
			return false;
		return true;
	}

	/**
	 * Catching Throwable means a bad path yields false instead of an exception.
	 */
	public static boolean isExistingDirectory(String path) {
		try {
			File f = new File(path);
			return (f.exists() && f.isDirectory());
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates the directory and any missing parents. It returns true only when the directory
	 * exists or was made and, if a SecurityManager is installed, writing to the path is allowed;
	 * deleteOnExit only asks for removal when the JVM exits.
	 */
	public static boolean ensureDirectory(String path, boolean deleteOnExit) {
		try {
			File dir = new File(path);
			if (!dir.exists())
				if (!dir.mkdirs())
					return false;
			if (deleteOnExit)
				dir.deleteOnExit();
		} catch (SecurityException ex) {
			ex.printStackTrace();
			return false;
		}
		try {
			SecurityManager sm = System.getSecurityManager();
			if (sm != null)
				sm.checkWrite(path);
			return true;
		} catch (SecurityException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public final String getMediaDir() {
		return homePath + File.separator + "media";
	}

	/**
	 * fonts and fontParts are parallel arrays: fonts[i] is stored as fontParts[i] numbered parts.
	 * With one font, progressDelta is 10 and progressScale is 0, so progress 70 is reported once
	 * that font is done.
	 */
	public final boolean copyFallbackFont(final NeutronMPService service) {

		String[] fonts = { "DroidSansFallback" };
		int[] fontParts = { 6 };

		String fontDir = getMediaDir() + File.separator + "font";

		if (!ensureDirectory(fontDir, false))
			return false;

		float startProgress = 70.f;
		float endProgress = 80.f;
		float progressDelta = (endProgress - startProgress) / fonts.length;
		float progressScale = 0;
		for (int i = 0; i < fonts.length; ++i) {

			progressScale = progressDelta * i;

			String targetName = fonts[i] + ".ttf";
			// the font is stored in the assets split into numbered parts
			String fontName = fonts[i] + ".ttf.";
			if (!copyAssetParts(fontName, fontParts[i], fontDir, targetName))
				return false;
			service.setLoadingProgress((int) (startProgress + progressScale));
		}
		return true;
	}

	/**
	 * Children are always removed, and child directories fully so; thisPathAlso only decides
	 * whether the top directory goes too. A non-directory path is left untouched, and failed
	 * deletes are ignored.
	 */
	public void deleteRecursively(File path, boolean thisPathAlso) {
		String p = path.getPath();
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						p = child.getPath();
						deleteRecursively(child, true);
					} else {
						p = child.getPath();
						child.delete();
					}
				}
				if (thisPathAlso)
					path.delete();
			}
		}
	}

	/**
	 * Reads .wav and .ogg files from the "sound" asset folder and writes them into media/sound.
	 */
	public final boolean copySounds(final NeutronMPService service, int startProgress,
			int endProgress) {
		return copyAssetsWithProgress(service, "sound", new String[] {
				".wav", ".ogg" }, getMediaDir()
				+ File.separator + "sound", false, startProgress,
				endProgress);
	}

	/**
	 * Uses the same .txt filter as copyDocs but writes into the media dir.
	 */
	public final boolean copyTexts(final NeutronMPService service, int startProgress,
			int endProgress) {
		return copyAssetsWithProgress(service, "", new String[] { ".txt" },
				getMediaDir(), false, startProgress, endProgress);
	}

	/**
	 * Passing 0 as endProgress suppresses every progress update during this copy.
	 */
	public final boolean copyDocs(final NeutronMPService service) {
		return copyAssetsWithProgress(service, "", new String[] { ".txt" },
				basePath + File.separator + "doc", false,
				0, 0);
	}

	public final boolean copyXml(final NeutronMPService service, int start, int end) {
		return copyAssetsWithProgress(service, "", new String[] { ".xml" },
				getMediaDir(), false, start, end);
	}

	public final void selectPath() {
		selectedPath = rootPath;
	}

	/**
	 * ApplicationInfo.nativeLibraryDir exists only from API 9, which is why initLibDir checks the
	 * SDK first.
	 */
	public final String getNativeLibDir() {
		return context.getApplicationInfo().nativeLibraryDir;
	}

	/**
	 * Lists matching assets, makes sure targetPath exists, then copies each one (gunzipping if
	 * unzip is set) and stops with false at the first failed copy.
	 */
	public final boolean copyAssetsWithProgress(final NeutronMPService service,
			String assetsDir, String[] extList, String targetPath,
			boolean unzip, int startProgress, int endProgress) {
		// An empty or failed listing returns false before the target directory is created.
		ArrayList array = listAssets(assetsDir, extList);
		if ((array == null) || (array.size() == 0)) {
			return false;
		}
		if (!ensureDirectory(targetPath, false))
			return false;

		float progressScale = 0.f;
		// Example: images over 30..50 with 4 files give a delta of 5, so 30, 35, 40 and 45 are
		// reported after each file; reporting the end value is left to the caller.
		float progressDelta = (float) (endProgress - startProgress) / array.size();
		for (int i = 0; i < array.size(); ++i) {
			progressScale = progressDelta * i;
			String asset = (String) array.get(i);

			// Listed names are relative to assetsDir, so the folder is prefixed for opening the
			// asset while the target keeps the bare name.
			String name = (assetsDir.length() != 0) ? (assetsDir
					+ File.separator + asset) : asset;

			String fileName;
			boolean copyFileResult = false;
			if (unzip) {
				// The output name is FileUtil.getBaseName of the asset name rather than the name
				// itself.
				fileName = FileUtil.getBaseName(asset);
				copyFileResult = copyGzipAsset(name, targetPath, fileName);
			} else {
				fileName = asset;
				copyFileResult = copyAsset(name, targetPath, fileName);
			}

			if (!copyFileResult)
				return false;
			if (endProgress != 0) {
				service
						.setLoadingProgress((int) (startProgress + progressScale));
			}
		}
		return true;
	}

	/**
	 * A directory with the target's name gives false, so the copy goes ahead and opening the
	 * output stream then fails.
	 */
	public final boolean fileExists(String path) {
		File f = new File(path);
		return (f.exists() && f.isFile());
	}

	/**
	 * Streams the asset through a GZIPInputStream in 4 KB chunks into the target. Any Throwable,
	 * such as a corrupt gzip stream, returns false.
	 */
	public final boolean copyGzipAsset(String assetName, String targetPath,
			String targetFileName) {
		String targetName;
		if (targetFileName == null)
			return false;
		else
			targetName = targetPath + File.separator + targetFileName;

		if (!needsUpdate && fileExists(targetName))
			return true;

		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = context.getAssets().open(assetName);
			if (fis == null)
				return false;
			final BufferedInputStream bis = new BufferedInputStream(fis);
			final GZIPInputStream gin = new GZIPInputStream(bis);
			fos = new FileOutputStream(targetName);

			byte[] b = new byte[4 * 1024];
			int r;
			while ((r = gin.read(b)) > 0)
				fos.write(b, 0, r);
			fos.close();
			gin.close();
			bis.close();
			fis.close();
			return true;
		} catch (Throwable th) {
			th.printStackTrace();
			FileUtil.closeQuietly(fos);
			FileUtil.closeQuietly(fis);
			return false;
		}
	}

	/**
	 * Concatenates parts 1..partsCount, named assetName plus the part number, into one target
	 * file. A missing part stops the copy with false and removes the partial file.
	 */
	public final boolean copyAssetParts(String assetName, int partsCount,
			String targetPath, String targetFileName) {
		// Example: "DroidSansFallback.ttf." with 6 parts opens "DroidSansFallback.ttf.1" through
		// "DroidSansFallback.ttf.6" in that order and appends each to one file.
		String targetName = targetPath + File.separator + targetFileName;
		if (!needsUpdate && fileExists(targetName))
			return true;
		FileOutputStream fos;
		final byte[] b = new byte[4 * 1024];
		try {
			fos = new FileOutputStream(targetName);
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		}
		InputStream fis = null;
		try {
			AssetManager mgr = context.getAssets();
			// i is an Integer so that toString gives the decimal part number to append to the
			// asset name.
			for (Integer i = 1; i <= partsCount; ++i) {

				fis = mgr.open(assetName + i.toString());
				if (fis == null)
					return false;

				int r;
				while ((r = fis.read(b)) > 0)
					fos.write(b, 0, r);
				fis.close();
			}
			fos.close();
			return true;
		} catch (Throwable th) {
			th.printStackTrace();
			FileUtil.closeQuietly(fis);
			FileUtil.closeQuietly(fos);
			// A partial file would count as installed on the next start.
			new File(targetName).delete();
			return false;
		}
	}

	/**
	 * Copies one asset byte for byte in 4 KB chunks; only an IOException is caught and turned into
	 * false.
	 */
	public final boolean copyAsset(String assetName, String targetPath,
			String targetFileName) {
		String targetName;
		targetName = targetPath + File.separator + targetFileName;

		if (!needsUpdate && fileExists(targetName))
			return true;
		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = context.getAssets().open(assetName);
			if (fis == null)
				return false;
			fos = new FileOutputStream(targetName);
			final byte[] b = new byte[4 * 1024];
			int r;
			while ((r = fis.read(b)) > 0)
				fos.write(b, 0, r);
			fos.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			FileUtil.closeQuietly(fos);
			FileUtil.closeQuietly(fis);
			return false;
		}
		return true;
	}

	/**
	 * Lists only the direct entries of assetsDir ("" is the asset root). The entries of extList
	 * are lowercased in place, so the caller's array changes. Names are matched in lowercase but
	 * added in their original case, and the break ensures a name is added at most once even if
	 * several extensions match.
	 */
	public final ArrayList listAssets(String assetsDir, String[] extList) {
		ArrayList list;

		String[] files;
		try {
			files = context.getAssets().list(assetsDir);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}
		if (files == null)
			return null;

		list = new ArrayList();

		int i = 0;
		for (i = 0; i < extList.length; ++i) {
			extList[i] = extList[i].toLowerCase();
		}

		for (String name : files) {
			final String nameCp = name.toLowerCase();
			for (String ext : extList) {
				if (nameCp.endsWith(ext)) {
					list.add(name);
					break;
				}
			}
		}
		return list;
	}

	/**
	 * When no external files directory is available, it restarts the application and returns
	 * false.
	 */
	public final boolean initBaseDir() {
		final File externalStorageFileDir = StorageUtil.getExternalFilesDir(context);
		if (externalStorageFileDir == null) {
			NeutronMP.restartApplication(context);
			return false;
		}
		basePath = externalStorageFileDir.getAbsolutePath();
		if (!ensureDirectory(basePath, false))
			return false;
		return true;
	}

	public final String getHomePath() {
		return homePath;
	}
}
