/*
 * Shows one text from the shop API: init inflates the layout, finds the text view and starts
 * FenXiaoTask, whose response writes the data field into that view, or a placeholder when there is
 * none.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

public class FenXiaoFragment extends BaseDoFragment {
	
	private TextView txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fen_xiao);
		rootView = inflater.inflate(R.layout.fragment_fenxiao, null);
		txt = (TextView) findViewById(R.id.textView1);
		// txt is found before the request starts, since task_response writes to it.
		Run.excuteJsonTask(new JsonTask(), new FenXiaoTask());
	}
	
	private class FenXiaoTask  implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.shop.example/index.php/api", "mobileapi.article.get_fenxiao_content");
		}

		@Override
		public void task_response(String json_str) {
			try {
				JSONObject all = new JSONObject(json_str);
				// A failed check leaves the text view as laid out; a parse failure is swallowed
				// the same way.
				if (!Run.checkRequestJson(mActivity, all))
		            return;
				// optString turns a boolean false into the text "false" and a missing data into
				// null, so those cases also show the placeholder text.
				String str = all.optString("data", null);
				if (str != null && !str.equals("false")) {
					txt.setText(str);
				}else {
					txt.setText("创建中......");
				}
			} catch (Exception e) {
			}
		}
		
	}
}
