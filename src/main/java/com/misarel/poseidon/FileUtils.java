/*
 * Static file helpers for writing and reading whole files, checking whether a file exists on disk
 * or in the APK assets, creating folders, MD5 hashing with hex output, checking that a file name
 * carries its own hash, and adding an image to the gallery. Most methods are thin wrappers over
 * java.io or Apache Commons IO. checkFileMd5 chains explode, getFileMd5 and toHexString to compare
 * a name part with the file's digest.
 */
package com.misarel.poseidon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.misarel.happyfish.ApplicationActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/**
	 * Opening the stream truncates any existing file. flush and sync push the bytes to storage
	 * before the method returns.
	 */
	public static void atomicWriteFile(String filePath, byte[] buf)
			throws IOException {
		FileOutputStream fout = new FileOutputStream(filePath);
		try {
			fout.write(buf);
			fout.flush();
			fout.getFD().sync();
		} finally {
			fout.close();
		}
	}

	/**
	 * Splits only on '/'. With no slash, index -1 + 1 gives 0, so the whole string is returned.
	 */
	public static String getFileName(String path) {
		int index = path.lastIndexOf('/');
		return path.substring(index + 1);
	}

	public static boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Returns true only when nothing exists at path + part and part can be opened as an asset;
	 * when the file exists on disk, it returns false without checking the assets.
	 */
	public static boolean fileExistsInBothExternalAndApk(Context ctx, String path, String part) {
		String externalFilePath = path + part;
		boolean isExist = new File(externalFilePath).exists();
		if (!isExist) {
			return fileExistsInApk(ctx, part);
		}
		
		return false;
	}
	
	/**
	 * Opening the asset is the existence test, and any IOException counts as absent.
	 */
	public static boolean fileExistsInApk(Context ctx, String part) {
		boolean exists = false;
		try {
			InputStream is = ctx.getAssets().open(part);
			is.close();
			exists = true;
		} catch (IOException e) {
		}

		return exists;
	}
	
	/**
	 * Does nothing when the path already exists, even if it is a plain file. Throws only when
	 * mkdirs fails.
	 */
	public static void ensureFolder(File folder) throws IOException {
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				throw new IOException("Unable to mkdirs for "
						+ folder.getAbsolutePath());
			}
		}
	}

	public static void ensureFolder(String folder) throws IOException {
		File f = new File(folder);
		ensureFolder(f);
	}

	public static String readFileToString(File file) throws IOException {
		// With no charset given, Commons IO decodes the file using the platform default encoding.
		return org.apache.commons.io.FileUtils.readFileToString(file);
	}

	public static String readFileToString(String path) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(new File(path));
	}

	public static byte[] readFileToBytes(String path) throws IOException {
		FileInputStream fin = new FileInputStream(path);
		try {
			int length = fin.available();

			byte[] buffer = new byte[length];
			fin.read(buffer);

			return buffer;
		} finally {
			fin.close();
		}
	}

	public static void writeStringToFile(File file, String s)
			throws IOException {
		org.apache.commons.io.FileUtils.writeStringToFile(file, s);
	}

	/**
	 * The result of delete is ignored, so a failure goes unnoticed.
	 */
	public static void delete(String file) {
		File f = new File(file);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Maps 0 to 15 onto '0' to '9' and 'a' to 'f', so 11 becomes 'b'.
	 */
	static char toHexChar(int b) {
		return b > 0x9 ? (char) (b - 0xa + 'a') : (char) (b + '0');
	}

	/**
	 * Writes two characters per byte, high nibble first. The mask after the shift removes sign
	 * extension, so byte -1 (0xff) becomes "ff".
	 */
	public static String toHexString(byte[] buf) {
		char[] cs = new char[buf.length << 1];
		for (int i = 0, j = 0; i < buf.length; ++i) {
			cs[j++] = toHexChar((buf[i] >> 4) & 0x0f);
			cs[j++] = toHexChar(buf[i] & 0x0f);
		}
		return new String(cs);
	}

	public static String getFileMd5(File file) throws NoSuchAlgorithmException,
			IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream is = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		try {
			for (int length = is.read(buffer); length > 0; length = is
					.read(buffer)) {
				md.update(buffer, 0, length);
			}
		} finally {
			is.close();
		}
		byte[] digest = md.digest();
		return toHexString(digest);
	}

	/**
	 * The position moves forward by one character after each match, which fits the one-character
	 * "." used here. "a..b" splits into ["a", "", "b"], and a trailing separator adds an empty
	 * last element.
	 */
	public static List<String> explode(String separator, String s) {
		int pos = 0;
		List<String> list = new ArrayList<String>();
		while (true) {
			int end = s.indexOf(separator, pos);
			if (end < 0) {
				list.add(s.substring(pos));
				break;
			} else {
				list.add(s.substring(pos, end));
			}
			pos = end + 1;
		}
		return list;
	}

	/**
	 * Counts back from the end of the dot-separated name: 2 picks the second-to-last part, so
	 * "pack.<hash>.zip" yields the hash, and 3 does the same for "pack.<hash>.zip.tmp". A name
	 * with too few parts returns false without reading the file.
	 */
	static boolean checkFileMd5(File file, int md5PartReverseIndex)
			throws NoSuchAlgorithmException, IOException {
		List<String> list = explode(".", file.getName());
		boolean result = false;
		if (list.size() < md5PartReverseIndex) {
			result = false;
		} else {
			String expected = list.get(list.size() - md5PartReverseIndex);
			String actual = getFileMd5(file);
			result = expected.equalsIgnoreCase(actual);
		}
		return result;
	}

	public static boolean checkFileMd5(File file)
			throws NoSuchAlgorithmException, IOException {
		return checkFileMd5(file, 2);
	}

	public static boolean checkTmpFileMd5(File file)
			throws NoSuchAlgorithmException, IOException {
		return checkFileMd5(file, 3);
	}

	/**
	 * Returns quietly on an empty path, when there is no activity, or when there is no external
	 * storage directory. The insert runs on a new thread with the file name as its title, then
	 * broadcasts the media-mounted action for the storage root; errors are only printed.
	 */
	public static void saveImageToGallary(final String picPath) {
		if (picPath == null || picPath.length() <= 0) {
			return;
		}
		
		final Activity activity = ApplicationActivity.mActivity;
		if(activity == null) {
			return;
		}

		if (Environment.getExternalStorageDirectory() == null) {
			return;
		}
		
		new Thread(new Runnable() {
			public void run() {
				try {
					MediaStore.Images.Media.insertImage(
							activity.getContentResolver(), picPath,
							picPath.substring(picPath.lastIndexOf('/') + 1), "");
					activity.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
									+ Environment.getExternalStorageDirectory())));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
