/*
 * Copies files out of the installed APK, either into a String or onto disk. Paths under "lib/" are
 * read from the APK archive itself through ZipExtractor, while every other path has its first
 * seven characters cut off and is opened through the AssetManager. The ZipExtractor is opened in
 * the constructor and stays open until close is called.
 */
package com.misarel.poseidon;

import android.content.Context;
import android.content.res.AssetManager;

import com.misarel.happyfish.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkExtractor {

	AssetManager manager;
	ZipExtractor ze;

	public ApkExtractor(Context c) throws IOException {
		manager = c.getAssets();
		String apkPath = c.getApplicationInfo().sourceDir;
		ze = new ZipExtractor(apkPath);
	}
	
	/**
	 * Drops the first seven characters, so "assets/a.txt" becomes "a.txt"; a shorter path throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String getAssetsRelativePath(String absPath) {
		return absPath.substring(7);
	}
	
	public String extractFileToString(String file) throws IOException {
		if (file.startsWith("lib/")) {
			return ze.extractFileToString(file);
		}
		else {
			InputStream fin = manager.open(getAssetsRelativePath(file));
			byte[] buf = new byte[4096];
			try {
				// Bytes are decoded once at the end, so a character split across reads stays whole.
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				int len = 0;
				while ((len = fin.read(buf)) >= 0) {
					sb.write(buf, 0, len);
				}
				return sb.toString("UTF-8");
			}
			finally {
				try {
					fin.close();
				}
				catch (Exception e) {
					LogUtils.e("", e);
				}
			}
		}
	}

	public void extractFile(String file, String dest) throws IOException {
		if (file.startsWith("lib/")) {
			ze.extractFile(file, dest);
		}
		else {
			InputStream fin = null;
			int len = 0;
			byte[] buf = new byte[4096];
			fin = manager.open(getAssetsRelativePath(file));
			FileOutputStream fout = null;
			// Writing to dest plus ".tmp" and renaming only after the sync means dest never holds
			// a half-written copy.
			try {
				fout = new FileOutputStream(dest + ".tmp");
				while ((len = fin.read(buf)) >= 0) {
					fout.write(buf, 0, len);
				}
				fout.flush();
				fout.getFD().sync();
				fout.close();
				// Cleared so the finally block does not close the stream a second time.
				fout = null;
				if (!new File(dest+".tmp").renameTo(new File(dest))) {
					new File(dest+".tmp").delete();
					throw new IOException(dest + " rename failed!");
				}
			}
			finally {
				try {
					fin.close();
					if (fout != null) {
						fout.close();
					}
				}
				catch (Exception e) {
					LogUtils.e("", e);
				}
			}
		}
	}

	public void close() throws IOException {
		ze.close();
	}
}
