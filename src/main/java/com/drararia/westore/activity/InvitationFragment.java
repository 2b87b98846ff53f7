/*
 * init builds the logged-in member's signup link and reads every phone entry from the contacts
 * provider into a JSONArray of name and number. An adapter binds that array. Each row's button
 * opens an SMS composer addressed to that number, with the link inside the invite text. The
 * no-contacts note shows when the read produced no rows.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veltanor.androidclient.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseDoFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/** The device's contacts, each with an SMS invite carrying the member's signup link. */
public class InvitationFragment extends BaseDoFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.invation_friends);
		rootView = inflater.inflate(R.layout.invitation_friends, null);
		// The member id is the only part of the link that differs per user.
		final String url = "http://www.mall.example/index.php/wap/passport-signup-"
				+ AgentApplication.getLoginedUser(mActivity).getMemberId() + ".html";
		JsonListAdapter adapter = new JsonListAdapter(mActivity, R.layout.invitation_friends_info) {

			@Override
			protected void bindView(View view, final JSONObject row) {
				setText(view, R.id.friends_name, row.optString("name"));
				setText(view, R.id.phone_title, row.optString("number"));
				view.findViewById(R.id.friends_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + row.optString("number")))
								.putExtra("sms_body", getString(R.string.invition_sms, url)));
					}
				});
			}
		};
		JSONArray contacts = new JSONArray();
		// Rows are sorted by display name, and a contact with several numbers gives one row per
		// number.
		Cursor c = mActivity.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		// If reading fails partway, the rows already read are kept, and finally closes the cursor
		// in every case.
		try {
			while (c != null && c.moveToNext()) {
				contacts.put(new JSONObject().put("name", c.getString(0)).put("number", c.getString(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		adapter.setData(contacts);
		((ListView) findViewById(R.id.listPhone)).setAdapter(adapter);
		// The note also shows when the query returned no cursor or failed before the first row.
		findViewById(R.id.no_phone_info).setVisibility(contacts.length() == 0 ? View.VISIBLE : View.GONE);
	}
}
