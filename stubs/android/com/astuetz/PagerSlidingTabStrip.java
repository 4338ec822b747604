// Stand-in for com.astuetz.PagerSlidingTabStrip (library "PagerSlidingTabStrip"): the served 1.0.1 lacks
// setUnselectedTextColor, setTabBackgroundColor and setTabUnselectedBackgroundColor, which
// PagerSlidingTabStripFragment calls, so this is a working tab strip of our own, written from that
// caller. A HorizontalScrollView holds one TextView tab per ViewPager page (text from
// PagerAdapter.getPageTitle); tapping a tab selects its page; the strip follows the pager's page
// changes and adapter changes, colours the selected tab and the others apart, and draws an indicator
// under the selected tab, an underline along the bottom and dividers between tabs. It has no custom
// XML attributes: the (Context, AttributeSet) constructors are for layout inflation.
package com.astuetz;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private final LinearLayout.LayoutParams wrapTabParams;
	private final LinearLayout.LayoutParams expandedTabParams;

	private final PageListener pageListener = new PageListener();
	private final AdapterListener adapterListener = new AdapterListener();
	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	private ViewPager pager;
	private PagerAdapter observedAdapter;

	private int tabCount = 0;
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	private int selectedPosition = 0;
	private int lastScrollX = 0;

	private final Paint rectPaint = new Paint();
	private final Paint dividerPaint = new Paint();

	private boolean shouldExpand = false;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int dividerWidth;
	private int tabPadding;
	private int tabVerticalPadding;
	private int scrollOffset;
	private int textSize;
	private int textColor = 0xFF666666;
	private int unselectedTextColor = 0xFF666666;
	private int tabBackgroundColor = Color.TRANSPARENT;
	private int tabUnselectedBackgroundColor = Color.TRANSPARENT;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);

		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		dividerPadding = dp(12);
		dividerWidth = dp(1);
		tabPadding = dp(16);
		tabVerticalPadding = dp(8);
		scrollOffset = dp(52);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		wrapTabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		expandedTabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dividerWidth);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * Binds the strip to the pager: one tab per page of its adapter, kept in step with page and
	 * adapter changes.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (pager != null) {
			pager.removeOnPageChangeListener(pageListener);
			pager.removeOnAdapterChangeListener(adapterListener);
		}
		pager = viewPager;
		if (pager == null) {
			observeAdapter(null);
			notifyDataSetChanged();
			return;
		}
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.addOnPageChangeListener(pageListener);
		pager.addOnAdapterChangeListener(adapterListener);
		observeAdapter(pager.getAdapter());
		notifyDataSetChanged();
	}

	private void observeAdapter(PagerAdapter adapter) {
		if (observedAdapter == adapter) {
			return;
		}
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(adapterObserver);
		}
		observedAdapter = adapter;
		if (observedAdapter != null) {
			observedAdapter.registerDataSetObserver(adapterObserver);
		}
	}

	/** Rebuilds the tabs from the pager's adapter (count and page titles). */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();

		PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
		tabCount = adapter != null ? adapter.getCount() : 0;

		for (int i = 0; i < tabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTextTab(i, title != null ? title : "");
		}

		selectedPosition = pager != null ? pager.getCurrentItem() : 0;
		currentPosition = selectedPosition;
		currentPositionOffset = 0f;
		updateTabStyles();

		// Scroll to the selected tab once the new tabs have been laid out.
		post(new Runnable() {
			@Override
			public void run() {
				if (pager != null) {
					currentPosition = pager.getCurrentItem();
					scrollToChild(currentPosition, 0);
				}
			}
		});
	}

	private void addTextTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setPadding(tabPadding, tabVerticalPadding, tabPadding, tabVerticalPadding);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager != null) {
					pager.setCurrentItem(position);
				}
			}
		});
		tabsContainer.addView(tab, position, shouldExpand ? expandedTabParams : wrapTabParams);
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View view = tabsContainer.getChildAt(i);
			boolean selected = i == selectedPosition;
			view.setSelected(selected);
			view.setBackgroundColor(selected ? tabBackgroundColor : tabUnselectedBackgroundColor);
			if (view instanceof TextView) {
				TextView tab = (TextView) view;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tab.setTextColor(selected ? textColor : unselectedTextColor);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		if (tabCount == 0 || position < 0 || position >= tabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the tabs, so the tab background colours do not hide the lines.
		super.dispatchDraw(canvas);

		if (isInEditMode() || tabCount == 0 || currentPosition >= tabsContainer.getChildCount()) {
			return;
		}

		final int height = getHeight();
		final int left = tabsContainer.getLeft();

		// Underline along the whole strip.
		rectPaint.setColor(underlineColor);
		canvas.drawRect(left, height - underlineHeight, left + tabsContainer.getWidth(), height, rectPaint);

		// Dividers between tabs.
		dividerPaint.setColor(dividerColor);
		for (int i = 0; i < tabCount - 1 && i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			float x = left + tab.getRight();
			canvas.drawLine(x, dividerPadding, x, height - dividerPadding, dividerPaint);
		}

		// Indicator under the current tab, sliding towards the next one while the pager scrolls.
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1
				&& currentPosition + 1 < tabsContainer.getChildCount()) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(left + lineLeft, height - indicatorHeight, left + lineRight, height, rectPaint);
	}

	@Override
	protected void onDetachedFromWindow() {
		observeAdapter(null);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pager != null) {
			PagerAdapter adapter = pager.getAdapter();
			if (adapter != observedAdapter) {
				observeAdapter(adapter);
				notifyDataSetChanged();
			}
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position < 0 || position >= tabsContainer.getChildCount()) {
				return;
			}
			currentPosition = position;
			currentPositionOffset = positionOffset;
			scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			updateTabStyles();
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
				currentPosition = pager.getCurrentItem();
				currentPositionOffset = 0f;
				scrollToChild(currentPosition, 0);
				invalidate();
			}
		}
	}

	private class AdapterListener implements ViewPager.OnAdapterChangeListener {

		@Override
		public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter,
				PagerAdapter newAdapter) {
			observeAdapter(newAdapter);
			notifyDataSetChanged();
		}
	}

	// Setters used by PagerSlidingTabStripFragment.

	/** Whether the tabs share the strip's whole width equally (true) or take their own width. */
	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setLayoutParams(shouldExpand ? expandedTabParams : wrapTabParams);
		}
		requestLayout();
	}

	/** Tab text size in pixels. */
	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		updateTabStyles();
	}

	/** Indicator height in pixels. */
	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	/** Text colour of the selected tab. */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	/** Text colour of the tabs that are not selected. */
	public void setUnselectedTextColor(int unselectedTextColor) {
		this.unselectedTextColor = unselectedTextColor;
		updateTabStyles();
	}

	/** Background colour of the selected tab. */
	public void setTabBackgroundColor(int tabBackgroundColor) {
		this.tabBackgroundColor = tabBackgroundColor;
		updateTabStyles();
	}

	/** Background colour of the tabs that are not selected. */
	public void setTabUnselectedBackgroundColor(int tabUnselectedBackgroundColor) {
		this.tabUnselectedBackgroundColor = tabUnselectedBackgroundColor;
		updateTabStyles();
	}

	public void setUnderlineColor(int underlineColor) {
		this.underlineColor = underlineColor;
		invalidate();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}
}
