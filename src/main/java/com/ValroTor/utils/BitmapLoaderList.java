package com.ValroTor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads images on a pool of five threads and caches each file in the app cache dir. The bitmap
 * is posted to its ImageView on the UI thread.
 */
public class BitmapLoaderList {

	private HashMap<String, Future<?>> queue = new HashMap<String, Future<?>>();
	private final static int MAX_SIZE = 200;
	private ExecutorService executorService;
	private Context context;
	public boolean isSample;

	public BitmapLoaderList(Context _context) {
		context = _context;
		executorService = Executors.newFixedThreadPool(5);
	}

	public void queueFile(String url, ImageView imgView, ProgressBar pBar) {
		DownloadToLoad photo = new DownloadToLoad(url, imgView, pBar);
		DownloadLoader loader = new DownloadLoader(photo);
		// The view shows only the url it was last queued for, as a recycled view moves on.
		imgView.setTag(url);
		Future<?> future = executorService.submit(loader);
		// A second request for the same url replaces the map entry. The earlier future keeps
		// running but can no longer be aborted by url.
		queue.put(url, future);
	}

	public void abort(String url) {
		if (queue.containsKey(url)) {
			// cancel(true) interrupts a running download; a download still waiting in the pool
			// never starts.
			queue.get(url).cancel(true);
			queue.remove(url);
		}
	}

	class DownloadLoader implements Runnable {

		private DownloadToLoad photoToLoad = null;
		private HttpURLConnection urlConnection = null;
		private FileOutputStream fileOutput = null;
		private InputStream inputStream = null;
		private boolean isComplete;
		private File file;
		private File part;
		private String message;

		DownloadLoader(DownloadToLoad photoToLoad) {

			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			try {
				// cached under the hash code of the url
				file = new File(context.getCacheDir().getAbsolutePath(),
						photoToLoad.url.hashCode() + "");
				if (file.exists()) {
					isComplete = true;
					if (isComplete) {
						photoToLoad.bmp = BitmapFactory
								.decodeFile(file.getAbsolutePath());

					}

					BitmapDisplayer bd = new BitmapDisplayer(photoToLoad,
							isComplete, message);
					// The ImageView's context must be an Activity, because the result is posted
					// through runOnUiThread.
					Activity a = (Activity) photoToLoad.imgView.getContext();
					a.runOnUiThread(bd);
					return;
				}

				URL url = new URL(photoToLoad.url);
				// create the new connection
				urlConnection = (HttpURLConnection) url.openConnection();

				// The bytes go to a temporary file that takes the cached name only when complete,
				// so a request for the same url meanwhile never decodes a file still being written.
				part = File.createTempFile(file.getName(), null, file.getParentFile());

				urlConnection.connect();
				fileOutput = new FileOutputStream(part);

				inputStream = urlConnection.getInputStream();
				// Returns -1 when the server sends no Content-Length, as in a chunked or compressed
				// answer. The download is then complete when the stream ends.
				int totalSize = urlConnection.getContentLength();
				int downloadedSize = 0;

				// create the buffer
				byte[] buffer = new byte[1024];

				int bufferLength = 0;
				// read returns -1 at end of stream; the loop also stops on a zero-length read.
				while ((bufferLength = inputStream.read(buffer)) > 0) {

					fileOutput.write(buffer, 0, bufferLength);

					downloadedSize += bufferLength;
				}
				// With a declared length, success only when the bytes written equal it. For example,
				// 48213 declared and 48213 on disk.
				if (totalSize == -1 || totalSize == part.length()) {
					isComplete = true;
					message = "Download complete";
				} else {
					isComplete = false;
					message = "Download failed";
				}

			} catch (Exception e) {
				e.printStackTrace();
				isComplete = false;
				message = "Download failed";

			} finally {

				try {
					if (fileOutput != null)
						fileOutput.close();

					if (inputStream != null)
						inputStream.close();
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			// drop a partial file so it is not taken for a cached image later
			if (!isComplete && part != null && part.exists()) {
				part.delete();
			}
			if (isComplete) {
				part.renameTo(file);
				photoToLoad.bmp = BitmapFactory
						.decodeFile(file.getAbsolutePath());

			}
			// Reached after the finally block on every path except a cache hit. The UI is
			// therefore told about failures too.
			BitmapDisplayer bd = new BitmapDisplayer(photoToLoad, isComplete,
					message);
			Activity a = (Activity) photoToLoad.imgView.getContext();
			a.runOnUiThread(bd);
		}
	}

	private class BitmapDisplayer implements Runnable {
		private DownloadToLoad photoToLoad;
		private boolean isComplete;
		private String message = "";

		public BitmapDisplayer(DownloadToLoad photoToLoad, boolean isComplete,
				String message) {
			this.photoToLoad = photoToLoad;
			this.isComplete = isComplete;
			this.message = message;
		}

		public void run() {
			// Hidden on success and on failure alike.
			photoToLoad.pBar.setVisibility(View.GONE);
			if (isComplete && photoToLoad.url.equals(photoToLoad.imgView.getTag())) {
				photoToLoad.imgView.setImageBitmap(photoToLoad.bmp);
			} else
				L.e(message);
			// Clearing the entry makes a later abort for this url a no-op.
			if (queue.containsKey(photoToLoad.url)) {

				queue.remove(photoToLoad.url);
			}
		}
	}

	private class DownloadToLoad {
		private String url;
		private ImageView imgView;
		private ProgressBar pBar;
		private Bitmap bmp;

		public DownloadToLoad(String url, ImageView imgView, ProgressBar pBar) {
			this.url = url;
			this.imgView = imgView;
			this.pBar = pBar;
		}
	}

}
