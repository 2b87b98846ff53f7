package com.drararia.westore.activity;

import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

/**
 * One api call of a screen: params are name/value pairs (a null value is left out); onSucc gets the answer when its rsp is succ,
 * otherwise the user is shown the server's message.
 */
public abstract class ApiTask implements JsonTaskHandler {

	private BaseDoFragment fragment;
	private String method;
	private String[] params;

	public ApiTask(BaseDoFragment fragment, String method, String... params) {
		this.fragment = fragment;
		this.method = method;
		this.params = params;
	}

	@Override
	public JsonRequestBean task_request() {
		fragment.showCancelableLoadingDialog();
		JsonRequestBean bean = new JsonRequestBean("http://www.shop.example/index.php/api", method);
		for (int i = 0; i + 1 < params.length; i += 2) {
			bean.addParams(params[i], params[i + 1]);
		}
		return bean;
	}

	@Override
	public void task_response(String json_str) {
		fragment.hideLoadingDialog_mt();
		try {
			JSONObject json = new JSONObject(json_str);
			if (fragment.getActivity() != null && Run.checkRequestJson(fragment.getActivity(), json)) {
				onSucc(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract void onSucc(JSONObject json) throws Exception;
}
