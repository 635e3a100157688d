/*
 * Part of the stand-in backend (see Backend): the actions of this module.
 */
package com.torrotix.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class StoreModule {

	static void register(final Backend backend) {
		final Data data = backend.data;

		backend.on("/storeinfo/findlistforpage.do", r -> nearestFirst(GoodsModule.records(data, "storeinfo"), r));

		// the stores of the user's orders
		backend.on("/storeinfo/findboughtlist.do", r -> {
			Set<String> ids = new LinkedHashSet<String>();
			for (JsonObject order : data.where("orderinfo", "reluserinfoid", r.get("userinfoid"))) {
				ids.add(Data.str(order, "relorderstoreid"));
			}
			List<JsonObject> stores = new ArrayList<JsonObject>();
			for (String id : ids) {
				JsonObject store = data.find("storeinfo", "storeinfoid", id);
				if (store != null) {
					stores.add(store);
				}
			}
			return nearestFirst(stores, r);
		});
	}

	/** One page of the stores with their distances, nearest first. */
	static List<JsonObject> nearestFirst(List<JsonObject> stores, Backend.Request r) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject store : stores) {
			list.add(GoodsModule.storeInfo(store, r));
		}
		list.sort(Comparator.comparingDouble(store -> Data.num(store, "distance")));
		return GoodsModule.page(list, r);
	}
}
