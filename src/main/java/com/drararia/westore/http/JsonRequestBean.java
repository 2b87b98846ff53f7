package com.drararia.westore.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request: the URL, the API method (sent as param "method"; null for a plain fetch), its params
 * and the files uploaded with it.
 */
public class JsonRequestBean {

	public final String url;
	public final String method;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public File[] files;

	public JsonRequestBean(String url, String method) {
		this.url = url;
		this.method = method;
		if (method != null) {
			params.put("method", method);
		}
	}

	public JsonRequestBean(String url) {
		this(url, null);
	}

	/** A null value is not sent. */
	public JsonRequestBean addParams(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
		return this;
	}
}
