package com.drararia.frame.widget.pagetabs;

/**
 * A pager adapter that names its pages.
 */
public interface ViewPagerTabProvider {

	String getTitle(int position);
}
