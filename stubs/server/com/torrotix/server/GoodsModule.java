/*
 * Part of the stand-in backend (see Backend): the actions of this module.
 */
package com.torrotix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class GoodsModule {

	static void register(final Backend backend) {
		final Data data = backend.data;

		backend.on("/goodsinfo/findhotlistformain.do", r -> copies(page(records(data, "hotgoods"), r)));

		// the home feed: discounted goods near the user
		backend.on("/storegoods/findListForDiscount.do", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject sg : page(nearestFirst(data, discounted(data), r), r)) {
				list.add(storeGoods(data, sg, r));
			}
			return list;
		});

		backend.on("/storegoods/findpreferentiallist.do", r -> categoryGoods(data, page(nearestFirst(data, discounted(data), r), r), r));

		backend.on("/storegoods/findlistbyad.do", r -> {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject adGoods : data.where("mainadgoods", "mainadid", r.get("mainadid"))) {
				JsonObject sg = data.find("storegoods", "storegoodsid", Data.str(adGoods, "storegoodsid"));
				if (sg != null && onSale(sg)) {
					found.add(sg);
				}
			}
			return categoryGoods(data, page(found, r), r);
		});

		// the goods of the user's orders, the latest order first
		backend.on("/storegoods/findboughtlist.do", r -> {
			Set<String> ids = new LinkedHashSet<String>();
			List<JsonObject> orders = data.where("orderinfo", "reluserinfoid", r.get("userinfoid"));
			Collections.reverse(orders);
			for (JsonObject order : orders) {
				for (JsonObject line : data.where("ordergoods", "orderinfoid", Data.str(order, "orderinfoid"))) {
					ids.add(Data.str(line, "storegoodsid"));
				}
			}
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (String id : ids) {
				JsonObject sg = data.find("storegoods", "storegoodsid", id);
				if (sg != null) {
					found.add(sg);
				}
			}
			return categoryGoods(data, page(found, r), r);
		});

		backend.on("/storegoods/findlistbygoodstype.do", r -> {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject sg : onSale(data)) {
				if (ofType(Data.str(goods(data, sg), "relgoodstypeid"), r.get("code"))) {
					found.add(sg);
				}
			}
			return categoryGoods(data, page(nearestFirst(data, found, r), r), r);
		});

		// a name search inside one store
		backend.on("/storegoods/findlistforstore.do", r -> {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject sg : onSale(data)) {
				if (Data.str(sg, "relstoreinfoid").equals(r.get("storeinfoid"))
						&& Data.str(goods(data, sg), "goodsname").contains(r.get("goodsname"))) {
					found.add(sg);
				}
			}
			return categoryGoods(data, page(found, r), r);
		});

		backend.on("/goodsinfo/completekeyword.do", r -> {
			JsonArray list = new JsonArray();
			if (!r.get("goodsname").isEmpty()) {
				for (JsonObject goods : records(data, "goodsinfo")) {
					if (Data.str(goods, "goodsname").contains(r.get("goodsname"))) {
						list.add(goods.deepCopy());
					}
				}
			}
			return list;
		});

		// search by name, or by barcode from the scanner: each goods with the nearest store's offer
		backend.on("/goodsinfo/findlistforpage.do", r -> {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject sg : onSale(data)) {
				JsonObject goods = goods(data, sg);
				if (r.get("barcode").isEmpty() ? Data.str(goods, "goodsname").contains(r.get("goodsname"))
						: r.get("barcode").equals(Data.str(goods, "barcode"))) {
					found.add(sg);
				}
			}
			return goodsItems(data, page(nearestOffers(data, found, r), r), r);
		});

		backend.on("/goodsinfo/findlistbyactivity.do", r -> {
			JsonObject activity = data.find("activityinfo", "activityInfoId", r.get("activityInfoId"));
			if (activity == null || !"1".equals(Data.str(activity, "status"))) {
				throw new Backend.Fail("此活动已结束");
			}
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject sg : onSale(data)) {
				JsonObject goods = goods(data, sg);
				String type = Data.str(activity, "relProductTypeId");
				if (fits(Data.str(activity, "relStoreInfoId"), Data.str(sg, "relstoreinfoid"))
						&& fits(Data.str(activity, "relGoodsId"), Data.str(goods, "goodsinfoid"))
						&& fits(Data.str(activity, "relBrandId"), Data.str(goods, "relbrandid"))
						&& (type.isEmpty() || ofType(Data.str(goods, "relgoodstypeid"), type))) {
					found.add(sg);
				}
			}
			return goodsItems(data, page(nearestOffers(data, found, r), r), r);
		});

		// one store's goods: querytype 1 as listed, 2 best sold first, 3 price high to low, 4 price low to high
		backend.on("/goodsinfo/findlistbystore.do", r -> {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject sg : onSale(data)) {
				if (Data.str(sg, "relstoreinfoid").equals(r.get("storeinfoid")) && (r.get("goodstypecode").isEmpty()
						|| ofType(Data.str(goods(data, sg), "relgoodstypeid"), r.get("goodstypecode")))) {
					found.add(sg);
				}
			}
			Comparator<JsonObject> byPrice = Comparator.comparingDouble(sg -> Data.num(sg, "storeprice"));
			switch (r.getInt("querytype", 1)) {
			case 2:
				found.sort(Comparator.comparingDouble((JsonObject sg) -> sold(data, sg)).reversed());
				break;
			case 3:
				found.sort(byPrice.reversed());
				break;
			case 4:
				found.sort(byPrice);
				break;
			}
			return goodsItems(data, page(found, r), r);
		});

		// every store's offer of one goods, nearest first
		backend.on("/goodsinfo/findgoodgoodsList.do", r -> goodsItems(data,
				nearestFirst(data, onSaleWhere(data, "relgoodsinfoid", r.get("goodsinfoid")), r), r));

		backend.on("/goodsinfo/findbystoregoods.do", r -> {
			JsonObject sg = data.need("storegoods", "storegoodsid", r.need("storegoodsid"));
			JsonObject obj = goods(data, sg).deepCopy();
			JsonObject type = data.find("goodstype", "code", Data.str(obj, "relgoodstypeid"));
			obj.addProperty("goodstypename", type == null ? "" : Data.str(type, "typename"));
			JsonObject adpic = new JsonObject();
			adpic.addProperty("picurl", Data.str(obj, "goodstitlepicurl"));
			obj.add("goodsadpic", adpic);
			// the likes: good reviews of this goods in any store
			int likes = 0;
			for (JsonObject review : data.where("purchaseinfo", "relgoodsinfoid", Data.str(obj, "goodsinfoid"))) {
				if ("1".equals(Data.str(review, "grade"))) {
					likes++;
				}
			}
			obj.addProperty("goodcount", String.valueOf(likes));
			obj.add("storegoods", storeGoods(data, sg, r));
			obj.add("storeinfo", storeInfo(store(data, sg), r));
			return obj;
		});

		// the reviews of one store goods that /orderinfo/grade.do stored, the latest first
		backend.on("/purchaseinfo/findlistforpage.do", r -> {
			List<JsonObject> reviews = data.where("purchaseinfo", "relstoregoodsid", r.get("storegoodsid"));
			Collections.reverse(reviews);
			reviews.sort(Comparator.comparing((JsonObject review) -> date(Data.str(review, "createdate"))).reversed());
			JsonArray list = new JsonArray();
			for (JsonObject review : page(reviews, r)) {
				JsonObject item = new JsonObject();
				item.addProperty("storegoodsid", Data.str(review, "relstoregoodsid"));
				item.addProperty("cridateStr", date(Data.str(review, "createdate")));
				item.addProperty("criticism", Data.str(review, "content"));
				JsonObject user = new JsonObject();
				user.addProperty("nickname", Data.str(review, "nickname"));
				user.addProperty("headpicurl", Data.str(review, "headpicurl"));
				item.add("userinfo", user);
				list.add(item);
			}
			return list;
		});
	}

	static List<JsonObject> records(Data data, String table) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement element : data.table(table)) {
			list.add(element.getAsJsonObject());
		}
		return list;
	}

	static JsonArray copies(List<JsonObject> records) {
		JsonArray list = new JsonArray();
		for (JsonObject record : records) {
			list.add(record.deepCopy());
		}
		return list;
	}

	static <T> List<T> page(List<T> list, Backend.Request r) {
		return Data.page(list, r.getInt("pageNo", 0), r.getInt("pageSize", 0));
	}

	/** A date for showing: one kept as epoch milliseconds is written out. */
	static String date(String value) {
		return value.matches("\\d+") ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(value))) : value;
	}

	static boolean onSale(JsonObject sg) {
		return "1".equals(Data.str(sg, "status"));
	}

	static List<JsonObject> onSale(Data data) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject sg : records(data, "storegoods")) {
			if (onSale(sg)) {
				list.add(sg);
			}
		}
		return list;
	}

	static List<JsonObject> onSaleWhere(Data data, String field, String value) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject sg : data.where("storegoods", field, value)) {
			if (onSale(sg)) {
				list.add(sg);
			}
		}
		return list;
	}

	static List<JsonObject> discounted(Data data) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject sg : onSale(data)) {
			if (Data.num(sg, "storeprice") < Data.num(sg, "origprice")) {
				list.add(sg);
			}
		}
		return list;
	}

	/** A goods type code in a wanted code; one ending in 00 stands for its whole group. */
	static boolean ofType(String typeCode, String code) {
		return code.endsWith("00") ? code.length() > 2 && typeCode.startsWith(code.substring(0, code.length() - 2))
				: typeCode.equals(code);
	}

	/** An activity's condition: empty means any. */
	static boolean fits(String wanted, String value) {
		return wanted.isEmpty() || wanted.equals(value);
	}

	static double sold(Data data, JsonObject sg) {
		double count = 0;
		for (JsonObject line : data.where("ordergoods", "storegoodsid", Data.str(sg, "storegoodsid"))) {
			count += Data.num(line, "goodsNum");
		}
		return count;
	}

	static JsonObject goods(Data data, JsonObject sg) {
		return data.find("goodsinfo", "goodsinfoid", Data.str(sg, "relgoodsinfoid"));
	}

	static JsonObject store(Data data, JsonObject sg) {
		return data.find("storeinfo", "storeinfoid", Data.str(sg, "relstoreinfoid"));
	}

	/** The km from the request's latitude/longitude to the store. */
	static String distance(JsonObject store, Backend.Request r) {
		return Data.distance(r.getDouble("latitude"), r.getDouble("longitude"), Data.num(store, "latitude"),
				Data.num(store, "longitude"));
	}

	/** A store with its distance. */
	static JsonObject storeInfo(JsonObject store, Backend.Request r) {
		JsonObject info = store.deepCopy();
		info.addProperty("distance", distance(store, r));
		return info;
	}

	/** A store goods with its store's distance. */
	static JsonObject storeGoods(Data data, JsonObject sg, Backend.Request r) {
		JsonObject item = sg.deepCopy();
		item.addProperty("distance", distance(store(data, sg), r));
		item.add("goodsinfo", goods(data, sg).deepCopy());
		return item;
	}

	/** Store goods as the goods grids read them: prices, goodsinfo and storeinfo. */
	static JsonArray categoryGoods(Data data, List<JsonObject> sgs, Backend.Request r) {
		JsonArray list = new JsonArray();
		for (JsonObject sg : sgs) {
			JsonObject item = new JsonObject();
			item.addProperty("storegoodsid", Data.str(sg, "storegoodsid"));
			item.addProperty("storeprice", Data.str(sg, "storeprice"));
			item.addProperty("origprice", Data.str(sg, "origprice"));
			item.add("goodsinfo", goods(data, sg).deepCopy());
			item.add("storeinfo", storeInfo(store(data, sg), r));
			list.add(item);
		}
		return list;
	}

	/** Goods with one store's offer: goodsinfoid, goodsname, goodstitlepicurl, storegoods and storeinfo. */
	static JsonArray goodsItems(Data data, List<JsonObject> sgs, Backend.Request r) {
		JsonArray list = new JsonArray();
		for (JsonObject sg : sgs) {
			JsonObject goods = goods(data, sg);
			JsonObject item = new JsonObject();
			item.addProperty("goodsinfoid", Data.str(goods, "goodsinfoid"));
			item.addProperty("goodsname", Data.str(goods, "goodsname"));
			item.addProperty("goodstitlepicurl", Data.str(goods, "goodstitlepicurl"));
			JsonObject storeGoods = sg.deepCopy();
			storeGoods.addProperty("distance", distance(store(data, sg), r));
			item.add("storegoods", storeGoods);
			item.add("storeinfo", storeInfo(store(data, sg), r));
			list.add(item);
		}
		return list;
	}

	static List<JsonObject> nearestFirst(Data data, List<JsonObject> sgs, Backend.Request r) {
		List<JsonObject> list = new ArrayList<JsonObject>(sgs);
		list.sort(Comparator.comparingDouble(sg -> Double.parseDouble(distance(store(data, sg), r))));
		return list;
	}

	/** The nearest offer of each goods, nearest first. */
	static List<JsonObject> nearestOffers(Data data, List<JsonObject> sgs, Backend.Request r) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		Set<String> seen = new HashSet<String>();
		for (JsonObject sg : nearestFirst(data, sgs, r)) {
			if (seen.add(Data.str(sg, "relgoodsinfoid"))) {
				list.add(sg);
			}
		}
		return list;
	}
}
