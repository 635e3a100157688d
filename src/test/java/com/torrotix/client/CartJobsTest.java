package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;
import com.torrotix.utility.PreferencesConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void putInCart(String storegoodsid, int amount) {
		JsonObject line = new JsonObject();
		line.addProperty("reluserinfoid", "1");
		line.addProperty("relstoregoodsid", storegoodsid);
		line.addProperty("amount", String.valueOf(amount));
		backend.data.insert("shoppingcart", "shoppingcartid", line);
	}

	private ActivityCart1 openCart() {
		ActivityMain main = AppHost.startMain(backend);
		UserInfo user = new Gson().fromJson(backend.data.find("userinfo", "userinfoid", "1"), UserInfo.class);
		PreferencesConfig.getInstance().saveUserinfo(user, "123456");
		main.findViewById(R.id.cart).performClick();
		ActivityCart1 cart = AppHost.next(main, ActivityCart1.class);
		AppHost.idleUntil(() -> backend.served("/goodsinfo/findgoodslistbyshoppingcart.do"));
		AppHost.idleFor(300);
		return cart;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void explore() {
		putInCart("11", 2);
		putInCart("12", 1);
		putInCart("23", 1);
		ActivityCart1 cart = openCart();
		ListView list = (ListView) cart.findViewById(R.id.activity_cart_listview);
		System.out.println("rows " + list.getAdapter().getCount() + " children " + list.getChildCount());
		System.out.println("total " + text(cart, R.id.activity_cart_operator_total_money));
		View row = list.getChildAt(0);
		ViewGroup goods = (ViewGroup) row.findViewById(R.id.activity_cart_item_goods_container);
		System.out.println("store " + text(row, R.id.activity_cart_store_text) + " goods " + goods.getChildCount());
		goods.getChildAt(0).findViewById(R.id.activity_cart_goods_item_increment).performClick();
		AppHost.idleUntil(() -> backend.served("/shoppingcart/mod.do"));
		AppHost.idleFor(300);
		row = list.getChildAt(0);
		goods = (ViewGroup) row.findViewById(R.id.activity_cart_item_goods_container);
		System.out.println("count " + text(goods.getChildAt(0), R.id.activity_cart_goods_item_count) + " total " + text(cart, R.id.activity_cart_operator_total_money));
		System.out.println("cart " + backend.data.table("shoppingcart"));
		cart.findViewById(R.id.activity_cart_operator_commit).performClick();
		ActivityConfirmOrder1 confirm = AppHost.next(cart, ActivityConfirmOrder1.class);
		AppHost.idleUntil(() -> backend.served("/orderinfo/getconfirm.do"));
		AppHost.idleFor(500);
		ViewGroup content = (ViewGroup) confirm.findViewById(R.id.content_layout);
		System.out.println("sections " + content.getChildCount() + " addr " + text(confirm, R.id.activity_confirm_order_address_people));
		for (int i = 0; i < content.getChildCount(); i++) {
			dump(content.getChildAt(i), "  ");
		}
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
	}

	private static void dump(View v, String indent) {
		String s = indent + v.getClass().getSimpleName();
		if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
		System.out.println(s);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
