package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Stand-in for the open-source AmazingListView widget's adapter: a plain replacement with the
 * members this app calls. Rows come from getAmazingView; the first row of each section is told to
 * show its section header; the pinned header over the list is filled through configurePinnedHeader;
 * paging asks for the next page when the last row is shown while more pages may come.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	static final int PINNED_HEADER_GONE = 0;
	static final int PINNED_HEADER_VISIBLE = 1;
	static final int PINNED_HEADER_PUSHED_UP = 2;

	private int mPage;
	private int mInitialPage;
	private boolean mMayHaveMorePages;
	// Set once the next page is asked for, so redrawing the last row does not ask again until the
	// app reports how paging stands.
	private boolean mPageRequested;
	private AmazingListView mListView;

	/**
	 * Called when the last row is shown while more pages may come. page is the page counter,
	 * which the app advances with nextPage() once a page has arrived.
	 */
	protected abstract void onNextPageRequested(int page);

	/**
	 * displaySectionHeader is true for the first row of its section.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Fills the pinned header for the section of position. alpha runs from 255 down to 0 while
	 * the next section's first row pushes the header up.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	public void setInitialPage(int initialPage) {
		mInitialPage = initialPage;
		mPage = initialPage;
	}

	public void resetPage() {
		mPage = mInitialPage;
		mPageRequested = false;
	}

	public void nextPage() {
		mPage++;
		mPageRequested = false;
	}

	public void notifyMayHaveMorePages() {
		mMayHaveMorePages = true;
		mPageRequested = false;
		if (mListView != null) mListView.showLoadingView(true);
	}

	public void notifyNoMorePages() {
		mMayHaveMorePages = false;
		mPageRequested = false;
		if (mListView != null) mListView.showLoadingView(false);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		if (position == getCount() - 1 && mMayHaveMorePages && !mPageRequested) {
			mPageRequested = true;
			onNextPageRequested(mPage);
		}
		return view;
	}

	void setListView(AmazingListView listView) {
		mListView = listView;
	}

	boolean mayHaveMorePages() {
		return mMayHaveMorePages;
	}

	/**
	 * The header is pushed up at the last row of a section, and gone past the rows.
	 */
	int getPinnedHeaderState(int position) {
		if (position < 0 || position >= getCount()) return PINNED_HEADER_GONE;
		int nextSectionPosition = getPositionForSection(getSectionForPosition(position) + 1);
		if (nextSectionPosition > position && position == nextSectionPosition - 1) return PINNED_HEADER_PUSHED_UP;
		return PINNED_HEADER_VISIBLE;
	}
}
