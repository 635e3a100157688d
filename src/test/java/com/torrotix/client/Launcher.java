package com.torrotix.client;

import android.view.View;

import com.torrotix.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a device would, on Robolectric, against the local backend: ActivityMain is built with a
 * device location, the token and the home feed load, and a screenshot of the home goes to target/home.png.
 * Run it with the README's start command (it is no test: the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class Launcher {

	@Test
	public void start() throws Exception {
		Backend backend = AppHost.start();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		AppHost.idleUntil(() -> backend.served("/storegoods/findListForDiscount.do") && backend.served("/mainad/getlist.do"));
		AppHost.idleFor(1500);
		View window = main.getWindow().getDecorView();
		AppHost.screenshot(window, "target/home.png");
		System.out.println("The home is on screen; screenshot: target/home.png");
		backend.stop();
	}
}
