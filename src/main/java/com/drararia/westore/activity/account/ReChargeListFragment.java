/*
 * Shows the recharge options as a list of single-row groups fetched from the shop API, and opens a
 * screen for the option the user taps. On the first resume the list is empty, so GetPayItemsTask
 * is fired; its response fills reChargeList, rebuilds mGroupList through initGroup, and calls
 * onResume again, which now finds data and installs a fresh GroupAdapter with every group
 * expanded. GroupAdapter reads mGroupList directly, and taps go through its onClick, which turns
 * the tapped row's ItemBean into an AgentActivity intent. payInfo records the JSON of the last
 * tapped row.
 */
package com.drararia.westore.activity.account;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanor.androidclient.R;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout and adapter setup happen in init, data loading in onResume, and the two meet through the
 * shared lists mGroupList and reChargeList.
 */
public class ReChargeListFragment extends BaseDoFragment {

    private JSONObject payInfo = null;
    private ExpandableListView mListView;
    private GroupAdapter groupAdapter;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance and reused by every child row to load its icon.
        mImageLoader = Run.getDefaultImageLoader(mActivity, mActivity.getResources());
    }
    @Override   //加载
    public void onResume() {
        super.onResume();
        //获取数据
        if(reChargeList.size()>0) {
            // A new adapter is set rather than notifying the old one, so the list picks up the
            // groups initGroup just built.
            mListView.setAdapter(new GroupAdapter());
            // Returning true consumes the click, so the user cannot collapse a group and hide its
            // row.
            mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return true;
                }
            });
            // Groups start collapsed in an ExpandableListView, so each one is expanded explicitly
            // to show its child row.
            for(int i = 0,c = mGroupList.size();i < c;i++){
                mListView.expandGroup(i);
            }
            return;
        }
        // Reached only while reChargeList is empty; the response handler re-enters onResume once
        // it has data.
        Run.excuteJsonTask(new JsonTask(), new GetPayItemsTask());
    }
    @Override   //变量一些简单类的初始化
    public void init(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.account_recharge_idea);
        // The layout is inflated without a parent, so layout params come from the view itself.
        rootView = inflater.inflate(R.layout.fragment_account_recharge, null);
        mListView = (ExpandableListView) findViewById(android.R.id.list);

        groupAdapter = new GroupAdapter();

        // At this point mGroupList is normally empty, so the adapter shows nothing until the
        // request returns and onResume replaces it.
        mListView.setAdapter(groupAdapter);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });
        for(int i = 0,c = mGroupList.size();i < c;i++){
            mListView.expandGroup(i);
        }
    }
    /**
     * Fetches the payment options; runs on each resume while nothing has been loaded yet.
     */
    private class GetPayItemsTask implements JsonTaskHandler {

        @Override
        public JsonRequestBean task_request() {
            // The dialog stays up until task_response hides it, whether or not the server answer
            // is valid.
            showCancelableLoadingDialog();
            // Clears any option remembered from an earlier tap before the list is reloaded.
            payInfo = null;
            return new JsonRequestBean("http://www.shop.example/index.php/api",
                    "mobileapi.cart.payment_change")
                    .addParams("shipping",11 + "");
        }

        @Override
        public void task_response(String json_str) {
            hideLoadingDialog_mt();
            try {
                JSONObject json = new JSONObject(json_str);
                // On a failed check the method returns without touching the list, so the screen
                // stays empty and a later resume will try again.
                if (!Run.checkRequestJson(mActivity, json)) {//先检数
                    return;
                }
                JSONArray arr = json.optJSONArray("data");
                // A missing or empty data array leaves reChargeList empty, so onResume is not
                // re-entered.
                if(arr != null && arr.length() > 0){
                    int i =0,c = arr.length();
                    for(;i <c ;i++){
                        // Items are appended rather than replacing the list; the fetch only runs
                        // while the list is empty, so duplicates do not build up this way.
                        reChargeList.add(arr.getJSONObject(i));
                    }
                    initGroup();
                    // Calling onResume again takes its non-empty branch and installs the adapter.
                    onResume();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each group is drawn as a blank spacer view and each child as an icon-and-title row; one
     * instance also serves as the click listener for every row it inflates.
     */
    private class GroupAdapter extends BaseExpandableListAdapter implements View.OnClickListener{


        private int groupHeight = 0;
        private Resources res;
        public GroupAdapter(){
            res = mActivity.getResources();
            // The spacer height between groups is read from a dimension resource once per adapter.
            groupHeight = res.getDimensionPixelSize(R.dimen.PaddingXLarge);
        }
        @Override
        public int getGroupCount() {
            return mGroupList.size();
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return mGroupList.get(groupPosition).length;
        }
        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }
        @Override
        public ItemBean getChild(int groupPosition, int childPosition) {
            ItemBean bean = null;
            try {
                // An out-of-range index is caught here, so a null ItemBean is returned instead of
                // an exception.
                bean = mGroupList.get(groupPosition)[childPosition];
            } catch (Exception e) {}
            return bean;
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if(convertView == null){
                // Group headers are plain Views with no content; only their height matters.
                convertView = new View(mActivity);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            }
            AbsListView.LayoutParams lParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
            // The first group gets a zero-height header so the list starts flush at the top, and
            // later groups get a gap of groupHeight pixels.
            lParams.height = groupPosition==0 ? 0 : groupHeight;
            convertView.setLayoutParams(lParams);
            return convertView;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View contentView, ViewGroup parent) {
            if(contentView == null){
                contentView = mActivity.getLayoutInflater().inflate(R.layout.fragment_wealth_view_item, null);
                // The listener is attached only when the row is first inflated; recycled rows keep
                // it, and the tag set below tells onClick which item was tapped.
                contentView.setOnClickListener(this);
            }
            final int childCount = getChildrenCount(groupPosition);

            ItemBean bean = getChild(groupPosition, childPosition);
            TextView title = (TextView) contentView.findViewById(R.id.fragment_wealth_title);
            title.setText(bean.name);
            // The bean is stored on the row so onClick can recover it, and it is overwritten each
            // time the row is recycled.
            contentView.setTag(bean);

            final ImageView img = (ImageView) contentView.findViewById(R.id.fragment_wealth_img);
            // An empty url means the item has no icon, and the loader is skipped.
            if (!"".equals(bean.url)){
                Uri url = Uri.parse(bean.url);
                // The Uri is tagged on the ImageView along with the showImage call.
                img.setTag(url);
                mImageLoader.showImage(img, url);
            }

            // The background depends on the row's place in its group; for example, with 3
            // children, row 0 gets the top background, row 2 the bottom, and row 1 the middle,
            // while a group of 1 uses the single background. Groups built by initGroup always hold
            // one child.
            if(childPosition==0){
                contentView.setBackgroundResource(childCount==1?
                        R.drawable.account_login_list_single:
                        R.drawable.account_login_list_topbg);
            }else if(childPosition==childCount-1){
                contentView.setBackgroundResource(R.drawable.account_login_list_bottombg);
            }else{
                contentView.setBackgroundResource(R.drawable.account_login_list_middlebg);
            }
            return contentView;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
        @Override
        public void onClick(View v) {
            try{

                ItemBean bean = (ItemBean)v.getTag();
                JSONObject pay = bean.object;
                payInfo = pay;
                // Target 354 is opened with no extras; any other target also gets the option's
                // app_id and app_display_name from its JSON.
                if(bean.fragment==354){
                    startActivity(AgentActivity.intentForFragment(mActivity, bean.fragment));
                }else {
                    Intent intent = AgentActivity.intentForFragment(mActivity, bean.fragment).putExtra("pay_id", pay.optString("app_id"))
                            .putExtra("pay_display_name", pay.optString("app_display_name"));
                    // Target 296 additionally gets EXTRA_VALUE set to true.
                    if(bean.fragment == 296)
                        intent.putExtra("com.drararia.westore.EXTRA_VALUE", true);
                    mActivity.startActivity(intent);
                }
            }catch(Exception e){
            }

        }
    }


    /**
     * One list row: the server JSON behind it, an icon URL (empty for none), a label, and the
     * fragment id passed to AgentActivity.intentForFragment.
     */
    private class ItemBean {

        private JSONObject object;
        private String url;
        public String name;
        public int fragment;

        public ItemBean(JSONObject object,String url , String name, int fragment) {
            super();
            this.object= object;
            this.url= url;
            this.name = name;
            this.fragment = fragment;
        }
    }


    /**
     * One ItemBean array per group, each element a child row; rebuilt by initGroup and read by
     * GroupAdapter.
     */
    private ArrayList<ItemBean[]> mGroupList = new ArrayList<ItemBean[]>();
    /**
     * Field initializers run in textual order, so payInfo is still null when this item is built.
     */
    private ItemBean[] groupBean = new ItemBean[] {     //初始化
            new ItemBean(payInfo,"","添加银行卡",354)
    };
    /**
     * Raw option objects from the server, kept across resumes so the request is not repeated once
     * data has arrived.
     */
    private ArrayList<JSONObject> reChargeList = new ArrayList<JSONObject>();

    /**
     * Rebuilds mGroupList from reChargeList as one single-child group per option, all pointing at
     * fragment 352.
     */
    public void initGroup(){
        // Clearing first keeps repeated calls from stacking duplicate groups.
        mGroupList.clear();
        ItemBean [] member = null;

        for (int i = 0;i < reChargeList.size();i++) {
            try {
                JSONObject rechargeObject = reChargeList.get(i);
                member = new ItemBean[]{
                        new ItemBean(rechargeObject,rechargeObject.getString("icon_src"),rechargeObject.getString("app_name"), 352)
                };
                mGroupList.add(member);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }
}
