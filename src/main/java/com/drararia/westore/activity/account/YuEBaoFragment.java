/*
 * Shows the account balance fetched from the API and offers a button to a top-up fragment. init
 * inflates the view, binds yuE and sends the first YuTask, and onResume sends another each time
 * the fragment resumes, so the amount refreshes, for example after returning from the fragment
 * opened by the button.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import org.json.JSONObject;

/**
 * @Description:余额宝界面
 */
public class YuEBaoFragment extends BaseDoFragment {
	private TextView yuE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onResume() {
		super.onResume();

		// yuE is bound in init, so this relies on init having run before onResume.
		if( yuE.getText()!=null){
			//发送余额查询请求
			Run.excuteJsonTask(new JsonTask(), new YuTask());
			
		}
		
		
	}
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.yu_e_bao);
		rootView = inflater.inflate(R.layout.fragment_yu_ebao, null);
		rootView.findViewById(R.id.fragment_put_in_money).setOnClickListener(this);
		 yuE=(TextView)findViewById(R.id.fragment_yu_ebao_money);
		Run.excuteJsonTask(new JsonTask(), new YuTask());
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.fragment_put_in_money){
			// Opens fragment 377 through AgentActivity; when this fragment resumes afterwards,
			// onResume fetches the balance again.
			startActivity(AgentActivity.intentForFragment(mActivity, 377));
		}
	
	}
	
	private class YuTask implements JsonTaskHandler {

		
		@Override
		public void task_response(String json_str) {
			
			try {
				JSONObject all = new JSONObject(json_str);
				if(Run.checkRequestJson(mActivity, all)){
					// org.json returns the string "null" for a JSON null data value, which is
					// shown as 0.00; any other value is shown exactly as sent.
					String number=all.getString("data");
					if(number.equals("null")){
						yuE.setText("0.00");
					}else{
						yuE.setText(number);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		@Override
		public JsonRequestBean task_request() {
			return new JsonRequestBean("http://www.demoshop.example/index.php/api", "mobileapi.member.get_buygoods_nums");
		}
		
	}

}
