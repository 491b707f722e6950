/*
 * Runs runnables on a background AsyncTask and shows a spinner dialog only when the work lasts
 * longer than 500 ms. onPreExecute posts a delayed show, and the background method removes that
 * post once the work ends, so quick work never flashes the dialog. onPostExecute dismisses the
 * dialog if it is showing, then runs onComplete on the UI thread. All tasks share one lazily
 * created dialog.
 */
package com.quadeno.mms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

public class ProgressHelper {
	private final Activity activity;
	private final Handler handler;
	/**
	 * Shared by every task. It is created on first use, has its message replaced by each new task,
	 * and is dropped by cancel.
	 */
	private ProgressDialog progressDialog;
	private Runnable showDialogRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
	};

	private class ProgressTask extends AsyncTask<Runnable, Void, Void> {
		final Runnable onComplete;

		public ProgressTask(int resId, Runnable onComplete) {
			this.onComplete = onComplete;
			if (progressDialog == null) {
				progressDialog = createDialog();
			}
			progressDialog.setMessage(activity.getText(resId));
		}

		private ProgressDialog createDialog() {
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			return progressDialog;
		}

		@Override
		protected Void doInBackground(Runnable... params) {
			if (params != null) {
				try {
					for (int i = 0; i < params.length; i++) {
						params[i].run();
					}
				} finally {
					// Removing the post in finally means the dialog is not shown after the work
					// ends, even if a runnable throws.
					handler.removeCallbacks(showDialogRunnable);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (onComplete != null) {
				onComplete.run();
			}
		}

		@Override
		protected void onPreExecute() {
			// The 500 ms delay gives short work the chance to finish before the dialog ever
			// appears.
			handler.postDelayed(showDialogRunnable, 500);
		}
	}

	public ProgressHelper(Activity activity) {
		this.activity = activity;
		handler = new Handler();
	}

	public void cancel() {
		handler.removeCallbacks(showDialogRunnable);
		// With the reference cleared, a pending show does nothing, and the next runWithProgress
		// builds a new dialog.
		progressDialog = null;
	}

	public void runWithProgress(Runnable runnable, Runnable onComplete, int messageId) {
		ProgressTask backgroundTask = new ProgressTask(messageId, onComplete);
		backgroundTask.execute(runnable);
	}
}
