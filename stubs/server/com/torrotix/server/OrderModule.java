/*
 * Part of the stand-in backend (see Backend): the actions of this module.
 */
package com.torrotix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Orders ("orderinfo", one per store, its goods lines in "ordergoods" {orderinfoid, storegoodsid, goodsNum, price}),
 * reviews ("purchaseinfo") and pay records ("payrecord"). The codes are the client's: orderstatus 1 待付款, 2 待配送,
 * 3 配送中, 4 取消, 5 送达, 6 已退货, 7 完成, 8 到店自提, 9 货已提取; paystatus 1 待付款, 2 已付款, 3 货到付款,
 * 4 退款中, 5 已退款; paytype 1 在线支付, 2 货到付款, 3 到店自提; isservice 1 service, 2 goods; isused 1 used, 2 not;
 * grade null until rated.
 */
class OrderModule {

	static void register(final Backend backend) {
		final Data data = backend.data;

		// A cart order: storegoodsjson [{storeinfoid, storegoodsid, remark, activityInfoId, couponInfoId}], the
		// amounts from the user's cart, one order per store. The ordered lines leave the cart.
		backend.on("/orderinfo/addforac.do", r -> {
			String userinfoid = r.need("reluserinfoid");
			Map<String, CartModule.Pricing> stores = new LinkedHashMap<String, CartModule.Pricing>();
			Map<String, JsonObject> infos = new LinkedHashMap<String, JsonObject>();
			List<JsonObject> lines = new ArrayList<JsonObject>();
			for (JsonElement element : JsonParser.parseString(r.need("storegoodsjson")).getAsJsonArray()) {
				JsonObject info = element.getAsJsonObject();
				JsonObject line = CartModule.line(data, userinfoid, Data.str(info, "storegoodsid"));
				if (line == null) {
					throw new Backend.Fail("购物车中没有此商品");
				}
				JsonObject storegoods = data.need("storegoods", "storegoodsid", Data.str(info, "storegoodsid"));
				String storeinfoid = Data.str(storegoods, "relstoreinfoid");
				stores.computeIfAbsent(storeinfoid, id -> new CartModule.Pricing(data, id)).add(storegoods, (int) Data.num(line, "amount"));
				infos.put(storeinfoid, info);
				lines.add(line);
			}
			if (stores.isEmpty()) {
				throw new Backend.Fail("请选择商品");
			}
			List<String> remarks = new ArrayList<String>();
			for (String storeinfoid : stores.keySet()) {
				JsonObject info = infos.get(storeinfoid);
				stores.get(storeinfoid).chooseById(Data.str(info, "activityInfoId"), Data.str(info, "couponInfoId"));
				remarks.add(Data.str(info, "remark"));
			}
			JsonArray orders = create(data, r, new ArrayList<CartModule.Pricing>(stores.values()), remarks);
			for (JsonObject line : lines) {
				data.table("shoppingcart").remove(line);
			}
			return orders;
		});

		// Buy now: one storegoods, not from the cart; the reply is a list of the one order.
		backend.on("/orderinfo/addImmediatelyForac.do", r -> {
			JsonObject storegoods = data.need("storegoods", "storegoodsid", r.need("relstoregoodsid"));
			CartModule.Pricing pricing = new CartModule.Pricing(data, Data.str(storegoods, "relstoreinfoid"));
			pricing.add(storegoods, r.getInt("amount", 1));
			pricing.chooseById(r.get("activityInfoId"), r.get("couponInfoId"));
			return create(data, r, List.of(pricing), List.of(r.get("remark")));
		});

		// The user's orders, newest first.
		backend.on("/orderinfo/findlistforpage.do", r -> {
			List<JsonObject> orders = data.where("orderinfo", "reluserinfoid", r.get("reluserinfoid"));
			orders.sort(Comparator.comparingLong((JsonObject order) -> (long) Data.num(order, "createdate"))
					.thenComparingLong(order -> (long) Data.num(order, "orderinfoid")).reversed());
			JsonArray list = new JsonArray();
			for (JsonObject order : Data.page(orders, r.getInt("pageNo", 1), r.getInt("pageSize", 10))) {
				list.add(order(data, order));
			}
			return list;
		});

		backend.on("/orderinfo/findForac.do", r -> order(data, data.need("orderinfo", "orderinfoid", r.need("orderinfoid"))));

		// Cancelling (orderstatus 4), where the order's state offers it; the credits it spent go back to the user.
		backend.on("/orderinfo/mod.do", r -> {
			JsonObject order = data.need("orderinfo", "orderinfoid", r.need("orderinfoid"));
			if (!r.need("orderstatus").equals("4")) {
				throw new Backend.Fail("不能这样修改订单");
			}
			String status = Data.str(order, "orderstatus");
			String paystatus = Data.str(order, "paystatus");
			boolean cancellable = Data.str(order, "isservice").equals("1")
					? Data.str(order, "isused").equals("2") && !status.equals("4") && List.of("1", "2", "3").contains(paystatus)
					: List.of("1", "2", "8").contains(status);
			if (!cancellable) {
				throw new Backend.Fail("该订单当前状态不能取消");
			}
			order.addProperty("orderstatus", "4");
			if (paystatus.equals("2")) {
				order.addProperty("paystatus", "4");
			}
			JsonObject user = data.need("userinfo", "userinfoid", Data.str(order, "reluserinfoid"));
			user.addProperty("personcredit", String.valueOf((int) (Data.num(user, "personcredit") + Data.num(order, "spendcredits"))));
			return null;
		});

		// The order's stars, and one review per goods: storegoodsJson [{storegoodsid, goodandbad 1-3, criticism}].
		backend.on("/orderinfo/grade.do", r -> {
			JsonObject order = data.need("orderinfo", "orderinfoid", r.need("orderinfoid"));
			if (!Data.str(order, "grade").isEmpty()) {
				throw new Backend.Fail("该订单已评价");
			}
			String grade = r.need("grade");
			JsonObject user = data.need("userinfo", "userinfoid", Data.str(order, "reluserinfoid"));
			for (JsonElement element : JsonParser.parseString(r.need("storegoodsJson")).getAsJsonArray()) {
				JsonObject review = element.getAsJsonObject();
				JsonObject storegoods = data.need("storegoods", "storegoodsid", Data.str(review, "storegoodsid"));
				JsonObject purchase = new JsonObject();
				purchase.addProperty("relstoregoodsid", Data.str(storegoods, "storegoodsid"));
				purchase.addProperty("relgoodsinfoid", Data.str(storegoods, "relgoodsinfoid"));
				purchase.addProperty("nickname", Data.str(user, "nickname"));
				purchase.addProperty("headpicurl", Data.str(user, "headpicurl"));
				purchase.addProperty("content", Data.str(review, "criticism"));
				purchase.addProperty("grade", Data.str(review, "goodandbad"));
				purchase.addProperty("createdate", String.valueOf(System.currentTimeMillis()));
				data.insert("purchaseinfo", "purchaseinfoid", purchase);
			}
			order.addProperty("grade", grade);
			return null;
		});

		// The order string AliPay.pay takes. No merchant key is held here, so it goes unsigned.
		backend.on("/payrecord/addAlipayForac.do", r -> {
			JsonObject order = data.need("orderinfo", "orderinfoid", r.need("orderinfoid"));
			if (!unpaid(order)) {
				throw new Backend.Fail("该订单无需支付");
			}
			JsonObject record = payrecord(data, order, "alipay");
			String storename = Data.str(data.need("storeinfo", "storeinfoid", Data.str(order, "relorderstoreid")), "storename");
			return "partner=\"PARTNER_ID_PLACEHOLDER\"&seller_id=\"seller@shop.example\"&out_trade_no=\"" + Data.str(record, "payrecordid")
					+ "\"&subject=\"" + storename + "订单" + Data.str(order, "ordercode") + "\"&body=\"" + storename + "订单"
					+ "\"&total_fee=\"" + Data.str(order, "price") + "\"&notify_url=\""
					+ URLEncoder.encode(backend.prefix() + "/payrecord/alipayreceive.do", StandardCharsets.UTF_8)
					+ "\"&service=\"mobile.securitypay.pay\"&_input_charset=\"utf-8\"&payment_type=\"1\"&it_b_pay=\"30m\"";
		});

		// The UnionPay trade number (tn); null when nothing is left to pay.
		backend.on("/payrecord/addPayForac.do", r -> {
			JsonObject order = data.need("orderinfo", "orderinfoid", r.need("orderinfoid"));
			return unpaid(order) ? Data.str(payrecord(data, order, "unionpay"), "tn") : null;
		});
	}

