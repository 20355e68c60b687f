package net.alvetix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread. Adapters make many instances, so the memory cache, the thread
 * pool and the view-to-URL map are static and shared by all of them. Downloads are kept as files
 * in the app's cache folder.
 */
public class ImageLoader {

	/**
	 * Sized in bytes, at an eighth of the memory the app may use.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The last URL asked for each view. Recycled rows ask again with a new URL, so a load that
	 * finishes late is dropped when its URL is no longer the view's. Weak keys let views go.
	 */
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * Call on the UI thread. A cached image is set at once; otherwise the view is cleared and the
	 * image is set later. A null or empty URL only clears the view.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		if (url == null || url.length() == 0) {
			imageViews.remove(imageView);
			imageView.setImageDrawable(null);
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(null);
			executorService.submit(new PhotoLoader(url, imageView));
		}
	}

	private boolean isReused(String url, ImageView imageView) {
		return !url.equals(imageViews.get(imageView));
	}

	/**
	 * Reads the file cache first and downloads only when the file is missing. Returns null when
	 * the image cannot be had.
	 */
	private Bitmap getBitmap(String url) {
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (f.exists()) {
			Bitmap b = BitmapFactory.decodeFile(f.getPath());
			if (b != null) {
				return b;
			}
		}
		// Written to a temporary file first and then renamed, so two loads of the same URL never
		// write into one file together.
		File tmp = null;
		try {
			tmp = File.createTempFile("img", null, cacheDir);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			try {
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(tmp);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
			} finally {
				conn.disconnect();
			}
			if (!tmp.renameTo(f)) {
				tmp.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (tmp != null) {
				tmp.delete();
			}
			return null;
		}
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		// A file that does not decode is dropped, so the next request downloads it again.
		if (b == null) {
			f.delete();
		}
		return b;
	}

	private class PhotoLoader implements Runnable {
		private final String url;
		private final ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (isReused(url, imageView)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!isReused(url, imageView)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
