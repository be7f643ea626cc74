/*
 * Asks the user to confirm downloading a list of resource files, then runs a background task that
 * fetches each missing or wrong-sized file from a base URL into a temporary file, checks its MD5
 * and renames it into place. The task reports each file index to a horizontal progress dialog. If
 * a file fails, a retry prompt resumes from the last reported index. On success the callback is
 * notified, and the user may be asked to restart the app. Every prompt ignores keys and outside
 * touches; with canNotCancel set, declining kills the process as well as reporting cancellation.
 * show must run first, since the progress, cancel and retry paths use the procDialog and task it
 * creates.
 */
package com.misarel.poseidon;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.misarel.happyfish.R;
import com.misarel.happyfish.SplashingActivity;
import com.misarel.happyfish.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ResourceDownloadDialog {

	/**
	 * handleResult calls onCancel for a false result and onSuccess for a true one.
	 */
	public interface ResourceDownloadResultCallback {
		void onCancel();
		void onFail();
		void onSuccess();
	}

	/**
	 * Receives the whole entry array on every run and begins at startIndex, so a retry skips the
	 * files before the one that failed.
	 */
	static class ResourceDownloadTask extends AsyncTask<ResourceLocationConfig.FileConfigEntry, Integer, Boolean> {
		private ResourceDownloadDialog dialog;
		/**
		 * Set by onCancelled so that onPostExecute shows neither an error nor a success prompt
		 * after the user aborts.
		 */
		private boolean cancelled;
		/**
		 * Non-null only after a file failed; onPostExecute checks it before the boolean result.
		 */
		private String errorMsg;
		private int startIndex;
		
		public ResourceDownloadTask(ResourceDownloadDialog dialog, int start) {
			this.dialog = dialog;
			this.startIndex = start;
			cancelled = false;
			errorMsg = null;
		}
		
		@Override
		protected Boolean doInBackground(ResourceLocationConfig.FileConfigEntry... files) {
			for (int i = startIndex; i < files.length; ++i) {
				// Checked once per file, so a cancel request stops the loop before the next file
				// starts.
				if (isCancelled()) return false;
				String file = files[i].getPath();
				try {
					File targetFile = new File(file);
					// The index is published before any work, so the progress bar names the file
					// in progress; showErrorMessage later reads it back as the retry start.
					// Example: if file 3 of 5 fails, 3 was published and the retry begins at index
					// 3.
					publishProgress(i);
					// A file that exists with the expected byte size counts as done; only missing
					// or differently sized files are downloaded.
					if (!targetFile.exists() || targetFile.length() != files[i].getSize()) {
						FileUtils.ensureFolder(targetFile.getParentFile());
						// Downloading into a ".tmp" sibling keeps a partial file from replacing
						// the target; it is moved into place only after the MD5 check passes.
						String tmpFile = file + ".tmp";
						LogUtils.log("download res: " + dialog.baseUrl + "/" + files[i].getRelativePath());
						HttpUtils.downloadFromUrl(dialog.baseUrl + "/" + files[i].getRelativePath(), tmpFile, null);
						File f = new File(tmpFile);
						LogUtils.log(f.getAbsolutePath() + " exist = " + f.exists());
						LogUtils.log(f.getAbsolutePath() + " size = " + f.length());
						if (FileUtils.checkTmpFileMd5(f)) {
							// If the rename fails, both files are deleted so the next attempt
							// starts fresh.
							if (!f.renameTo(targetFile)) {
								f.delete();
								targetFile.delete();
								throw new IOException(file + " rename failed!");
							}
						} else {
							throw new Exception(file + " Md5 check failed!");
						}	
					}
				} catch (Exception ex) {
					LogUtils.e("Unable to download " + file, ex);
					errorMsg = "Unable to download " + file;
					return false;
				}
			}
			
			return true;
		}

		@Override
		protected void onCancelled() {
			cancelled = true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; the index fits the bar because its maximum is files.size().
			dialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result without errorMsg comes only from the cancellation check, so it shows
			// nothing either.
			if (!cancelled) {
				if (errorMsg != null) {
					dialog.showErrorMessage(errorMsg);
				} else if (result) {
					dialog.showSuccess();
				}
			}
		}
	}
	
	private Context context;
	/**
	 * Converted to a fresh array each time createTask starts a run.
	 */
	List<ResourceLocationConfig.FileConfigEntry> files;
	/**
	 * Read by the task to build each URL as baseUrl + "/" + relative path.
	 */
	String baseUrl;
	private ProgressDialog procDialog;
	/**
	 * Holds whichever prompt is showing; each prompt's cancel listener clears it, and showSuccess
	 * dismisses it.
	 */
	private AlertDialog alertingDlg;
	private ResourceDownloadTask task;
	private ResourceDownloadResultCallback callback;
	
	private String btn_download = null;
	private String btn_cancel = null;
	private String btn_quit = null;
	private String btn_retry = null;
	private String btn_continue = null;
	private String res_diag_title = null;
	private String cancel_query = null;
	private String mandatory_tips = null;
	private String mandatory_retry_query = null;
	boolean needRestart;
	/**
	 * Turns every Cancel button into Quit, and makes declining end the process.
	 */
	boolean canNotCancel = false;
	
	/**
	 * Resolves every button and message string once, so the prompts need no further resource
	 * lookups.
	 */
	protected ResourceDownloadDialog(Context context, 
      List<ResourceLocationConfig.FileConfigEntry> files, 
      String baseUrl, boolean needRestart, boolean canNotCancel) {
		this.context = context;
		this.baseUrl = baseUrl;
		this.files = files;
		this.needRestart = needRestart;
		this.canNotCancel = canNotCancel;

		btn_download = context.getString(R.string.button_download);
		btn_cancel = context.getString(R.string.button_cancel);
		btn_quit = context.getString(R.string.button_quit);
		btn_retry = context.getString(R.string.button_retry);
		btn_continue = context.getString(R.string.button_continue);
		res_diag_title = context.getString(R.string.res_diag_title);
		cancel_query = context.getString(R.string.cancel_query);
    mandatory_tips = context.getString(R.string.mandatory_tips);
    mandatory_retry_query = context.getString(R.string.mandatory_retry_query);
		
		alertingDlg = null;
	}
	
	public AlertDialog getAlertingDialog() {
		return alertingDlg;
	}
	
	public void setCallback(ResourceDownloadResultCallback callback) {
		this.callback = callback;
	}

	void handleResult(boolean result) {
		if (callback != null) {
			if (!result) {
				callback.onCancel();
			} else {
				callback.onSuccess();
			}
		}
	}
	
	/**
	 * The Download button builds a progress dialog whose maximum is the number of files and starts
	 * the task at index 0.
	 */
	public void show(String msg, long totalSize) {
		String txtCancel = btn_cancel;
		if(canNotCancel){
			txtCancel = btn_quit;
		}
		alertingDlg = new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(res_diag_title)
			.setMessage(msg)
			.setPositiveButton(btn_download, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					procDialog = new ProgressDialog(context);
					procDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// Not cancellable, so the only way out is its own button, which opens the
					// confirmation in cancel().
					procDialog.setCancelable(false);
					procDialog.setMax(files.size());
					procDialog.setButton(btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel();
						}
					});
					
					setProgress(0);
					
					procDialog.show();
					task = createTask(0);
					// Cancelling the prompt fires its cancel listener, which clears alertingDlg.
					dialog.cancel();
				}
			})
			.setNegativeButton(txtCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Null checks are needed because this button can be pressed before any
					// download has started.
					if (procDialog != null) {
						procDialog.cancel();
					}
					
					if (task != null) {
						task.cancel(true);
					}
					
					dialog.cancel();
					if(canNotCancel){
						ResourceDownloadDialog.exit();
					}
					handleResult(false);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
					// Consuming every key, including back, keeps the prompt open until a button is
					// chosen.
					return true;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					alertingDlg = null;					
				}
			}).create();
		
		alertingDlg.setCanceledOnTouchOutside(false);
		alertingDlg.show();
	}
	
	/**
	 * Replaces the task field each time, so later cancel and retry buttons act on the latest run.
	 */
	private ResourceDownloadTask createTask(int start) {
		task = new ResourceDownloadTask(this, start);
		task.execute(files.toArray(new ResourceLocationConfig.FileConfigEntry[files.size()]));
		return task;
	}
	
	/**
	 * Continue shows the progress dialog again, since pressing its button closed it; the task
	 * keeps running while this prompt is open.
	 */
	private void cancel() {
	  String txt = this.cancel_query;
	  String txtCancel = btn_cancel;
	  if(canNotCancel){
	    txt = this.mandatory_tips;
	    txtCancel = btn_quit;
	  }
    
		alertingDlg = new AlertDialog.Builder(context)
			  .setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res_diag_title)
				.setMessage(txt)
				.setPositiveButton(btn_continue, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						procDialog.show();
					}
				})
				.setNegativeButton(txtCancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						procDialog.cancel();
						// cancel(true) also interrupts the worker thread, then the callback is
						// told the download was cancelled.
						task.cancel(true);
						dialog.cancel();
						if(canNotCancel){
							ResourceDownloadDialog.exit();
						}
						handleResult(false);
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						alertingDlg = null;
					}
				}).create();
		
		alertingDlg.setCanceledOnTouchOutside(false);
		alertingDlg.show();
	}
	
	/**
	 * Sets the bar to the given file index and refreshes the downloading text.
	 */
	private void setProgress(int progress) {
		procDialog.setProgress(progress);
		String msg = context.getString(R.string.downloading_text);
		procDialog.setMessage(msg);
	}
	
	private void showErrorMessage(String error) {
		String txt = context.getString(R.string.retry_query);
		String txtCancel = btn_cancel;
		if(canNotCancel){
			txt = this.mandatory_retry_query;
			txtCancel = btn_quit;
		}
		alertingDlg = new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(res_diag_title)
			.setMessage(txt)
			.setPositiveButton(btn_retry, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Resumes at the index of the failed file, read from the progress bar.
					createTask(procDialog.getProgress());
					dialog.cancel();
				}
			})
			.setNegativeButton(txtCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					procDialog.cancel();
					task.cancel(true);
					dialog.cancel();
					if(canNotCancel){
						ResourceDownloadDialog.exit();
					}
					handleResult(false);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					alertingDlg = null;	
				}
			}).create();

		alertingDlg.setCanceledOnTouchOutside(false);
		alertingDlg.show();
	}

	/**
	 * Kills the current process by starting the external "kill -9" command with its own pid; if
	 * starting it throws, it logs and tries again.
	 */
	static void exit() {
		try {
			int pid = android.os.Process.myPid();
			
			ProcessBuilder pb = new ProcessBuilder("kill", "-9", String.valueOf(pid));
			pb.start();
		} catch(Exception ex) {
			LogUtils.e("", ex);
			ResourceDownloadDialog.exit();
		}
	}
	
	/**
	 * Closes the progress dialog and any open prompt, then reports success before the optional
	 * restart prompt appears.
	 */
	private void showSuccess() {
		procDialog.dismiss();
		if (alertingDlg != null) {
			alertingDlg.dismiss();
		}
		handleResult(true);
		if (needRestart) {
			AlertDialog rs = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res_diag_title)
				.setMessage(context.getString(R.string.restart_tips))
				.setPositiveButton(btn_continue, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						// Schedules the restart intent 2000 ms ahead with an RTC alarm, then kills
						// the process so the app comes back fresh.
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, SplashingActivity.getRestartIntent());
						ResourceDownloadDialog.exit();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				}).create();

			rs.setCanceledOnTouchOutside(false);
			rs.show();
		}
	}
}
