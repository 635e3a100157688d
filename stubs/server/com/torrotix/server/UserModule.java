/*
 * Part of the stand-in backend (see Backend): the actions of this module.
 */
package com.torrotix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Random;

class UserModule {

	/** The fields of the client's UserInfo: a user in a reply always carries all of them. */
	private static final String[] USER_FIELDS = { "userinfoid", "nickname", "headpicurl", "clienttype", "telphone", "password",
			"token", "longitude", "latitude", "isnewinfoalert", "personcredit" };
	/** The fields of the client's AddressInfo. */
	private static final String[] ADDRESS_FIELDS = { "receiveaddressid", "reluserinfoid", "address", "telphone", "receivename",
			"isdefault", "province", "city", "district" };
	/** The fields a user may change with /userinfo/mod.do, each where the request has it. */
	private static final String[] MOD_FIELDS = { "nickname", "password", "telphone", "pushtoken", "isnewinfoalert" };
	/** The fields of an address its form sends. */
	private static final String[] ADDRESS_FORM = { "receivename", "telphone", "address", "province", "city", "district" };
	/** Points a check-in adds, once a day. */
	private static final int SIGN_CREDIT = 10;

	private static final Random random = new Random();

	static void register(final Backend backend) {
		final Data data = backend.data;

		backend.on("/userinfo/login.do", r -> {
			JsonObject user = data.find("userinfo", "telphone", r.need("telphone"));
			if (user == null) {
				throw new Backend.Fail("该号码未注册");
			}
			if (!Data.str(user, "password").equals(r.get("password"))) {
				throw new Backend.Fail("密码错误");
			}
			user.addProperty("token", r.get("token"));
			return user(user);
		});

		// Asked by phone (is the number taken?) or by id (the user's fresh figures); obj null where there is none.
		backend.on("/userinfo/find.do", r -> {
			JsonObject user = r.get("userinfoid").isEmpty() ? data.find("userinfo", "telphone", r.need("telphone"))
					: data.find("userinfo", "userinfoid", r.get("userinfoid"));
			return user == null ? null : user(user);
		});

		backend.on("/userinfo/add.do", r -> {
			String telphone = r.need("telphone");
			if (data.find("userinfo", "telphone", telphone) != null) {
				throw new Backend.Fail("该号码已注册");
			}
			checkCode(data, telphone, r.get("verifycode"));
			JsonObject user = new JsonObject();
			user.addProperty("nickname", telphone);
			user.addProperty("clienttype", r.get("clienttype"));
			user.addProperty("telphone", telphone);
			user.addProperty("password", r.need("password"));
			user.addProperty("token", r.get("token"));
			user.addProperty("longitude", "");
			user.addProperty("latitude", "");
			user.addProperty("isnewinfoalert", "1");
			user.addProperty("personcredit", "0");
			user.addProperty("pushtoken", "");
			user.addProperty("signdate", "");
			data.insert("userinfo", "userinfoid", user);
			user.addProperty("headpicurl", "/image/head_" + Data.str(user, "userinfoid") + ".png");
			return user(user);
		});

		backend.on("/userinfo/mod.do", r -> {
			JsonObject user = data.need("userinfo", "userinfoid", r.need("userinfoid"));
			JsonObject owner = data.find("userinfo", "telphone", r.get("telphone"));
			if (owner != null && owner != user) {
				throw new Backend.Fail("该号码已注册");
			}
			// A new number needs the code sent to it; a password reset carries the code sent to the user's own number.
			String telphone = r.params.containsKey("telphone") ? r.get("telphone") : Data.str(user, "telphone");
			if (r.params.containsKey("verifycode") || !telphone.equals(Data.str(user, "telphone"))) {
				checkCode(data, telphone, r.get("verifycode"));
			}
			for (String field : MOD_FIELDS) {
				if (r.params.containsKey(field)) {
					user.addProperty(field, r.get(field));
				}
			}
			return user(user);
		});

		// Multipart (FragmentMy, loopj): userinfoid, clienttype, telphone and the file headPic.
		backend.on("/userinfo/modheadpic.do", r -> {
			JsonObject user = data.need("userinfo", "userinfoid", r.need("userinfoid"));
			byte[] picture = r.files.get("headPic");
			if (picture == null) {
				throw new Backend.Fail("缺少参数headPic");
			}
			// A new path each time, so that no image cache shows the old picture.
			String path = "/image/head_" + Data.str(user, "userinfoid") + "_" + data.newId() + ".png";
			data.files.put(path, picture);
			user.addProperty("headpicurl", path);
			return user(user);
		});

		backend.on("/userinfo/logout.do", r -> {
			JsonObject user = data.need("userinfo", "userinfoid", r.need("userinfoid"));
			user.addProperty("token", "");
			user.addProperty("pushtoken", "");
			return null;
		});

		// No SMS here: the code is printed instead, and kept to be checked where the number is registered, reset or
		// changed to. It never goes back to the client.
		backend.on("/userinfo/getverifycode.do", r -> {
			String telphone = r.need("telphone");
			String code = String.format("%04d", random.nextInt(10000));
			System.out.println("verify code for " + telphone + ": " + code);
			JsonObject sent = data.find("verifycode", "telphone", telphone);
			if (sent == null) {
				sent = new JsonObject();
				sent.addProperty("telphone", telphone);
				data.table("verifycode").add(sent);
			}
			sent.addProperty("code", code);
			return null;
		});

		// Check-in: the new credit total, once a day.
		backend.on("/userinfo/sign.do", r -> {
			JsonObject user = data.need("userinfo", "userinfoid", r.need("userinfoid"));
			String today = LocalDate.now().toString();
			if (today.equals(Data.str(user, "signdate"))) {
				throw new Backend.Fail("今天已经签到过了,明天再来吧");
			}
			user.addProperty("signdate", today);
			user.addProperty("personcredit", String.valueOf((int) Data.num(user, "personcredit") + SIGN_CREDIT));
			return Data.str(user, "personcredit");
		});

		backend.on("/receiveaddress/findlistbyuserinfo.do", r -> addresses(data, r.need("userinfoid"), false));

		// Also the deleted addresses, so that an order still shows the address it went to.
		backend.on("/receiveaddress/findlistbyuserinfoNew.do", r -> addresses(data, r.need("userinfoid"), true));

		backend.on("/receiveaddress/add.do", r -> {
			String userinfoid = r.need("reluserinfoid");
			data.need("userinfo", "userinfoid", userinfoid);
			boolean first = live(data, userinfoid).isEmpty();
			JsonObject address = new JsonObject();
			address.addProperty("reluserinfoid", userinfoid);
			for (String field : ADDRESS_FORM) {
				address.addProperty(field, r.get(field));
			}
			address.addProperty("isdefault", "0");
			address.addProperty("deleted", "0");
			data.insert("receiveaddress", "receiveaddressid", address);
			// The first address becomes the default one.
			if (first || r.get("isdefault").equals("1")) {
				makeDefault(data, address);
			}
			return address(address);
		});

		backend.on("/receiveaddress/mod.do", r -> {
			JsonObject address = data.need("receiveaddress", "receiveaddressid", r.need("receiveaddressid"));
			for (String field : ADDRESS_FORM) {
				if (r.params.containsKey(field)) {
					address.addProperty(field, r.get(field));
				}
			}
			return address(address);
		});

		backend.on("/receiveaddress/moddefault.do", r -> {
			JsonObject address = data.need("receiveaddress", "receiveaddressid", r.need("receiveaddressid"));
			makeDefault(data, address);
			return address(address);
		});

		backend.on("/receiveaddress/del.do", r -> {
			JsonObject address = data.need("receiveaddress", "receiveaddressid", r.need("receiveaddressid"));
			address.addProperty("deleted", "1");
			// A deleted default passes the default on to the first address left.
			if (Data.str(address, "isdefault").equals("1")) {
				address.addProperty("isdefault", "0");
				List<JsonObject> left = live(data, Data.str(address, "reluserinfoid"));
				if (!left.isEmpty()) {
					makeDefault(data, left.get(0));
				}
			}
			return null;
		});
	}

