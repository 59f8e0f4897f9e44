/*
 * Replaces the local schedule database file with one downloaded from the server, while a
 * non-cancelable horizontal progress dialog covers the screen. The background step first fetches
 * the server's sync date and builds the file address from it when no address is given. It then
 * closes the database handler and streams the download over the database file. On success the
 * routes screen is refreshed and the sync record is created or updated; on failure a partly
 * written file is deleted. The context must be a MyRoutesActivity, because the dialog's dismiss
 * listener casts it to one.
 */
package selvetro.group.hftransit.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import selvetro.group.hftransit.MyRoutesActivity;
import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.SyncDateClass;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.ConnectionManager;
import selvetro.group.hftransit.managers.TimeManager;

/**
 * AsyncTask used to download the remote database file
 * 
 *
 */

public class DownloadFile extends AsyncTask<String, Integer, Boolean> {

	private String TAG = "DownloadFile";
	private HFDatabaseHandler mDB;
	private Context mContext;
	/**
	 * Set once the output stream over the database file is open; after that point a failure means
	 * the file may be partly overwritten.
	 */
	private boolean startWriting = false;
	public ProgressDialog mProgressDialog;
	private ConnectionManager mConnectionManager;
	private TimeManager mTimeManager;
	private SyncDateClass mSyncDate;

	public DownloadFile(Context context, HFDatabaseHandler db) {
		mContext = context;
		mDB = db;

		mTimeManager = new TimeManager(mContext, db);
		mConnectionManager = new ConnectionManager(mContext);

		mProgressDialog = new ProgressDialog(mContext);
		// Not cancelable, so the dialog ends only through dismiss in onPostExecute or onCancelled.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(mContext
				.getString(R.string.label_please_wait));
		mProgressDialog.setMessage(mContext
				.getString(R.string.text_message_connecting_with_server));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Any dismissal with progress below 100, as after a failed download,
						// finishes the routes activity.
						if (((ProgressDialog) dialog).getProgress() != 100)
							((MyRoutesActivity) mContext).finish();
					}
				});
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... Url) {
		InputStream input = null;
		OutputStream output = null;
		try {
			// Get Sync Date
			mSyncDate = mConnectionManager.getSyncDate();

			URL url;
			// An empty first argument means the file name is built from the server sync date,
			// formatted from year down to seconds; any other value is used as the full address.
			if (Url[0].equals("")) {
				url = new URL(
						"https://www.schedule-server.example/mobileAPP/db_fxbus_"
								+ TimeManager
										.convertDateToFormatYYYYMMDDHHMMSS(mSyncDate
												.getServerDate()) + ".sqlite");
				Log.d(TAG,
						"https://www.schedule-server.example/mobileAPP/db_fxbus_"
								+ TimeManager
										.convertDateToFormatYYYYMMDDHHMMSS(mSyncDate
												.getServerDate()) + ".sqlite");
			} else {
				url = new URL(Url[0]);
				Log.d(TAG, Url[0]);
			}

			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that we can show a typical 0-100%
			// progress bar
			int fileLength = connection.getContentLength();

			mDB.getReadableDatabase();
			// Closed so that the next query opens the downloaded file
			mDB.close();

			// download the file
			input = new BufferedInputStream(url.openStream());

			Log.i(TAG,
					"Path:"
							+ mContext.getDatabasePath("HorariosDoFunchal")
									.getAbsolutePath());
			// FileOutputStream truncates the existing database file here, so the old data is gone
			// if the download stops after this point.
			output = new FileOutputStream(mContext
					.getDatabasePath("HorariosDoFunchal").getAbsolutePath());
			startWriting = true;

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			// Without a content length the loop's progress never reaches 100, which the dialog
			// reads as a failed download
			publishProgress(100);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// Streams are closed on the error path too, and errors while closing are ignored, so
			// false is still returned.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean finish) {
		Log.d(TAG, "onPostExecute(): " + finish);

		mProgressDialog.dismiss();
		if (finish) {
			if ("MyRoutesActivity".equals(((Activity) mContext)
					.getLocalClassName()))
				((MyRoutesActivity) mContext).updateRoutesList();

			// Syncronization
			if (mDB.getTotalSyncUpdates() == 0
					|| mDB.getTotalSyncUpdates() == -1) {

				mSyncDate.setLocalDate(mTimeManager.getFullTimeLabelF2());
				mDB.addSyncUpdate(mSyncDate);
			} else {
				SyncDateClass mSync = mDB.getSyncUpdate();
				mSync.setServerDate(mSyncDate.getServerDate());
				mSync.setLocalDate(mTimeManager.getFullTimeLabelF2());
				mDB.updateSync(mSync);
			}
		} else {

			// Once writing has begun, the database file is deleted; both branches show the same
			// text_message_first_sync toast.
			if (startWriting) {
				mDB.deleteDataBase();
				Toast.makeText(
						mContext.getApplicationContext(),
						mContext.getString(R.string.text_message_first_sync),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						mContext.getApplicationContext(),
						mContext.getString(R.string.text_message_first_sync),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Dismissing here triggers the same listener, which finishes the routes activity unless
		// progress had reached 100.
		mProgressDialog.dismiss();
		Log.i(TAG, "onCancelled");
	}
}
