package com.drararia.westore.activity;

import android.content.Intent;
import android.os.Bundle;

import com.drararia.westore.activity.account.ArticlFragment;

/** The article screen for callers that name the article by EXTRA_ARTICLE_ID. */
public class ArticleReaderFragment extends ArticlFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent it = mActivity.getIntent();
		if (it.getStringExtra("article_id") == null) {
			it.putExtra("article_id", it.getStringExtra("com.drararia.westore.EXTRA_ARTICLE_ID"));
		}
		super.onCreate(savedInstanceState);
	}
}
