package com.drararia.westore.activity.account;

/** A purchase order opened from the purchase list: the order detail of its EXTRA_CLASS_ID. */
public class IPurchaseFragment extends OrderDetailFragment {
}
