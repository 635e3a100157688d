package com.torrotix.client;

import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ListRet;

/**
 * A subclass that keeps the full generic type ListRet<GoodsItem>, which erasure would otherwise
 * lose, so Gson can build a typed list from the response.
 */
class GoodsListTypeToken extends TypeToken<ListRet<GoodsItem>> {

	final GoodsListResponseListener responseListener;
	
	GoodsListTypeToken(GoodsListResponseListener responseListener) {
		this.responseListener = responseListener;
	}
	
}
