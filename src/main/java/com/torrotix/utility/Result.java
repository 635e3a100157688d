/*
 * parseResult must run before the getters, which return empty strings until then. It takes the
 * status code between resultStatus={ and };memo={, and the result part from result={ to the last
 * closing brace, then turns the code into a text through statusTexts.
 */
package com.torrotix.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the string AliPay.pay() returns: resultStatus={..};memo={..};result={..}.
 */
public class Result {
	private static final Map<String, String> statusTexts = new HashMap<String, String>();
	static {
		statusTexts.put("9000", "支付成功");
		statusTexts.put("8000", "正在处理中");
		statusTexts.put("4000", "支付失败");
		statusTexts.put("6001", "用户取消");
		statusTexts.put("6002", "网络连接出错");
	}

	private String rawResult;
	private String resultStatus = "";
	private String result = "";

	public Result(String rawResult) {
		this.rawResult = rawResult;
	}

	public void parseResult() {
		String code = getContent("resultStatus={", "};memo={");
		result = getContent("result={", null);
		String text = statusTexts.get(code);
		// An unknown or absent code gets 其他错误; with no status part the code is empty, which gives
		// 其他错误().
		resultStatus = (text == null ? "其他错误" : text) + "(" + code + ")";
	}

	/**
	 * For example "支付成功(9000)" or "用户取消(6001)".
	 */
	public String getResultStatus() {
		return resultStatus;
	}

	/**
	 * No Alipay key is held here, so this trusts what the result part says: success="true".
	 */
	public boolean isSignOk() {
		return result.contains("success=\"true\"");
	}

	private String getContent(String start, String end) {
		int from = rawResult.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		// For "resultStatus={9000};memo={...", from is 14 just after the prefix, the end marker is
		// found at 18, and the substring is 9000.
		int to = (end == null) ? rawResult.lastIndexOf('}') : rawResult.indexOf(end, from);
		// This covers both an end marker that is not found (-1) and a last closing brace that lies
		// before the start.
		if (to < from) {
			return "";
		}
		return rawResult.substring(from, to);
	}
}
