/*
 * Adds a new bank card or edits or deletes an existing one, and shows the outcome in place of the
 * form. onCreate reads the card details and mode from the launching Intent, init builds the form
 * and pre-fills it through updateBank, and onClick either validates the form and sends an add
 * request or asks for confirmation before sending a delete request. Both request handlers share
 * mPaymentStatus and finish in resetPaymentStatusView, which hides the form and shows a success or
 * failure panel.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.CustomDialog;

import org.json.JSONObject;

public class NewBackCardFragment extends BaseDoFragment {
	/**
	 * Holds the "type" Intent extra; init compares it with "update" to switch the title, the
	 * submit button text and the extra delete button.
	 */
	private String type=null;
	private EditText bank_num,real_name,back_name,back_type;
	private String realName;
	private String bankName;
	private String bankNum;
	private String bankType;
	/**
	 * Bank record id from the Intent; when it is non-null the add request also carries it as
	 * member_bank_id, and the delete request always sends it.
	 */
	private String id;
	private LinearLayout layout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These values are only stored here; init uses type, and updateBank copies the others into
		// the fields.
		type=mActivity.getIntent().getStringExtra("type");
		realName=mActivity.getIntent().getStringExtra("real_name");
		bankName=mActivity.getIntent().getStringExtra("bank_name");
		bankNum=mActivity.getIntent().getStringExtra("bank_num");
		bankType=mActivity.getIntent().getStringExtra("bank_type");
		id = mActivity.getIntent().getStringExtra("id");
	}
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.fragment_new_back_card, null);
		if(type.equals("update")){
			mActionBar.setTitle(R.string.update_bank);
			// In update mode the right title button is the delete action; onClick tells it apart
			// from the submit button by comparing the view with mActionBar.getRightButton().
			mActionBar.setRightTitleButton(R.string.delete, this);
			((Button)rootView.findViewById(R.id.new_back_card_btn_next)).setText(R.string.update);
		}else{
			mActionBar.setTitle(R.string.new_back);
		}
		rootView.findViewById(R.id.new_back_card_btn_next).setOnClickListener(this);
		layout = (LinearLayout) findViewById(R.id.update_or_new_bank);
		bank_num=(EditText)findViewById(R.id.back_card_txt_number);
		real_name=(EditText)findViewById(R.id.back_card_txt_name);
		back_name=(EditText)findViewById(R.id.back_name);
		back_type=(EditText)findViewById(R.id.back_card_type);
		// Pre-fills the fields only after all four EditTexts have been looked up, since updateBank
		// writes to each of them.
		updateBank();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back_card_btn_next) {
			// The same add task serves both new and update mode; only the member_bank_id parameter
			// differs.
			if(checkBankCard(bank_num.getText().toString())){
				Run.excuteJsonTask(new JsonTask(), new AddBackCardTask());
			}else{
				Toast.makeText(mActivity, "输入不完全", 3000).show();
			}
		} else if (v == mActionBar.getRightButton()) {
			// Delete needs a confirmation step: the request is sent only from the dialog's OK
			// button, and cancel just closes the dialog.
			CustomDialog dialog = new CustomDialog(mActivity)
	        .setMessage(R.string.remove_bank);
			dialog.setNegativeButton(R.string.cancel,null);
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Run.excuteJsonTask(new JsonTask(), new deleteTask());
				}
			});
			dialog.show();
		}
		
	}

	/**
	 * Checks in a fixed order (real name, bank name, card number) and flags only the first problem
	 * found. It returns true only when both names are filled and the last digit of the card equals
	 * the Luhn check digit of the digits before it. For example, "125" passes because the check
	 * code of "12" is '5'. The bank type field is not checked.
	 */
	public boolean checkBankCard(String card) {
		boolean b = false;
		char bit;
		if(TextUtils.isEmpty(real_name.getText())){
			real_name.setError("不能为空");
		}else if(TextUtils.isEmpty(back_name.getText())){
			back_name.setError("不能为空");
		}else{
			if (card != null) {
				// an empty number yields 'N' and is reported as empty
				bit = getBankCardCheckCode(card.substring(0, Math.max(card.length() - 1, 0)));
				// A one-digit number also gives an empty prefix, and any non-digit character makes
				// the check code 'N', so both end up in this branch.
				if (bit == 'N') {
					bank_num.setError("不能为空");
				}else if (card.charAt(card.length() - 1) == bit) {
					b = true;
				}
		 
			}
		}
		return b;
	}
	
	/**
	 * Copies each non-empty Intent value into its field and moves the cursor to the end of the
	 * text; an empty or missing value leaves that field as it is.
	 */
	public void updateBank(){
		if(!TextUtils.isEmpty(realName)){
			real_name.setText(realName);
			real_name.setSelection(real_name.getText().length());
		}
		if(!TextUtils.isEmpty(bankName)){
			back_name.setText(bankName);
			back_name.setSelection(back_name.getText().length());
		}
		if(!TextUtils.isEmpty(bankNum)){
			bank_num.setText(bankNum);
			bank_num.setSelection(bank_num.getText().length());
		}
		if(!TextUtils.isEmpty(bankType)){
			back_type.setText(bankType);
			back_type.setSelection(back_type.getText().length());
		}
		
	}
	/**
	 * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
	 */
	public static char getBankCardCheckCode(String nonCheckCodeCardId) {
		// 'N' is the marker for input that is null, blank or not entirely digits; checkBankCard
		// treats it as a missing number.
		if ( nonCheckCodeCardId == null || nonCheckCodeCardId.trim().length() == 0
				|| !nonCheckCodeCardId.matches("\\d+")) {
			// 如果传的不是数据返回N
			return 'N';
		}
		char[] chs = nonCheckCodeCardId.trim().toCharArray();
		int sign;
		int luhmSum = 0;
		// Walks from the rightmost digit and doubles every other one, starting with that rightmost
		// digit (j == 0). A doubled value above 9 has its two digits summed, so 8 becomes 16 and
		// then 7.
		for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
			 int k = chs[i] - '0';
			 if (j % 2 == 0) {
				 k *= 2;
				k = k / 10 + k % 10;
			}
			luhmSum += k;
		}
		// The check digit brings the total up to a multiple of 10. For "7992739871" the sum is 67,
		// so the sign is 3 and '3' is returned.
		sign =(luhmSum % 10 == 0) ? 0 : (10 - luhmSum % 10);
		return (char) (sign + '0');
	}
	
	/**
	 * Shared by both tasks. It starts false, is set true only when Run.checkRequestJson accepts a
	 * response, and is read by resetPaymentStatusView.
	 */
	private boolean mPaymentStatus = false;
	private class AddBackCardTask implements JsonTaskHandler{
		@Override
		public void task_response(String json_str) {
		    // This closes the loading dialog opened in task_request, before parsing, so it is
		    // hidden even if parsing throws.
		    hideLoadingDialog();
		    try {
				JSONObject jsonObject = new JSONObject(json_str);
	            if(Run.checkRequestJson(mActivity, jsonObject)){
	            	mPaymentStatus=true;
	            }
	            // Runs whether or not the request succeeded. If the JSON cannot be parsed, the
	            // exception skips this call and the form stays visible.
	            resetPaymentStatusView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public JsonRequestBean task_request() {
		    showCancelableLoadingDialog();
			JsonRequestBean jrb = new JsonRequestBean("https://shop.example/index.php/api", "mobileapi.member.addbankcard");
		    jrb.addParams("bank_num", bank_num.getText().toString());
		    jrb.addParams("bank_name", back_name.getText().toString());
		    jrb.addParams("bank_type", back_type.getText().toString());
		    jrb.addParams("real_name", real_name.getText().toString());
		    // A non-null id is what turns the add call into an update of that record.
		    if(id != null){
		    	jrb.addParams("member_bank_id", id);
		    }
		    return jrb;
		}
	}
	
	private class deleteTask implements JsonTaskHandler {
		@Override
		public void task_response(String json_str) {
			 hideLoadingDialog();
			 try {
				JSONObject jsonObject = new JSONObject(json_str);
				 if(Run.checkRequestJson(mActivity, jsonObject)){
		            	mPaymentStatus=true;
		            }
				 resetPaymentStatusView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public JsonRequestBean task_request() {
			// This shows the loading dialog that task_response hides.
			showCancelableLoadingDialog();
	        JsonRequestBean jrb = new JsonRequestBean("https://shop.example/index.php/api", "mobileapi.member.delete_bankcard");
	        jrb.addParams("member_bank_id", id);
	        return jrb;
		}
	}
	
	/**
	 * Swaps the form for the result panel, choosing the success or failure text and icon from
	 * mPaymentStatus.
	 */
	private void resetPaymentStatusView() {
    	layout.setVisibility(View.GONE);
        findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);
        if (!mPaymentStatus) {
            ((TextView)findViewById(R.id.confirm_order_pay_state_text)).setText(R.string.caozuo_fail);
            ((ImageView)findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(R.drawable.pay_failed_face);
        } else {
            ((TextView)findViewById(R.id.confirm_order_pay_state_text)).setText(R.string.caozuo_success);
            ((ImageView)findViewById(R.id.confirm_order_pay_state_icon)).setImageResource(R.drawable.pay_success_face);
        }
    }
}
