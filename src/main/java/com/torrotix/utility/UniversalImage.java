package com.torrotix.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.a.a.a.b.a.b;
import com.a.a.b.a.e;
import com.a.a.b.a.f;
import com.a.a.b.d_2;
import com.a.a.b.f.a;
import com.a.a.b.f_2;
import com.a.a.b.g_2;
import com.a.a.b.j;
import com.a.a.c.h;
import com.torrotix.client.R;

public class UniversalImage {
	d_2 options;

	/**
	 * getInstance returns null until init runs; later init calls keep the first context.
	 */
	private static UniversalImage uniqueInstance = null;
	private UniversalImage(Context ctx) {
		h.a(ctx);
		com.a.a.b.h config = new j(ctx)
			.a(new b(10*1024*1024))
			.a(10*1024*1024)
			.b(50*1024*1024)
			.c(100)
			.a().b();
		g_2.a().a(config);

		options = new f_2()
			.a(R.drawable.empty_photo)
			.b(android.R.drawable.ic_delete)
			.a(true)
		    .b(true)
		    .a(Bitmap.Config.RGB_565)
			.a(e.EXACTLY)
			.a(new com.a.a.b.c.b(100))
			.a();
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

	/**
	 * uri must not be null. The view's tag records the last requested uri, so a repeat call with
	 * the same uri does nothing, even if the earlier load failed.
	 */
	public void display(String uri, final ImageView view) {
		if (!uri.equals(view.getTag())) {
			g_2.a().a(uri, view, options);
			view.setTag(uri);
		}
	}
	
	public void display(String uri, final ImageView view, f size) {
		if (!uri.equals(view.getTag())) {
			g_2.a().a(uri, size, options, new a() {
				@Override
				public void onLoadingStarted(String uri, View view) {
				}

				@Override
				public void onLoadingFailed(String uri, View view, com.a.a.b.a.b failReason) {
				}

				@Override
				public void onLoadingComplete(String uri, View loadedView, Bitmap bitmap) {
					view.setImageBitmap(bitmap);
				}

				@Override
				public void onLoadingCancelled(String uri, View view) {
				}
			});
			// The tag is set right after the load starts, before the bitmap arrives.
			view.setTag(uri);
		}
	}
	
	public void display(String uri, final ImageView view, a listener, com.a.a.b.f.b pl) {
		if (!uri.equals(view.getTag())) {
			g_2.a().a(uri, view, options, listener, pl);
			view.setTag(uri);
		}
	}
}
