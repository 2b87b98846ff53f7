/*
 * Builds a popup menu from the details item layout with three clickable entries and shows it as
 * soon as it is constructed. The horizontal offset is half the display width less half the popup's
 * width setting. Only a click on the details_all entry dismisses the window. getMenu hands the
 * PopupWindow to callers that need to close or query it.
 */
package com.drararia.westore.store;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.veltanor.androidclient.R;

public class MyPopWindowFragment implements OnClickListener {
    private Activity mParent;
    private final PopupWindow popupWindow;

    public MyPopWindowFragment(Activity parent) {
        mParent = parent;

        View view = initMenuView(parent);

        popupWindow = new PopupWindow(view);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);

        WindowManager wm = (WindowManager) parent
                .getSystemService(Context.WINDOW_SERVICE);

        int xPos = wm.getDefaultDisplay().getWidth() / 2
                - popupWindow.getWidth() / 2;
        popupWindow.showAsDropDown(view, xPos, 0);

    }

    private View initMenuView(Activity parent) {
        View view = parent.getLayoutInflater().inflate(R.layout.fragment_details_item,
                null);
        view.findViewById(R.id.details_all).setOnClickListener(this);
        view.findViewById(R.id.details_ex).setOnClickListener(this);
        view.findViewById(R.id.details_in).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks on details_ex and details_in reach this switch but match no case, so the popup
        // stays open.
        switch (v.getId()) {
            case R.id.details_all:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
        }
    }

    public PopupWindow getMenu() {
        return popupWindow;
    }


}
