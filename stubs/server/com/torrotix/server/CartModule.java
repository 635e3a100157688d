/*
 * Part of the stand-in backend (see Backend): the actions of this module.
 */
package com.torrotix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class CartModule {

	static void register(final Backend backend) {
		final Data data = backend.data;

		backend.on("/shoppingcart/add.do", r -> add(data, r.need("reluserinfoid"), r.need("relstoregoodsid"), r.getInt("amount", 1)).deepCopy());

		// [{relstoregoodsid, amount}], e.g. an order bought again.
		backend.on("/shoppingcart/batchadd.do", r -> {
			String userinfoid = r.need("reluserinfoid");
			for (JsonElement element : JsonParser.parseString(r.need("shoppingcartjson")).getAsJsonArray()) {
				JsonObject line = element.getAsJsonObject();
				add(data, userinfoid, Data.str(line, "relstoregoodsid"), (int) Data.num(line, "amount"));
			}
			return null;
		});

		// Sets a line's amount; 0 takes the line out. + and - send userinfoid, the removal reluserinfoid.
		backend.on("/shoppingcart/mod.do", r -> {
			String userinfoid = r.get("userinfoid").isEmpty() ? r.need("reluserinfoid") : r.get("userinfoid");
			JsonObject storegoods = data.need("storegoods", "storegoodsid", r.need("relstoregoodsid"));
			int amount = r.getInt("amount", -1);
			if (amount < 0) {
				throw new Backend.Fail("缺少参数amount");
			}
			JsonObject line = line(data, userinfoid, Data.str(storegoods, "storegoodsid"));
			if (amount == 0) {
				if (line != null) {
					data.table("shoppingcart").remove(line);
				}
			}
			else {
				if (line == null) {
					line = add(data, userinfoid, Data.str(storegoods, "storegoodsid"), amount);
				}
				line.addProperty("amount", String.valueOf(amount));
			}
			JsonObject goods = data.need("goodsinfo", "goodsinfoid", Data.str(storegoods, "relgoodsinfoid"));
			JsonObject reply = new JsonObject();
			reply.addProperty("amount", String.valueOf(amount));
			reply.add("storegoods", storegoods.deepCopy());
			JsonObject goodsinfo = new JsonObject();
			goodsinfo.addProperty("goodsname", Data.str(goods, "goodsname"));
			goodsinfo.addProperty("goodstitlepicurl", Data.str(goods, "goodstitlepicurl"));
			reply.add("goodsinfo", goodsinfo);
			return reply;
		});

		// The user's cart lines, those of one store after each other.
		backend.on("/goodsinfo/findgoodslistbyshoppingcart.do", r -> {
			List<JsonObject> lines = data.where("shoppingcart", "reluserinfoid", r.need("userinfoid"));
			JsonArray list = new JsonArray();
			for (JsonElement store : data.table("storeinfo")) {
				for (JsonObject line : lines) {
					JsonObject storegoods = data.need("storegoods", "storegoodsid", Data.str(line, "relstoregoodsid"));
					if (!Data.str(storegoods, "relstoreinfoid").equals(Data.str(store.getAsJsonObject(), "storeinfoid"))) {
						continue;
					}
					JsonObject goods = data.need("goodsinfo", "goodsinfoid", Data.str(storegoods, "relgoodsinfoid"));
					JsonObject item = new JsonObject();
					item.add("storeinfo", store.deepCopy());
					item.addProperty("goodsname", Data.str(goods, "goodsname"));
					item.add("shoppingcart", line.deepCopy());
					item.addProperty("goodstitlepicurl", Data.str(goods, "goodstitlepicurl"));
					item.add("storegoods", storegoods.deepCopy());
					list.add(item);
				}
			}
			return list;
		});

		// Prices the stores of an order to be: storeGoodsJson [{storeId, goodsList [{storegoodsid, goodsNum}],
		// currentActivityInfoIndex, currentCouponInfoInfoIndex}], then the credits where isUsePersoncredit is "1".
		backend.on("/orderinfo/getconfirm.do", r -> {
			JsonObject user = data.need("userinfo", "userinfoid", r.need("userInfoId"));
			JsonArray stores = new JsonArray();
			double total = 0;
			for (JsonElement element : JsonParser.parseString(r.need("storeGoodsJson")).getAsJsonArray()) {
				JsonObject store = element.getAsJsonObject();
				JsonArray goodsList = store.getAsJsonArray("goodsList");
				if (goodsList == null || goodsList.isEmpty()) {
					continue;
				}
				Pricing pricing = new Pricing(data, Data.str(store, "storeId"));
				for (JsonElement goods : goodsList) {
					pricing.add(data.need("storegoods", "storegoodsid", Data.str(goods.getAsJsonObject(), "storegoodsid")),
							(int) Data.num(goods.getAsJsonObject(), "goodsNum"));
				}
				pricing.choose((int) Data.num(store, "currentActivityInfoIndex"), (int) Data.num(store, "currentCouponInfoInfoIndex"));
				stores.add(pricing.confirmData());
				total += pricing.finalPrice;
			}
			int balance = (int) Data.num(user, "personcredit");
			int use = r.get("isUsePersoncredit").equals("1") ? credits(balance, total) : 0;
			JsonObject confirm = new JsonObject();
			confirm.addProperty("usePersoncredit", String.valueOf(use));
			confirm.addProperty("finalPersoncredit", String.valueOf(balance - use));
			confirm.addProperty("finalPrice", Data.money(total - use / 100.0));
			confirm.add("storeConfirmDataList", stores);
			return confirm;
		});
	}

	/** The points that pay for as much of the price as the balance allows: 100 points are 1 yuan. */
	static int credits(int balance, double price) {
		return (int) Math.min(balance, Math.round(price * 100));
	}

	/** The user's cart line of a storegoods, or null. */
	static JsonObject line(Data data, String userinfoid, String storegoodsid) {
		for (JsonObject line : data.where("shoppingcart", "reluserinfoid", userinfoid)) {
			if (Data.str(line, "relstoregoodsid").equals(storegoodsid)) {
				return line;
			}
		}
		return null;
	}

	/** Puts an amount of a storegoods into the user's cart, adding to the line it has there. */
	private static JsonObject add(Data data, String userinfoid, String storegoodsid, int amount) {
		data.need("storegoods", "storegoodsid", storegoodsid);
		JsonObject line = line(data, userinfoid, storegoodsid);
		if (line == null) {
			line = new JsonObject();
			line.addProperty("reluserinfoid", userinfoid);
			line.addProperty("relstoregoodsid", storegoodsid);
			line.addProperty("amount", "0");
			data.insert("shoppingcart", "shoppingcartid", line);
		}
		line.addProperty("amount", String.valueOf((int) Data.num(line, "amount") + amount));
		return line;
	}

	/**
	 * One store's part of an order and its price: the goods, then one of the store's promotions (activityType 1
	 * takes the rate activityCount/10, 2 takes activityCount off from useCondition on), then one of its coupons
	 * (couponMoney off from couponCount on), where the promotion allows coupons. Only the promotions and coupons
	 * that the goods reach are offered, and an index of -1 chooses none.
	 */
	static class Pricing {
		final JsonObject store;
		final List<JsonObject> storegoods = new ArrayList<JsonObject>();
		final List<Integer> amounts = new ArrayList<Integer>();
		final List<JsonObject> activities = new ArrayList<JsonObject>();
		final List<JsonObject> coupons = new ArrayList<JsonObject>();
		final Data data;
		JsonObject activity;
		JsonObject coupon;
		double goodsPrice;
		double activityPrice;
		double finalPrice;

		Pricing(Data data, String storeinfoid) {
			this.data = data;
			store = data.need("storeinfo", "storeinfoid", storeinfoid);
		}

		void add(JsonObject goods, int amount) {
			storegoods.add(goods);
			amounts.add(amount);
			goodsPrice += Data.num(goods, "storeprice") * amount;
		}

		/** Applies the promotion and the coupon at these indexes of the offered ones; -1 is none. */
		void choose(int activityIndex, int couponIndex) {
			String storeinfoid = Data.str(store, "storeinfoid");
			activities.clear();
			for (JsonObject offer : data.where("activityinfo", "relStoreInfoId", storeinfoid)) {
				if (Data.str(offer, "status").equals("1") && goodsPrice >= Data.num(offer, "useCondition")) {
					activities.add(offer);
				}
			}
			coupons.clear();
			for (JsonObject offer : data.where("couponinfo", "relStoreInfoId", storeinfoid)) {
				if (Data.str(offer, "status").equals("1") && goodsPrice >= Data.num(offer, "couponCount")) {
					coupons.add(offer);
				}
			}
			activity = activityIndex >= 0 && activityIndex < activities.size() ? activities.get(activityIndex) : null;
			coupon = couponIndex >= 0 && couponIndex < coupons.size()
					&& (activity == null || !Data.str(activity, "isAllowUseCoupon").equals("0")) ? coupons.get(couponIndex) : null;
			activityPrice = goodsPrice;
			if (activity != null && Data.str(activity, "activityType").equals("1")) {
				activityPrice = goodsPrice * Data.num(activity, "activityCount") / 10;
			}
			else if (activity != null && Data.str(activity, "activityType").equals("2")) {
				activityPrice = goodsPrice - Data.num(activity, "activityCount");
			}
			activityPrice = cents(activityPrice);
			finalPrice = cents(Math.max(0, activityPrice - (coupon == null ? 0 : Data.num(coupon, "couponMoney"))));
		}

		/** Like choose, by the ids of the promotion and the coupon ("" for none). */
		void chooseById(String activityInfoId, String couponInfoId) {
			choose(-1, -1);
			choose(indexOf(activities, "activityInfoId", activityInfoId), indexOf(coupons, "couponInfoId", couponInfoId));
		}

		/** This store's block of the /orderinfo/getconfirm.do reply. */
		JsonObject confirmData() {
			JsonObject confirm = new JsonObject();
			confirm.add("storeInfo", store.deepCopy());
			JsonArray goodsList = new JsonArray();
			for (int i = 0; i < storegoods.size(); i++) {
				JsonObject goods = storegoods.get(i).deepCopy();
				goods.addProperty("goodsNum", String.valueOf(amounts.get(i)));
				goods.add("goodsinfo", data.need("goodsinfo", "goodsinfoid", Data.str(goods, "relgoodsinfoid")).deepCopy());
				goodsList.add(goods);
			}
			confirm.add("storegoodsList", goodsList);
			JsonArray activityList = new JsonArray();
			for (JsonObject offer : activities) {
				activityList.add(activityInfo(offer));
			}
			confirm.add("activityInfosList", activityList);
			JsonArray couponList = new JsonArray();
			for (JsonObject offer : coupons) {
				couponList.add(offer.deepCopy());
			}
			confirm.add("couponInfosList", couponList);
			confirm.addProperty("finalPrice", Data.money(finalPrice));
			confirm.addProperty("goodsFinalprice", Data.money(goodsPrice));
			confirm.addProperty("activityFinalPrice", Data.money(activityPrice));
			confirm.addProperty("couponFinalPrice", Data.money(finalPrice));
			confirm.addProperty("currentActivityInfoIndex", String.valueOf(activities.indexOf(activity)));
			confirm.addProperty("currentCouponInfoInfoIndex", String.valueOf(coupons.indexOf(coupon)));
			return confirm;
		}

		private static int indexOf(List<JsonObject> offers, String idField, String id) {
			for (int i = 0; i < offers.size(); i++) {
				if (Data.str(offers.get(i), idField).equals(id)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * A promotion as the client reads it: specialOffers is the rate for activityType 1 (activityCount "9" is
	 * 0.9, shown as 9折) and the amount off for 2.
	 */
	static JsonObject activityInfo(JsonObject record) {
		JsonObject activity = record.deepCopy();
		String count = Data.str(record, "activityCount");
		activity.addProperty("specialOffers", Data.str(record, "activityType").equals("1")
				? new BigDecimal(count).movePointLeft(1).stripTrailingZeros().toPlainString() : count);
		return activity;
	}

	private static double cents(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
