/*
 * Extracts resource zip archives into a destination folder on daemon threads, and reports progress
 * and the outcome through a callback that posts to a Handler. The manager is a lazily created
 * singleton. extractExpansionRes hands the whole archive to ZipExtractor and reports only the
 * result. extractExpansionResByResolution reads the entries itself: it skips files tagged with
 * resolutions that do not suit the device, skips entries that would land outside the destination,
 * and reports a capped estimate of progress.
 */
package com.misarel.poseidon;

import android.content.Context;
import android.os.Handler;

import com.misarel.happyfish.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ExtractResManager {
	private static ExtractResManager instance = null;
	private Context context = null;

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	private ExtractResManager() {
	}

	/**
	 * Created on the first call and reused by every later call.
	 */
	public static ExtractResManager getInstance() {
		if (instance == null) {
			instance = new ExtractResManager();
		}
		return instance;
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved before the prefix test. Adding a
	 * separator to the base stops a sibling such as "/data/res2" from matching a base of
	 * "/data/res".
	 */
	private static boolean isInsideFolder(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * The callbacks run on the Handler's thread; when the Handler is null, nothing is ever
	 * reported.
	 */
	public static abstract class ExtractProgressCallback {
		private Handler handler = null;

		public ExtractProgressCallback(Handler handler) {
			this.handler = handler;
		}

		public void publishProcess(final long cur, final long max) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						update(cur, max);
					}
				});
			}

		}

		/**
		 * A success passes only max to onSuccess, while a failure passes both values to onFailed.
		 */
		public void publishResult(final long cur, final long max,
				final boolean isSuccess) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							onSuccess(max);
						} else {
							onFailed(cur, max);
						}
					}
				});
			}
		}

		public abstract void update(long cur, long max);

		public abstract void onSuccess(long max);

		public abstract void onFailed(long cur, long max);
	}

	/**
	 * No update calls are made; the callback gets a fixed 100/100 on success or 0/100 on failure.
	 */
	public void extractExpansionRes(final String fishZipPath,
			final String dstPath, final ExtractProgressCallback progress) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ZipExtractor.extractAllFile(fishZipPath, dstPath);
					if (progress != null)
						progress.publishResult(100, 100, true);
				} catch (Exception ex) {
					LogUtils.e(
							"ensureModulesFromZipAndNetwork, Unable to extract "
									+ fishZipPath, ex);
					if (progress != null)
						progress.publishResult(0, 100, false);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Takes the height after the "x" in each tag and removes the first tag whose height is at
	 * least the device height, so that tag's files are kept and the rest are skipped. A height of
	 * 320 keeps the 480x320 files, 720 keeps the 1920x1080 files, and 1440 removes no tag, so
	 * files for both are skipped.
	 */
	public void extractExpansionResByResolution(final String fishZipPath,
			final String dstPath, final ExtractProgressCallback progress) {
		List<String> ignoreResolutionResList = new ArrayList<String>();
		ignoreResolutionResList.add("480x320");
		ignoreResolutionResList.add("1920x1080");

		int rHeight = MetaInfo.getResolutionHeight();
		for (int i = 0; i < ignoreResolutionResList.size(); ++i) {
			int sHeight = Integer.parseInt(ignoreResolutionResList.get(i)
					.split("x")[1]);
			if (rHeight <= sHeight) {
				// Removing while indexing is harmless only because the loop breaks right away.
				ignoreResolutionResList.remove(i);
				break;
			}
		}

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The compressed archive size serves as the total while extracted sizes are added
				// up, so progress is only an estimate and is capped below.
				long fakeTotalFileSize = new File(fishZipPath).length();
				ZipInputStream inZip = null;
				try {
					long extractFileSize = 0;
					File baseFolder = new File(dstPath + File.separator);

					inZip = new ZipInputStream(
							new FileInputStream(fishZipPath));
					ZipEntry zipEntry;
					String szName = "";
					while ((zipEntry = inZip.getNextEntry()) != null) {
						szName = zipEntry.getName();

						if (zipEntry.isDirectory()) {
							// strip the trailing separator to get the folder name
							szName = szName.substring(0, szName.length() - 1);
							// A directory that would resolve outside the destination is skipped
							// without an error.
							File folder = new File(dstPath + File.separator
									+ szName);
							if (!isInsideFolder(baseFolder, folder)) {
								continue;
							}
							folder.mkdirs();
						} else {
							boolean isIgnoreFile = false;
							for (String ignoreStr : ignoreResolutionResList) {
								// Matches the tag anywhere in the entry path, for example in
								// "ui/480x320/bg.png".
								if (szName.contains(ignoreStr)) {
									isIgnoreFile = true;
									break;
								}
							}

							if (isIgnoreFile) {
								continue;
							}

							String filePath = dstPath + File.separator + szName;
							File file = new File(filePath);
							if (!isInsideFolder(baseFolder, file)) {
								continue;
							}
							// Files that already exist are left alone, and their sizes do not
							// count toward progress.
							if (!file.exists()) {
								// Archives need not hold an entry for each folder.
								FileUtils.ensureFolder(file.getParentFile());
								// Writing to a .tmp file and renaming it afterwards means the
								// final name appears only once the content is complete and synced.
								// An interrupted run leaves only the .tmp file, and the next run
								// extracts that entry again.
								FileOutputStream out = new FileOutputStream(
										filePath + ".tmp");
								try {
									byte[] buffer = new byte[4096];
									int len;
									// On a ZipInputStream, read returns -1 at the end of the
									// current entry, not at the end of the archive.
									while ((len = inZip.read(buffer)) != -1) {
										out.write(buffer, 0, len);
									}
									out.flush();
									out.getFD().sync();
								} finally {
									out.close();
								}
								new File(filePath + ".tmp").renameTo(file);

								extractFileSize += zipEntry.getSize();
								if (progress != null) {
									long curFakeFileSize = extractFileSize;
									// Caps the reported value at 6/7 of the total, so a 700 MB
									// archive shows at most 600 MB until the final update fills
									// the bar. Multiplying before dividing keeps the precision in
									// long arithmetic.
									if (curFakeFileSize > fakeTotalFileSize * 6 / 7) {
										curFakeFileSize = fakeTotalFileSize * 6 / 7;
									}
									progress.publishProcess(curFakeFileSize,
											fakeTotalFileSize);
								}
							}
						}
					}

					inZip.close();

					if (progress != null) {
						progress.publishProcess(fakeTotalFileSize,
								fakeTotalFileSize);
						progress.publishResult(fakeTotalFileSize,
								fakeTotalFileSize, true);
					}
				} catch (Exception ex) {
					LogUtils.e(
							"ensureModulesFromZipAndNetwork, Unable to extract "
									+ fishZipPath, ex);
					// A failure reports 0 even after some files have been extracted, and files
					// already renamed stay on disk.
					if (progress != null)
						progress.publishResult(0, fakeTotalFileSize, false);
				} finally {
					IOUtils.closeQuietly(inZip);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
