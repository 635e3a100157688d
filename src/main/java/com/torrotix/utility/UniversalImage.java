/*
 * Sets up the shared Universal Image Loader once and loads images into ImageViews with one set of
 * display options. init must run before getInstance returns non-null, and the constructor
 * configures the global loader, so it runs only through init. Each display variant keeps the last
 * requested uri in the view's tag and does nothing when the same uri is asked for again, which
 * keeps recycled rows from reloading the same image.
 */
package com.torrotix.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrotix.client.R;

public class UniversalImage {
	DisplayImageOptions options;

	private static UniversalImage uniqueInstance = null;
	private UniversalImage(Context ctx) {
		StorageUtils.getCacheDirectory(ctx);
		// The memory cache is a 10 MB LRU; the disk cache is capped at 50 MB and 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
			.memoryCache(new LruMemoryCache(10*1024*1024))
			.memoryCacheSize(10*1024*1024)
			.diskCacheSize(50*1024*1024)
			.diskCacheFileCount(100)
			.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);

		// Loading shows the empty photo and failure shows the system delete icon; RGB_565 uses
		// half the bytes per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_photo)
			.showImageOnFail(android.R.drawable.ic_delete)
			.cacheInMemory(true)
		    .cacheOnDisk(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.displayer(new FadeInBitmapDisplayer(100))
			.build();
	}

	public static UniversalImage getInstance() {
		return UniversalImage.uniqueInstance;
	}
	
	public static UniversalImage init(Context ctx) {
		if (UniversalImage.uniqueInstance == null) {
			UniversalImage.uniqueInstance = new UniversalImage(ctx);
		}
		return UniversalImage.uniqueInstance;
	}

	public void display(String uri, final ImageView view) {
		// uri must not be null, since equals is called on it.
		if (!uri.equals(view.getTag())) {
			ImageLoader.getInstance().displayImage(uri, view, options);
			view.setTag(uri);
		}
	}
	
	public void display(String uri, final ImageView view, ImageSize size) {
		if (!uri.equals(view.getTag())) {
			// The tag is set before the load starts (a cached bitmap arrives at once), so a bitmap
			// is shown only while the view still wants its uri.
			view.setTag(uri);
			ImageLoader.getInstance().loadImage(uri, size, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String uri, View view) {
				}

				@Override
				public void onLoadingFailed(String uri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String uri, View loadedView, Bitmap bitmap) {
					// A recycled view may have been given another uri in the meantime; this bitmap
					// is then dropped.
					if (uri.equals(view.getTag())) {
						view.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String uri, View view) {
				}
			});
		}
	}
	
	public void display(String uri, final ImageView view, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		if (!uri.equals(view.getTag())) {
			// The caller's listeners get loading and progress events alongside the normal display.
			ImageLoader.getInstance().displayImage(uri, view, options, listener, progressListener);
			view.setTag(uri);
		}
	}
}
