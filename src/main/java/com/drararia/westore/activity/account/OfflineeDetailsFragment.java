/*
 * Backs an offline purchase details screen: init inflates the layout and looks up its text views,
 * radio group and spinner into fields. An inner JSON task handler builds a request and reads a
 * server reply, checking it through Run before taking its data object. An inner adapter reports
 * zero rows.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

public class OfflineeDetailsFragment extends BaseDoFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private  TextView name;
	private TextView totalPrice;
	private TextView pay;
	private TextView payState;
	private RadioGroup group;
	private ListView list;
	private Spinner spinner;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is assigned before the findViewById lookups below, which follow it; inflating
		// with a null parent means the root's layout parameters are not applied against the
		// container.
		rootView = inflater.inflate(R.layout.fragment_off_line_pur, null);
		name = (TextView) findViewById(R.id.fragment_off_line_name);
		totalPrice = (TextView) findViewById(R.id.total_shop_money);
		pay = (TextView) findViewById(R.id.fragment_off_line_pay);
		payState = (TextView) findViewById(R.id.fragment_off_line_pay_state);
		group = (RadioGroup) findViewById(R.id.off_radio_group);
		spinner = (Spinner) findViewById(R.id.fragment_off_line_idea);
	}

	private  class OffLineTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			try{
				JSONObject object=new JSONObject(json_str);
				// Run.checkRequestJson judges the reply with mActivity; on false the handler
				// returns before reading data.
				if(!Run.checkRequestJson(mActivity, object)){
					return;
				}
				// optJSONObject yields null rather than throwing when "data" is absent, and the
				// result stays in the local variable.
				object=object.optJSONObject("data");
			}catch(Exception e){}
		}

		@Override
		public JsonRequestBean task_request() {
			// The request pairs a fixed API address with an empty second argument.
			return new JsonRequestBean("http://www.shop.example/index.php/api",
					"");
		}

	}

	private class OffLineAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With a count of zero, a ListView using this adapter requests no rows, so getView is
			// never reached.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}
}
