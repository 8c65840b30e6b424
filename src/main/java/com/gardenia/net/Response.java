package com.gardenia.net;

import org.json.JSONObject;

public class Response {

	public static final String KEY_MESSAGE = "message";

	String data;
	boolean isError = false;
	protected String msg;

	protected String successmsg;

	public Response(String data) {
		this.data = data;
		try {
			JSONObject jo = new JSONObject(data);
			successmsg = jo.getString("msg");
		} catch (Exception e) {
			// a missing or malformed "msg" leaves successmsg null
		}

	}

	public Response(String msg, boolean isError) {
		this.msg = msg;
		this.isError = isError;
	}

	public String getSuccessMessage() {
		return successmsg;
	}

	public boolean isError() {
		return isError;
	}

	/**
	 * Available only when isError is true
	 */
	public String getErrorMsg() {
		return msg;
	}

	/**
	 * Available only when isError is false.
	 */
	public String getData() {
		return data;
	}
}
