/*
 * A horizontal ticker AdapterView lays out adapter items in a row and slides them left 2 px per
 * tick, cycling through adapter positions without end. HandlerImpl drives the motion. start waits
 * 800 ms, and each tick posts shift(2) to the view and queues the next tick with no delay. shift
 * recycles children that left the left edge, appends items at the right until the width is filled,
 * and lays out the row. mRightViewIndexQueue mirrors the children's adapter positions, so a tap
 * maps to an item. Visibility changes and detach stop or start the ticker, and an adapter change
 * resets it and resumes it if it was running.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import net.elnolor.utils.CommonUtils;

import org.slf4j.LoggerFactory;

public class CreepingLineView extends AdapterView<ListAdapter> {
	/**
	 * The flag is static, so it turns logging on for every instance at once.
	 */
	public static boolean debug = false;
	private OnItemClickListener mOnItemClicked;
	protected ListAdapter mAdapter;
	/**
	 * This is the adapter position to append next; it wraps to 0 after the last item.
	 */
	private int mRightViewIndex = 0;
	/**
	 * This is the x of the first child's left edge. After a layout change or reset it equals the
	 * view width, so items enter from the right.
	 */
	private int mDisplayOffset = 0;
	protected int mCurrentX;
	/**
	 * Both are cumulative scroll amounts, and shift uses mCurrentX minus mNextX as dx, so a
	 * positive delta moves items left.
	 */
	protected int mNextX;
	private GestureDetector mGesture;
	/**
	 * Children removed on the left wait here and are handed back to the adapter as convertViews
	 * when new items are appended.
	 */
	private Queue<View> mRemovedViewQueue = new LinkedList<View>();
	private boolean mDataChanged = false;
	private DataSetObserver observer;
	protected int mNextSelectedPosition = INVALID_POSITION;
	private HandlerImpl mHandler;
	/**
	 * This holds one adapter position per child, in child order: one is added on append and one
	 * polled when the leftmost child is removed, so entry i belongs to child i.
	 */
	private LinkedList<Integer> mRightViewIndexQueue;
	/**
	 * This keeps the view built in the last onMeasure so the next measure pass can reuse it as
	 * convertView.
	 */
	private View view;
	
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The first child containing the tap wins; if no listener is set, the search stops and
			// the tap is not consumed.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (CommonUtils.isEventWithinView(e, child)) {
					if (mOnItemClicked != null) {
						mNextSelectedPosition = mRightViewIndexQueue.get(i);
						// If the second visible child shows adapter item 4, the listener gets
						// position 4 and the adapter's id for 4.
						mOnItemClicked.onItemClick(CreepingLineView.this, child, mNextSelectedPosition, mAdapter.getItemId(mNextSelectedPosition));
						return true;
					}
					break;
				}

			}
			return false;
		}
	};

	public CreepingLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CreepingLineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public CreepingLineView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Also called by reset(). It replaces the handler, gesture detector and position queue,
	 * creates the observer once, and zeroes the scroll state.
	 */
	private synchronized void initView() {
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mGesture = new GestureDetector(getContext(), mOnGesture);

		mHandler = new HandlerImpl(this);
		mRightViewIndexQueue = new LinkedList<Integer>();

		// This is created only once, because the adapter keeps a reference to this same object; a
		// new one on each reset would not be registered.
		if (observer == null) observer = new DataSetObserver() {

			@Override
			public void onInvalidated() {
			}

			@Override
			public void onChanged() {
				// Read before reset() because reset() replaces the handler with a stopped one. A
				// ticker that was running or starting is restarted on the new data.
				boolean isRunning = mHandler.mStatus != HandlerImpl.STATUS_STOPPED;
				reset();
				if (isRunning) {
					startMoving();
				}
			}
		};
	}

	public void startMoving() {
		if (getVisibility() == View.VISIBLE && !mHandler.isRunning()) {
			mHandler.start();
		}
	}

	public void stopMoving() {
		// mHandler is null until initView has run.
		if (mHandler != null) {
			mHandler.stop();
		}
	}

	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (debug) {
			LoggerFactory.getLogger("CreepingLineView").debug("onMeasure");
		}

		// The width always fills the width spec's size, and the height follows the first item.
		int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		int heightMeasured = 0, widthMeasured = maxWidth;
		int count = mAdapter == null ? 0 : mAdapter.getCount();

		if (count > 0) {
			// Only item 0 is measured, so every item is assumed to be as tall as the first. For
			// example, a 40 px first item makes the view 40 px tall.
			View child = mAdapter.getView(0, view, this);
			this.view = child;

			measureScrapChild(child, 0, widthMeasureSpec);

			heightMeasured = child.getMeasuredHeight();
		} else {
			// With no adapter or no items, the view takes the full height the spec allows.
			heightMeasured = maxHeight; // for empty listview
		}

		setMeasuredDimension(widthMeasured, heightMeasured);
	}

	@Override
	synchronized protected void onLayout(boolean isChanged, int i1, int i2, int i3, int i4) {
		super.onLayout(isChanged, i1, i2, i3, i4);

		if (debug) {
			LoggerFactory.getLogger("CreepingLineView").debug("onLayout");
		}

		if (mAdapter == null) {
			return;
		}

		if (isChanged || mDataChanged) {
			// The width (right minus left) becomes the offset, for example 720, so the first items
			// are laid out just past the right edge and scroll in.
			mDisplayOffset = i3 - i1;
			mDataChanged = false;
		}

		// shift(0) fills and positions children without moving them.
		shift(0);
	}

	private void measureScrapChild(View child, int position, int widthMeasureSpec) {
		LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = generateDefaultLayoutParams();
			child.setLayoutParams(p);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;

		// Only a positive height is measured exactly; MATCH_PARENT and WRAP_CONTENT are negative
		// constants, so both measure at natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Changes to an ancestor's visibility also arrive here, so hiding a parent stops the
		// ticker as well.
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			stopMoving();
		} else {
			startMoving();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		// The ticker stops before detaching so it no longer posts shifts to a view that left the
		// window.
		stopMoving();
		super.onDetachedFromWindow();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer is moved to the new adapter so changes in the old one no longer reset this
		// view; a null adapter leaves getCount at 0 and layout idle.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(observer);
		}
	}

	synchronized public void reset() {
		mDataChanged = true;
		// The old handler is stopped before initView replaces it; otherwise its queued ticks would
		// keep shifting the view.
		mHandler.stop();
		initView();
		removeAllViewsInLayout();
		requestLayout();

		if (debug) {
			LoggerFactory.getLogger("CreepingLineView").debug("reset");
		}
	}

	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// Children without params get fill-parent params; -1 appends the child at the end.
			params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}

		addViewInLayout(child, viewPos, params, true);

		final int itemWidth = getWidth();
		// The width is unspecified (the view width is only a hint), so each item takes its natural
		// width; the height is capped at the view's.
		child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	public void setVisibility(int visibility) {
		// Setting the same visibility again does not restart or stop the ticker.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
			if (visibility == View.GONE || visibility == View.INVISIBLE) {
				stopMoving();
			} else {
				startMoving();
			}
		}

		if (debug) {
			LoggerFactory.getLogger("CreepingLineView").debug("setVisibility " + visibility);
		}
	}

	private void fillList(final int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			// With no children the right edge is 0, so filling starts from the left.
			edge = child.getRight();
		}
		fillListRight(edge, dx);
	}

	private void fillListRight(int rightEdge, final int dx) {
		// With width 720 and items 300 wide, items are added until the edges reach 300, 600 and
		// 900, and then the loop stops.
		while (rightEdge + dx < getWidth() && mAdapter.getCount() > 0) {
			View newRightChild = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
			mRightViewIndexQueue.offer(mRightViewIndex);
			addAndMeasureChild(newRightChild, -1);
			rightEdge += newRightChild.getMeasuredWidth();

			// With 3 items, position 2 wraps to 0, so the row repeats the items in order.
			if (mRightViewIndex == mAdapter.getCount() - 1) {
				mRightViewIndex = 0;
			} else {
				mRightViewIndex++;
			}
		}
	}

	private void removeNonVisibleItems(final int dx) {
		View child = getChildAt(0);
		// A child is dropped only once its right edge after this move is at or left of 0, that is,
		// fully off screen.
		while (child != null && child.getRight() + dx <= 0) {
			// Adding the removed width plus right padding keeps the remaining children where they
			// were, matching the step used in positionItems.
			mDisplayOffset += child.getMeasuredWidth() + child.getPaddingRight();
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			child = getChildAt(0);

			// Polling here keeps the position queue aligned with the children after the removal.
			mRightViewIndexQueue.poll();
		}
	}

	private void positionItems(final int dx) {
		if (getChildCount() > 0) {
			// With offset 720 and dx -2, the first child moves to 718 and each next child follows
			// at its width plus its right padding.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth + child.getPaddingRight();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGesture.onTouchEvent(event);

		// Every event is consumed so the detector sees whole gestures, including the down it needs
		// to confirm a tap.
		return true;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener itemClicked) {
		this.mOnItemClicked = itemClicked;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public int getSelectedItemPosition() {
		return mNextSelectedPosition;
	}

	private void shift(int delta) {
		mNextX += delta;

		// dx is the negative of this call's delta, for example -2 for shift(2).
		int dx = mCurrentX - mNextX;

		// Removal runs before filling so freed views are in the recycle queue for the new items.
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		mCurrentX = mNextX;
	}

	/**
	 * The view is held weakly so queued messages do not keep it alive. The status moves from
	 * STOPPED to STARTING on start, to RUNNING on MESSAGE_START, and back to STOPPED on stop.
	 */
	private static class HandlerImpl extends Handler {

		private static final int MESSAGE_START = 1;
		private static final int MESSAGE_TICK = 2;
		private static final int MESSAGE_RESTART = 3;
		/**
		 * A zero delay queues the next tick at once, so the speed depends on how often the looper
		 * runs, not on a fixed interval.
		 */
		private static final int TICK_DELAY = 0;
		private static final int START_DELAY = 800;
		private static final byte STATUS_STOPPED = 0;
		private static final byte STATUS_STARTING = 1;
		private static final byte STATUS_RUNNING = 2;

		private final WeakReference<CreepingLineView> viewRef;

		private byte mStatus = STATUS_STOPPED;

		public HandlerImpl(CreepingLineView view) {
			this.viewRef = new WeakReference<CreepingLineView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_START:
				// RUNNING must be set before tick, because tick does nothing in any other state.
				mStatus = STATUS_RUNNING;
				tick();
				break;
			case MESSAGE_TICK:
				tick();
				break;
			case MESSAGE_RESTART:
				if (mStatus == STATUS_RUNNING) {
					start();
				}
				break;
			}

			if (debug) {
				Log.d("CreepingLineView", "handleMessage " + msg.what);
			}
		}

		public HandlerImpl start() {
			CreepingLineView view = viewRef.get();

			if (view != null) {
				// If the view has been collected, nothing is queued and the status is left
				// unchanged.
				mStatus = STATUS_STARTING;
				sendEmptyMessageDelayed(MESSAGE_START, START_DELAY);
			}
			if (debug) {
				Log.d("CreepingLineView", "start");
			}
			return this;
		}

		public void tick() {
			if (mStatus == STATUS_RUNNING) {
				// Clearing pending ticks first keeps only one tick chain alive.
				removeMessages(MESSAGE_TICK);

				CreepingLineView view = viewRef.get();
				if (view != null) {
					// shift runs through the view's own message queue rather than inside this
					// handler call.
					view.post(new Runnable() {
						@Override
						public void run() {
							view.shift(2);
						}
					});
					sendEmptyMessageDelayed(MESSAGE_TICK, TICK_DELAY);
				} else {
					// Once the view has been collected, the ticker halts itself.
					stop();
				}
			}
		}

		public void stop() {
			mStatus = STATUS_STOPPED;
			// Only handler messages are cleared; shift runnables already posted to the view still
			// run.
			removeMessages(MESSAGE_START);
			removeMessages(MESSAGE_TICK);
			if (debug) {
				Log.d("CreepingLineView", "stop");
			}
		}

		public boolean isRunning() {
			return mStatus == STATUS_RUNNING;
		}
	}
}
