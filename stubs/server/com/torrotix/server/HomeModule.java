/*
 * Part of the stand-in backend (see Backend): the actions of this module.
 */
package com.torrotix.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class HomeModule {

	static void register(final Backend backend) {
		final Data data = backend.data;

		backend.on("/accesstoken/get.do", r -> {
			String token = UUID.randomUUID().toString().replace("-", "");
			data.tokens.add(token);
			return token;
		});

		// the newest version; the client downloads appurl as it is, so it goes out as a full URL
		backend.on("/appversionsinfo/findlatest.do", r -> {
			JsonObject newest = null;
			for (JsonObject version : GoodsModule.records(data, "appversion")) {
				if (newest == null || versionNumber(version) > versionNumber(newest)) {
					newest = version;
				}
			}
			if (newest == null) {
				throw new Backend.Fail("没有版本信息");
			}
			String path = Data.str(newest, "appurl");
			data.files.putIfAbsent(path, ("apk " + Data.str(newest, "versions")).getBytes(StandardCharsets.UTF_8));
			JsonObject obj = newest.deepCopy();
			obj.addProperty("appurl", backend.prefix() + path);
			return obj;
		});

		backend.on("/mainad/getlist.do", r -> GoodsModule.copies(GoodsModule.records(data, "mainad")));

		// the promotions on show
		backend.on("/activityinfo/find.do", r -> GoodsModule.copies(data.where("activityinfo", "status", "1")));

		// the messages sent up to senddatestr that this reader has not been shown yet
		backend.on("/message/getnewcount.do", r -> {
			JsonObject user = data.find("userinfo", "token", r.get("token"));
			if (user != null && !"1".equals(Data.str(user, "isnewinfoalert"))) {
				return "0";
			}
			String reader = reader(data, r);
			int count = 0;
			for (JsonObject message : sent(data, r.get("senddatestr"))) {
				if (!told(data, reader, Data.str(message, "messageid"))) {
					count++;
				}
			}
			return String.valueOf(count);
		});

		// the messages sent up to senddatestr, newest first; the page's messages count as shown
		backend.on("/message/findlistforpage.do", r -> {
			List<JsonObject> page = GoodsModule.page(sent(data, r.get("senddatestr")), r);
			String reader = reader(data, r);
			for (JsonObject message : page) {
				if (!told(data, reader, Data.str(message, "messageid"))) {
					JsonObject shown = new JsonObject();
					shown.addProperty("reader", reader);
					shown.addProperty("messageid", Data.str(message, "messageid"));
					data.table("messageshown").add(shown);
				}
			}
			return GoodsModule.copies(page);
		});

		backend.on("/feedbackinfo/add.do", r -> {
			JsonObject feedback = new JsonObject();
			feedback.addProperty("feedbacktel", r.get("feedbacktel"));
			feedback.addProperty("content", r.get("content"));
			feedback.addProperty("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			data.insert("feedbackinfo", "feedbackinfoid", feedback);
			return null;
		});
	}

	/** The version as the client compares it: its digits as one number. */
	static int versionNumber(JsonObject version) {
		return Integer.parseInt(Data.str(version, "versions").replace(".", "").replace(" ", ""));
	}

	/** Who reads the messages: the user logged in with this token, else the token. */
	static String reader(Data data, Backend.Request r) {
		JsonObject user = data.find("userinfo", "token", r.get("token"));
		return user == null ? r.get("token") : "user " + Data.str(user, "userinfoid");
	}

	static boolean told(Data data, String reader, String messageid) {
		for (JsonElement element : data.table("messageshown")) {
			JsonObject shown = element.getAsJsonObject();
			if (reader.equals(Data.str(shown, "reader")) && messageid.equals(Data.str(shown, "messageid"))) {
				return true;
			}
		}
		return false;
	}

	static List<JsonObject> sent(Data data, String until) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject message : GoodsModule.records(data, "message")) {
			if (until.isEmpty() || Data.str(message, "senddate").compareTo(until) <= 0) {
				list.add(message);
			}
		}
		list.sort(Comparator.comparing((JsonObject message) -> Data.str(message, "senddate")).reversed());
		return list;
	}
}
