/*
 * Lists goods still waiting for a comment, from mobileapi.member.get_nocomment_goods. Each row
 * carries its own comment box, two rating bars and a submit button. submit checks the comment and
 * posts the order, the goods, both scores and the comment to mobileapi.member.add_comment. On
 * success it removes that row from the adapter's list, so the row disappears.
 */
package com.drararia.westore.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.ApiTask;
import com.drararia.westore.activity.JsonListAdapter;
import com.drararia.westore.http.JsonTask;

import org.json.JSONObject;

/** Bought goods awaiting a rating; each row sends a goods and a service rating with a comment. */
public class OrderRatingFragment extends BaseDoFragment {

	private JsonListAdapter mAdapter;

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActionBar.setTitle(R.string.account_trade_rating);
		rootView = inflater.inflate(R.layout.fragment_order_rating, null);
		mAdapter = new JsonListAdapter(mActivity, R.layout.fragment_order_rating_item) {

			@Override
			protected void bindView(final View view, final JSONObject row) {
				setText(view, android.R.id.title, row.optString("name"));
				((EditText) view.findViewById(R.id.order_rating_item_comment)).setText("");
				final RatingBar goods = ratebar(view, 0, R.string.order_detail_rating);
				final RatingBar service = ratebar(view, 1, R.string.order_detail_service_rating);
				// The listener captures this row's JSON and views and is set again on each bind,
				// so a press submits the goods the row currently shows.
				view.findViewById(R.id.order_rating_item_submit).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						submit(row, view, goods, service);
					}
				});
			}
		};
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.get_nocomment_goods") {

			@Override
			public void onSucc(JSONObject json) {
				mAdapter.setData(json.optJSONArray("data"));
			}
		});
	}

	private RatingBar ratebar(View row, int index, int title) {
		// The table holds the two rating rows: child 0 is used for the goods rating and child 1
		// for the service rating.
		View item = ((TableLayout) row.findViewById(R.id.order_rating_item_tableLayout)).getChildAt(index);
		((TextView) item.findViewById(R.id.order_rating_ratebar_title)).setText(title);
		RatingBar bar = (RatingBar) item.findViewById(R.id.order_rating_ratebar);
		// Every bar starts at a full score of 5.
		bar.setRating(5);
		return bar;
	}

	private void submit(final JSONObject row, View view, RatingBar goods, RatingBar service) {
		EditText comment = (EditText) view.findViewById(R.id.order_rating_item_comment);
		if (TextUtils.isEmpty(comment.getText())) {
			comment.setError(getString(R.string.order_detail_rating_hint));
			return;
		}
		// Ratings are cast to int, so a fractional rating is cut down: 3.5 is sent as 3.
		Run.excuteJsonTask(new JsonTask(), new ApiTask(this, "mobileapi.member.add_comment",
				"order_id", row.optString("order_id"), "goods_id", row.optString("goods_id"),
				"goods_point", String.valueOf((int) goods.getRating()),
				"service_point", String.valueOf((int) service.getRating()), "comment", comment.getText().toString()) {

			@Override
			public void onSucc(JSONObject json) {
				// Removes the same JSONObject instance the row was bound with and then redraws;
				// the list is not fetched again.
				mAdapter.list.remove(row);
				mAdapter.notifyDataSetChanged();
				Run.alert(mActivity, R.string.caozuo_success);
			}
		});
	}
}
