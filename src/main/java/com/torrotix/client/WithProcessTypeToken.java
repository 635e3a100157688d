package com.torrotix.client;

import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ListRet;

/**
 * Captures the generic type ListRet<GoodsNetworkObj> so Gson can build the typed list.
 */
class WithProcessTypeToken extends TypeToken<ListRet<FragmentStoreTab1.GoodsNetworkObj>> {

	WithProcessResponseListener listener;

	WithProcessTypeToken(WithProcessResponseListener listener) {
		this.listener = listener;
	}
}
