package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/** intent actions **/
	static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.FileDownloader.action.CANCEL";
	
	/** broadcast actions **/
	static final String BROADCAST_CANCELLED = "net.mivorio.dev710560.app826327.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_DOWNLOADING = "net.mivorio.dev710560.app826327.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "net.mivorio.dev710560.app826327.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_PROGRESS = "net.mivorio.dev710560.app826327.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_ERROR = "net.mivorio.dev710560.app826327.FileDownloader.broadcast.ERROR";

	/** intent extras **/
	static final String EXTRA_FROM_URI = "net.mivorio.dev710560.app826327.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "net.mivorio.dev710560.app826327.extra.TO_PATH";
	static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev710560.app826327.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev710560.app826327.extra.TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE";
	static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev710560.app826327.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev710560.app826327.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_OVERWRITE = "net.mivorio.dev710560.app826327.extra.OVERWRITE";
	static final String EXTRA_TIMESTAMP = "net.mivorio.dev710560.app826327.extra.TIMESTAMP";

	/** current download listener for cancellation purpose, see #onDestroy() **/
	DownloadProgressListener progressListener;

	/** local broadcaster **/
	LocalBroadcastManager broadcastManager;

	/** current state of our future cancellation **/
	private volatile boolean cancelled;
	
	/** the 'FROM_URI' extra of the current intent, used to validate an incoming cancellation intent **/
	private volatile String fromUri;
	
	/** the 'TIMESTAMP' extra of the current intent, used to validate an incoming cancellation intent **/
	private volatile long timestamp;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// init our local broadcaster used for all status events
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running download stops at its next progress callback.
	 */
	@Override
	public void onDestroy() {
		// mark the current task as cancelled
		cancelled = true;
		
		// set the cancelled flag of the current listener so that no more progress is sent and the download stops
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// have a look into the current intent's extras
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// 0 means no timestamp and turns off the stale-cancel check.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (fromUri == null || toPath == null) {
			notifyError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		
		// the task has been cancelled meanwhile
		if (cancelled) {
			notifyCancelled(fromUri, intent);
			return;
		}
		
		// if result is not null, everything is fine.
		if (result != null) {
			notifyDownloaded(fromUri, result.getAbsolutePath(), intent);
		}
	}
	
	/**
	 * Download the 'fromUri' resource into 'toPath'
	 * @param fromUri
	 * @param toPath
	 * @return The file resource, or null on error
	 */
	private File downloadFile(String fromUri, final String toPath, String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File result = new File(toPath);
		if (result.isDirectory()) {
			// the target is a directory, let's try to guess the filename
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			// now we have a filename
			result = new File(result, filename);
		}
		
		// do we really need to overwrite ?
		if (!overwrite && result.exists()) {
			return result;
		}
		
		DownloadProgressListener listener = null;
		HttpURLConnection conn = null;
		WifiManager.WifiLock wifiLock = null;
		
		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it however often
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					// If acquiring fails the download still runs, only without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
			final String pathToBroadcast = result.getAbsolutePath();
			notifyDownloading(fromUri, pathToBroadcast, sourceIntent);
			
			// create a new listener that will notify the user
			listener = progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
			
			// create the connection with our downloader
			conn = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
			
			if (conn != null) {
				
				// check some stuff before to start downloading
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so it lands in the catch below and
					// is broadcast as an error with this message.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				
				// connect and download file
				HttpDownloader.download(conn, result, listener);
			}
			
		} catch (IOException ex) {
			ex.printStackTrace();
			notifyError(fromUri, ex.getMessage(), sourceIntent);
			return null;
		} finally {
			// The lock is released on every exit, including exceptions not caught here.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return result;
	}
	
	/**
	 * Runs on the main thread while onHandleIntent may be blocked in a download, which is why the
	 * shared state is volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uriToCancel = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean proceed = true;
				// A cancel stamped before the current download started is stale and ignored, e.g.
				// cancel 1000 against current 2000. A zero on either side disables this check.
				if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
					proceed = false;
				}
				// && binds tighter than ||, so a null URI cancels whatever is running, ignoring
				// the timestamp; an empty URI never cancels; any other URI must equal the current
				// one and pass the timestamp check.
				if (uriToCancel == null || uriToCancel.length() > 0 && uriToCancel.equals(fromUri) && proceed) {
					cancelled = true;
					
					// set the cancelled flag of the current listener so that onProgress(long) won't do anything
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					
					// send a BROADCAST_CANCELLED event to signal that the current task is cancelled.
					notifyCancelled(fromUri, intent);
					
					// stop service execution now
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void notifyCancelled(String fromUri, Intent sourceIntent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null && sourceIntent.getExtras() != null) {
			cancelledIntent.putExtras(sourceIntent.getExtras());
		}
		// Set after copying the source extras, so this value overrides any copied one.
		cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(cancelledIntent);
	}
	
	private void notifyDownloading(String fromUri, String toPath, Intent sourceIntent) {
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction(BROADCAST_DOWNLOADING);
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			downloadingIntent.putExtras(sourceIntent.getExtras());
		}
		downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
		downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(downloadingIntent);
	}
	
	private void notifyDownloaded(String fromUri, String toPath, Intent sourceIntent) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction(BROADCAST_DOWNLOADED);
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			downloadedIntent.putExtras(sourceIntent.getExtras());
		}
		downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
		downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}
	
	private void notifyError(String fromUri, String errorMessage, Intent sourceIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			errorIntent.putExtras(sourceIntent.getExtras());
		}
		errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * One per download; its cancelled flag, when set, makes onProgress stop broadcasts and end the
	 * transfer.
	 */
	private final class DownloadProgressListener implements HttpDownloader.Listener {

		/**
		 * current cancellation status, set together with the parent class flag (FileDownloader.this.cancelled).
		 **/
		boolean cancelled;

		/** total number of bytes to download **/
		private long totalBytes;

		/** a field to keep track of the current download task **/
		private String sourceUri;

		/** the source intent whose extras are forwarded with each progress broadcast **/
		private Intent sourceIntent;

		DownloadProgressListener(String sourceUri, Intent sourceIntent) {
			this.sourceUri = sourceUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total, but at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 2
			// MiB, and an unset total of 0 gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {

			// notify the user only if this task has not been cancelled.
			if (!cancelled) {
				notifyProgression(sourceUri, downloadedBytes, totalBytes, sourceIntent);
			}

			return cancelled;// true to cancel the download process, false to continue
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * Send a BROADCAST_PROGRESS intent with using the local
		 * broadcastManager, source uri, downloaded and total bytes and finally
		 * forward all extras from the source intent (if not null).
		 * 
		 * @param sourceUri
		 * @param downloadedBytes
		 * @param totalBytes
		 * @param sourceIntent
		 */
		private void notifyProgression(String sourceUri, long downloadedBytes, long totalBytes, Intent sourceIntent) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PROGRESS);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			if (sourceIntent != null) {
				i.putExtras(sourceIntent.getExtras());
			}
			i.putExtra(EXTRA_FROM_URI, sourceUri);
			i.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
			i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
			broadcastManager.sendBroadcast(i);
		}
	}
}
