package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the open-source AmazingListView widget: a plain replacement with the members this
 * app calls. A ListView that draws a pinned section header over its top row (filled by the
 * AmazingAdapter) and shows a loading view as its footer while the adapter may have more pages.
 */
public class AmazingListView extends ListView {

	private View mHeaderView;
	private View mLoadingView;
	private boolean mLoadingViewShown;
	private AmazingAdapter mAdapter;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	public void setLoadingView(View view) {
		showLoadingView(false);
		mLoadingView = view;
		showLoadingView(mAdapter != null && mAdapter.mayHaveMorePages());
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.setListView(null);
		mAdapter = (adapter instanceof AmazingAdapter) ? (AmazingAdapter) adapter : null;
		if (mAdapter != null) mAdapter.setListView(this);
		super.setAdapter(adapter);
		showLoadingView(mAdapter != null && mAdapter.mayHaveMorePages());
	}

	void showLoadingView(boolean show) {
		if (mLoadingView == null || show == mLoadingViewShown) return;
		if (show) {
			addFooterView(mLoadingView, null, false);
		} else {
			removeFooterView(mLoadingView);
		}
		mLoadingViewShown = show;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView == null || mAdapter == null || getChildCount() == 0) return;

		int position = getFirstVisiblePosition();
		int state = mAdapter.getPinnedHeaderState(position);
		if (state == AmazingAdapter.PINNED_HEADER_GONE) return;

		int height = mHeaderView.getMeasuredHeight();
		int top = 0;
		int alpha = 255;
		if (state == AmazingAdapter.PINNED_HEADER_PUSHED_UP) {
			// The last row of a section pushes the header up with its bottom edge.
			int bottom = getChildAt(0).getBottom();
			if (bottom < height) {
				top = bottom - height;
				alpha = height > 0 ? 255 * bottom / height : 0;
			}
		}
		mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
		mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), height);

		canvas.save();
		canvas.translate(0, top);
		mHeaderView.draw(canvas);
		canvas.restore();
	}
}
