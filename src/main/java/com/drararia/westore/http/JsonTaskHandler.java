package com.drararia.westore.http;

/**
 * One request of a screen: task_request builds it on the main thread, task_response gets the raw
 * answer (null when the server could not be reached) on the main thread.
 */
public interface JsonTaskHandler {

	JsonRequestBean task_request();

	void task_response(String json_str);
}
