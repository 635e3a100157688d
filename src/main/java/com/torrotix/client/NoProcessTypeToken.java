package com.torrotix.client;

import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ListRet;

/**
 * Captures ListRet<GoodsNetworkObj> so Gson can parse the paged list response.
 */
class NoProcessTypeToken extends TypeToken<ListRet<FragmentStoreTab1.GoodsNetworkObj>> {

	NoProcessResponseListener listener;

	NoProcessTypeToken(NoProcessResponseListener listener) {
		this.listener = listener;
	}
}