	/** A user as the client's UserInfo reads it: every field, "" where it has none; the password is never sent. */
	static JsonObject user(JsonObject record) {
		JsonObject user = new JsonObject();
		for (String field : USER_FIELDS) {
			user.addProperty(field, field.equals("password") ? "" : Data.str(record, field));
		}
		return user;
	}

	/** Refuses the request unless the code is the last one sent to the number; a code serves once. */
	private static void checkCode(Data data, String telphone, String code) {
		JsonObject sent = data.find("verifycode", "telphone", telphone);
		if (sent == null || !Data.str(sent, "code").equals(code)) {
			throw new Backend.Fail("验证码不正确");
		}
		data.table("verifycode").remove(sent);
	}

	private static JsonObject address(JsonObject record) {
		JsonObject address = new JsonObject();
		for (String field : ADDRESS_FIELDS) {
			address.addProperty(field, Data.str(record, field));
		}
		return address;
	}

	/** The user's addresses that are not deleted. */
	private static List<JsonObject> live(Data data, String userinfoid) {
		List<JsonObject> addresses = data.where("receiveaddress", "reluserinfoid", userinfoid);
		addresses.removeIf(address -> Data.str(address, "deleted").equals("1"));
		return addresses;
	}

	private static JsonArray addresses(Data data, String userinfoid, boolean withDeleted) {
		JsonArray list = new JsonArray();
		for (JsonObject address : withDeleted ? data.where("receiveaddress", "reluserinfoid", userinfoid) : live(data, userinfoid)) {
			list.add(address(address));
		}
		return list;
	}

	/** Makes the address the only default one of its owner. */
	private static void makeDefault(Data data, JsonObject address) {
		for (JsonObject other : data.where("receiveaddress", "reluserinfoid", Data.str(address, "reluserinfoid"))) {
			other.addProperty("isdefault", other == address ? "1" : "0");
		}
	}
}
