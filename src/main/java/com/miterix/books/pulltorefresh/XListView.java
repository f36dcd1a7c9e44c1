/*
 * ListView with a pull-down header at position 0 whose height follows the finger. onTouchEvent
 * turns vertical moves at the top of the list into header height. setHeaderState switches the
 * arrow, spinner and hint among the normal, ready and loading states. Releasing the header beyond
 * its full height sets mPullRefreshing and calls the listener's onRefresh. The header then stays
 * open at full height until the caller calls stopRefresh, which collapses it. Every touch is still
 * passed on to ListView, so ordinary scrolling keeps working.
 */
package com.miterix.books.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miterix.books.R;

/**
 * 下拉刷新的 ListView。
 * 位置 0 是下拉刷新的头部（所以列表项从位置 1 开始）。
 * 下拉超过头部高度后松开调用 onRefresh()；不提供加载更多，setPullLoadEnable 与 stopLoadMore 不做事。
 */
public class XListView extends ListView {

	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_LOADING = 2;

	/**
	 * Finger travel is divided by this value, so a 90 px drag grows the header by 50 px.
	 */
	private final static float OFFSET_RADIO = 1.8f; // 拖动距离与头部伸展的比例

	/**
	 * -1 marks that no gesture is in progress; ACTION_UP and ACTION_CANCEL reset it to this value.
	 */
	private float mLastY = -1; // save event y

	// the interface to trigger refresh.
	private IXListViewListener mListViewListener;

	// -- header view
	private LinearLayout mHeaderView;
	private View mHeaderViewContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHintTextView;
	private TextView mHeaderTimeView;
	/**
	 * The full height, taken from the content's layout params. Pulling beyond it arms a refresh.
	 */
	private int mHeaderViewHeight; // header view's height
	private int mHeaderState = STATE_NORMAL;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false; // is refreashing.

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// init header view
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		// ListView gives a header row of height 0 its full height, so the header sits in a box
		// that holds it at the height set below (0 = hidden).
		LinearLayout headerBox = new LinearLayout(context);
		headerBox.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderViewContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHintTextView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// The height is read from layout params rather than measured, so it is only meaningful
		// when the XML gives the content a fixed height; wrap_content would read as a negative
		// constant.
		mHeaderViewHeight = mHeaderViewContent.getLayoutParams().height;
		// Passing isSelectable false keeps the header from being clicked or focused as a list
		// item.
		addHeaderView(headerBox, null, false);

		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// Both animations fill after, so the arrow keeps pointing up after the ready state and
		// points back down after the normal state.
		mRotateUpAnim.setDuration(180);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(180);
		mRotateDownAnim.setFillAfter(true);
	}

	/**
	 * enable or disable pull down refresh feature.
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!mEnablePullRefresh) { // disable, hide the content
			mHeaderViewContent.setVisibility(View.INVISIBLE);
		} else {
			mHeaderViewContent.setVisibility(View.VISIBLE);
		}
	}

	public void setPullLoadEnable(boolean enable) {
	}

	/**
	 * stop refresh, reset header view.
	 */
	public void stopRefresh() {
		if (mPullRefreshing == true) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
	}

	/**
	 * set last refresh time
	 */
	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	// ---------------- header ----------------

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// Clamped at 0, so pushing up past closed never produces a negative height.
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Calls for the current state return early, so an animation is not restarted on every move
		// event.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) { // 显示进度
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
		} else { // 显示箭头图片
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
		}
		switch (state) {
		case STATE_NORMAL:
			if (mHeaderState == STATE_READY) {
				// The arrow flips back only when leaving the ready state; coming from loading, its
				// animation is just cleared.
				mHeaderArrow.startAnimation(mRotateDownAnim);
			}
			if (mHeaderState == STATE_LOADING) {
				mHeaderArrow.clearAnimation();
			}
			mHeaderHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mHeaderArrow.clearAnimation();
			mHeaderArrow.startAnimation(mRotateUpAnim);
			mHeaderHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_LOADING:
			mHeaderHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
		}
		mHeaderState = state;
	}

	private void updateHeaderHeight(float delta) {
		// Adds the scaled delta to the current height. The int cast truncates, so each move drops
		// any fraction of a pixel.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) { // 未处于刷新状态，更新箭头
			// Example: with a 60 px header, pulling to 61 px shows the ready state, and going back
			// to 60 px shows the normal state.
			if (getHeaderVisibleHeight() > mHeaderViewHeight) {
				setHeaderState(STATE_READY);
			} else {
				setHeaderState(STATE_NORMAL);
			}
		}
	}

	/**
	 * reset header view's height: 刷新中停在头部高度（显示“正在加载...”），否则收起。
	 */
	private void resetHeaderHeight() {
		if (mPullRefreshing) {
			setHeaderVisibleHeight(mHeaderViewHeight);
		} else {
			setHeaderVisibleHeight(0);
		}
	}

	// ---------------- touch ----------------

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the start when a gesture reaches here without a down event, so its first move
		// gives a delta of 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header reacts only while the first row is in view and either the header is
			// already open or the finger moves down. This lets an open header be pushed closed
			// again.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// the first item is showing, header has shown or pull down.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1; // reset
			if (getHeaderVisibleHeight() > 0) {
				// invoke refresh
				if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// After a refresh starts, this holds the header at full height; otherwise the
				// header closes to 0.
				resetHeaderHeight();
			}
			break;
		default:
			break;
		}
		// Always passes the event on, so the list also scrolls while the header grows.
		return super.onTouchEvent(ev);
	}

	/**
	 * implements this interface to get refresh event (onLoadMore is never called).
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
