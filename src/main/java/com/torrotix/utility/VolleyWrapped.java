package com.torrotix.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.Volley;
import com.torrotix.client.R;

// Class wraps Volley
// put some often-use functions in, in order to simplify the Volley's usage. 
public class VolleyWrapped {
	private static VolleyWrapped uniqueInstance = null;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private Context mContext;
	
	/**
	 * Size is counted in bitmap bytes, not entries: a 720x1280 ARGB_8888 bitmap takes 2880 * 1280
	 * = 3,686,400 bytes, so two fit in the 10 MB limit.
	 */
	public class BitmapCache implements ImageCache {
		private LruCache<String, Bitmap> mCache;
		
		public BitmapCache() {
			// alloc 10m memory for storing the bitmaps
	        mCache = new LruCache<String, Bitmap>(1024*1024*10) {
	            protected int sizeOf(String key, Bitmap value) {
	                return value.getRowBytes() * value.getHeight();
	            }
	        };
		}

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}

	/**
	 * The first context passed to init is kept for the life of the singleton.
	 */
	private VolleyWrapped(Context ctx) {
		mContext = ctx;
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(ctx);
		}
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());
	}
	
	/**
	 * Returns null until init has been called.
	 */
	public static VolleyWrapped getInstance() {
		return VolleyWrapped.uniqueInstance;
	}
	
	public static VolleyWrapped init(Context ctx) {
		if (VolleyWrapped.uniqueInstance == null) {
			VolleyWrapped.uniqueInstance = new VolleyWrapped(ctx);
		}
		return VolleyWrapped.uniqueInstance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	// cancel all requests tagged with this wrapper
	public void cancelAllRequest() {
		// Only requests tagged with this wrapper object are cancelled; string tags need
		// cancelAllWithTag.
		mRequestQueue.cancelAll(this);
	}
	
	// cancel all requests with the tag
	public void cancelAllWithTag(String tag) {
		mRequestQueue.cancelAll(tag);
	}

	public ImageListener getImageListener(ImageView view, int width, int height) {
		return ImageLoader.getImageListener(view, R.drawable.empty_photo, android.R.drawable.ic_delete);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	/*
	 * Load the image to a ImageView
	 * listener: usually use getImageListener to get
	 * url: the target image url
	 * max_width: the resize image width, 0 if no resize
	 * max_height: the resize image height, 0 if no resize
	 */
	public void loadImage(ImageListener listener, String url, int max_width, int max_height) {
		// Volley's ImageLoader.get must be called on the main thread.
		mImageLoader.get(url, listener, max_width, max_height);
	}
}