	/** Whether the order still waits for money paid online. */
	private static boolean unpaid(JsonObject order) {
		return Data.str(order, "paystatus").equals("1") && Data.num(order, "price") > 0;
	}

	private static JsonObject payrecord(Data data, JsonObject order, String paymode) {
		JsonObject record = new JsonObject();
		record.addProperty("relorderinfoid", Data.str(order, "orderinfoid"));
		record.addProperty("paymode", paymode);
		record.addProperty("money", Data.str(order, "price"));
		record.addProperty("paystatus", "1");
		record.addProperty("createdate", String.valueOf(System.currentTimeMillis()));
		data.insert("payrecord", "payrecordid", record);
		record.addProperty("tn", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ String.format("%07d", (long) Data.num(record, "payrecordid")));
		return record;
	}

	/**
	 * Creates one order per priced store part for the request's user, address, paytype and credits (isusecredit
	 * "1": as many points as the balance allows, spent store by store), and returns them as the client reads them.
	 */
	private static JsonArray create(Data data, Backend.Request r, List<CartModule.Pricing> parts, List<String> remarks) {
		JsonObject user = data.need("userinfo", "userinfoid", r.need("reluserinfoid"));
		String addressid = r.need("relreceiveaddressid");
		data.need("receiveaddress", "receiveaddressid", addressid);
		String paytype = r.get("paytype").isEmpty() ? "1" : r.get("paytype");
		double total = 0;
		for (CartModule.Pricing part : parts) {
			total += part.finalPrice;
		}
		int credits = r.get("isusecredit").equals("1") ? CartModule.credits((int) Data.num(user, "personcredit"), total) : 0;
		user.addProperty("personcredit", String.valueOf((int) Data.num(user, "personcredit") - credits));
		long now = System.currentTimeMillis();
		JsonArray orders = new JsonArray();
		for (int i = 0; i < parts.size(); i++) {
			CartModule.Pricing part = parts.get(i);
			int spend = (int) Math.min(credits, Math.round(part.finalPrice * 100));
			credits -= spend;
			double price = part.finalPrice - spend / 100.0;
			boolean paid = Math.round(price * 100) == 0;
			boolean service = true;
			for (JsonObject storegoods : part.storegoods) {
				service &= Data.str(data.need("goodsinfo", "goodsinfoid", Data.str(storegoods, "relgoodsinfoid")), "isservice").equals("1");
			}
			JsonObject order = new JsonObject();
			order.addProperty("reluserinfoid", Data.str(user, "userinfoid"));
			order.addProperty("relorderstoreid", Data.str(part.store, "storeinfoid"));
			order.addProperty("reldeliverystoreid", Data.str(part.store, "storeinfoid"));
			order.addProperty("relreceiveaddressid", addressid);
			order.add("deliverytype", JsonNull.INSTANCE);
			order.add("deliveryman", JsonNull.INSTANCE);
			order.add("deliverymantel", JsonNull.INSTANCE);
			order.add("deliverydate", JsonNull.INSTANCE);
			order.addProperty("customerremark", remarks.get(i));
			order.addProperty("paytype", paytype);
			// Online: waits for payment; cash on delivery: waits for delivery; pickup: pays at the store.
			order.addProperty("orderstatus", paytype.equals("3") ? "8" : paytype.equals("2") || paid ? "2" : "1");
			order.addProperty("paystatus", paid ? "2" : paytype.equals("2") ? "3" : "1");
			order.add("grade", JsonNull.INSTANCE);
			order.addProperty("isservice", service ? "1" : "2");
			order.addProperty("isused", "2");
			order.addProperty("spendcredits", String.valueOf(spend));
			order.addProperty("price", Data.money(price));
			order.addProperty("createdate", String.valueOf(now));
			order.addProperty("ordertime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)));
			order.addProperty("activityInfoId", part.activity == null ? "" : Data.str(part.activity, "activityInfoId"));
			order.addProperty("couponInfoId", part.coupon == null ? "" : Data.str(part.coupon, "couponInfoId"));
			data.insert("orderinfo", "orderinfoid", order);
			order.addProperty("ordercode", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + Data.str(order, "orderinfoid"));
			for (int j = 0; j < part.storegoods.size(); j++) {
				JsonObject line = new JsonObject();
				line.addProperty("orderinfoid", Data.str(order, "orderinfoid"));
				line.addProperty("storegoodsid", Data.str(part.storegoods.get(j), "storegoodsid"));
				line.addProperty("goodsNum", String.valueOf(part.amounts.get(j)));
				line.addProperty("price", Data.str(part.storegoods.get(j), "storeprice"));
				data.table("ordergoods").add(line);
			}
			orders.add(order(data, order));
		}
		return orders;
	}

	/**
	 * An order as the order list and the order detail read it: its own fields, storeinfo, goodsinfoList
	 * [{goodsinfoid, goodsname, goodstitlepicurl, purchaseprice, purchasecount, storegoods}], activityInfo and
	 * couponInfo (null where none was used).
	 */
	private static JsonObject order(Data data, JsonObject record) {
		JsonObject order = record.deepCopy();
		order.add("storeinfo", data.need("storeinfo", "storeinfoid", Data.str(record, "relorderstoreid")).deepCopy());
		JsonArray goodsList = new JsonArray();
		for (JsonObject line : data.where("ordergoods", "orderinfoid", Data.str(record, "orderinfoid"))) {
			JsonObject storegoods = data.need("storegoods", "storegoodsid", Data.str(line, "storegoodsid"));
			JsonObject goodsinfo = data.need("goodsinfo", "goodsinfoid", Data.str(storegoods, "relgoodsinfoid"));
			JsonObject goods = new JsonObject();
			goods.addProperty("goodsinfoid", Data.str(goodsinfo, "goodsinfoid"));
			goods.addProperty("goodsname", Data.str(goodsinfo, "goodsname"));
			goods.addProperty("goodstitlepicurl", Data.str(goodsinfo, "goodstitlepicurl"));
			goods.addProperty("purchaseprice", Data.str(line, "price"));
			goods.addProperty("purchasecount", Data.str(line, "goodsNum"));
			goods.add("storegoods", storegoods.deepCopy());
			goodsList.add(goods);
		}
		order.add("goodsinfoList", goodsList);
		JsonObject activity = data.find("activityinfo", "activityInfoId", Data.str(record, "activityInfoId"));
		order.add("activityInfo", activity == null ? JsonNull.INSTANCE : CartModule.activityInfo(activity));
		JsonObject coupon = data.find("couponinfo", "couponInfoId", Data.str(record, "couponInfoId"));
		order.add("couponInfo", coupon == null ? JsonNull.INSTANCE : coupon.deepCopy());
		return order;
	}
}
