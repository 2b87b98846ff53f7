/*
 * Lists the member's saved bank cards and opens an edit screen, either empty for a new card or
 * filled from a tapped card. onResume shows backJson if it holds cards and otherwise requests
 * them. BackTask appends the response to backJson and calls onResume again to attach the adapter.
 * Both navigation paths clear backJson after starting the edit screen, so returning fetches the
 * list again.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBackCardFragment extends BaseDoFragment {

	/**
	 * Card objects from the last response; an empty list is what makes onResume request again.
	 */
	private ArrayList<JSONObject> backJson = new ArrayList<JSONObject>();
	private ListView backList;
	private BackAdapter backAdapter;
	private String result;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// BackTask calls onResume again only after adding cards, so one response cannot trigger a
		// repeated fetch.
		if(backJson.size()>0){
			backAdapter = new BackAdapter();
			backList.setAdapter(backAdapter);
		}else{
			// Detaches the old adapter while the request is pending.
			backList.setAdapter(null);
			Run.excuteJsonTask(new JsonTask(), new BackTask());
		}
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.fragment_money_back_card);
		rootView = inflater.inflate(R.layout.fragment_my_back_card, null);
		mActionBar.setShowRightButton(true);
		mActionBar.getRightButton().setOnClickListener(this);
		mActionBar.getRightButton()
				.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.back_new, 0);
		backList = (ListView) rootView.findViewById(R.id.my_back_card_list);
	}

	@Override
	public void onClick(View v) {
		if (mActionBar.getRightButton() == v) {
			startActivity(AgentActivity
					.intentForFragment(mActivity, 354)
					.putExtra("type", "new"));
			// Cleared so that onResume, on return from the edit screen, refetches and shows the
			// new card.
			backJson.clear();
		}
	}

	private class BackAdapter extends BaseAdapter implements View.OnClickListener{

		private LayoutInflater inflater;

		public BackAdapter() {
			inflater = mActivity.getLayoutInflater();
		}
		
		@Override
		public int getCount() {
			return backJson.size();
		}

		@Override
		public Object getItem(int position) {
			return backJson.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if(view == null){
			view = inflater.inflate(R.layout.fragment_my_back_card_item, null);
				view.setOnClickListener(this);
			}
			TextView bankName = (TextView) view
					.findViewById(R.id.back_card_name);
			TextView bankNum = (TextView) view
					.findViewById(R.id.back_card_number);
			JSONObject all = backJson.get(position);
			view.setTag(all);
			if (all != null) {
				String name;
				try {
					name = all.getString("bank_name");
					bankName.setText(name);
					StringBuffer buffer = new StringBuffer();
					String num = all.getString("bank_num");
					String type = all.getString("bank_type");
					// Shows the last four characters of bank_num after a fixed label, then the
					// card type. A missing key or a number shorter than four characters throws,
					// and the catch leaves the number text unset.
					buffer.append("尾号" + num.substring(num.length() - 4, num.length())+ "  " + type);
					bankNum.setText(buffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return view;
		}

		@Override
		public void onClick(View view) {
			JSONObject object = (JSONObject)view.getTag();
			// Opens the edit screen in "update" mode with the card's fields copied into extras; an
			// empty object opens nothing.
			if(object.length() != 0){
			Intent intent = AgentActivity
					.intentForFragment(mActivity, 354);
				intent.putExtra("type", "update");
				intent.putExtra("id", object.optString("member_bank_id"));
				intent.putExtra("real_name", object.optString("real_name"));
				intent.putExtra("bank_name", object.optString("bank_name"));
				intent.putExtra("bank_num", object.optString("bank_num"));
				intent.putExtra("bank_type", object.optString("bank_type"));
			startActivity(intent);
				backJson.clear();
			}
		}

	}

	private class BackTask implements JsonTaskHandler {

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog();
			try {
				JSONObject all = new JSONObject(json_str);
				if (Run.checkRequestJson(mActivity, all)) {
					JSONArray child = all.optJSONArray("data");
					if (child != null && child.length() > 0) {
						for (int i = 0; i < child.length(); i++) {
							backJson.add(child.getJSONObject(i));
						}
						// Calling onResume directly takes its non-empty branch, which builds and
						// attaches the adapter.
						onResume();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean task_request() {
			// The dialog shown here is hidden at the start of task_response, before parsing.
			showCancelableLoadingDialog();
			return new JsonRequestBean("https://www.shop.example/index.php/api",
					"mobileapi.member.get_banklists");
		}
	}
}
