/*
 * Sends each handler's request over HttpURLConnection on one shared cached thread pool. The raw
 * body, or null after any I/O failure, is delivered to task_response on the main looper. A request
 * with params or files gets a POST body: url-encoded for plain params, multipart when files are
 * set. The cookie manager installed in the static block is process-wide, so every JsonTask
 * instance shares it. isExcuting is the only per-instance state.
 */
package com.drararia.westore.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests: each handler's task_request on the calling (main) thread, the HTTP call on a
 * background thread, task_response back on the main thread. The login session's cookies are kept
 * for all calls. When the system property westore.server is set (e.g. http://127.0.0.1:8181), its
 * scheme, host and port replace those of every URL, and path and query stay.
 */
public class JsonTask {

	/**
	 * Set when a request is dispatched and cleared on the main thread just before its response is
	 * delivered; with several handlers it goes false as soon as any one of them answers.
	 */
	public boolean isExcuting;

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	static {
		// A manager is installed only when no default exists, so a CookieHandler set elsewhere
		// stays in charge.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	public void execute(JsonTaskHandler... handlers) {
		for (final JsonTaskHandler handler : handlers) {
			final JsonRequestBean bean = handler.task_request();
			// A handler whose task_request returns null is skipped and never gets task_response.
			if (bean == null) {
				continue;
			}
			isExcuting = true;
			// Posting through a main-looper Handler is what puts task_response on the UI thread,
			// whatever pool thread ran the request.
			final Handler main = new Handler(Looper.getMainLooper());
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					final String body = request(bean);
					main.post(new Runnable() {
						@Override
						public void run() {
							isExcuting = false;
							handler.task_response(body);
						}
					});
				}
			});
		}
	}

	/** The URL with the scheme, host and port of the westore.server setting, if it is set. */
	public static String serverUrl(String url) {
		String server = System.getProperty("westore.server");
		if (server == null || server.isEmpty()) {
			return url;
		}
		int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		return server + (pathStart < 0 ? "/" : url.substring(pathStart));
	}

	private static String request(JsonRequestBean bean) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(bean.url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// No params and no files means a plain GET; a bean built with a method always holds
			// "method", so API calls are sent as POST.
			if (bean.params.size() > 0 || bean.files != null) {
				conn.setDoOutput(true);
				byte[] body;
				if (bean.files != null) {
					// nanoTime makes the boundary differ from request to request; the boundary
					// must not occur inside any part.
					String boundary = "----westore" + System.nanoTime();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(bean, boundary);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					body = form(bean.params).getBytes(StandardCharsets.UTF_8);
				}
				conn.getOutputStream().write(body);
			}
			// For a status of 400 or above getInputStream throws an IOException, so an HTTP error
			// also yields null.
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static String form(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Pairs keep the LinkedHashMap insertion order, so "method" comes first; e.g. method m
			// and a = "b c" give "method=m&a=b+c".
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] multipart(JsonRequestBean bean, String boundary) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Map.Entry<String, String> e : bean.params.entrySet()) {
			// Each param becomes its own form-data part, written before any file.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		for (File file : bean.files) {
			// Every file goes under the same field name "file" and is labelled image/jpeg whatever
			// its content.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// The whole file is read into memory, so the body grows with the size of the files.
			out.write(Files.readAllBytes(file.toPath()));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary ends with an extra "--", which marks the end of the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return bytes.toByteArray();
	}
}
