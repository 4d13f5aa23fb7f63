/*
 * A ListView scroll listener that triggers loading of the next page. The constructor builds a
 * hidden "加载中..." footer and adds it to the list inside a wrapper. On each scroll, or when
 * scrolling stops, checkLoad shows the footer and calls loadMore once the last item is in view and
 * the list has more items than fit on screen. The footer's visibility acts as the loading flag: no
 * further load starts until the callback hides the footer again.
 */
package com.alranex.android.geek.view.listener;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loads the next page of a ListView: adds a footer ("加载中...") that is hidden until the user
 * scrolls to the last item of a list longer than the screen; then it shows the footer and calls
 * {@link LoadMoreCallBack#loadMore(View)} with it. The callback hides the footer when its page
 * has arrived, which allows the next load.
 */
public class LoadMoreListener implements AbsListView.OnScrollListener {

    /**
     * Implemented by the screen that owns the list.
     */
    public interface LoadMoreCallBack {
        /** Called on every scroll with the position of the first visible item. */
        void onScroll(int firstVisibleItem);

        /** Load the next page, then hide footerView. */
        void loadMore(View footerView);
    }

    /**
     * The inner content view, not the wrapper; its visibility is both what the user sees and the
     * loading flag.
     */
    private final LoadMoreCallBack callBack;
    private final View footer;
    /**
     * Starts idle, so onScroll calls caused by layout before any touch never trigger a load.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public LoadMoreListener(ListView listView, LayoutInflater inflater, LoadMoreCallBack callBack) {
        this.callBack = callBack;
        float density = inflater.getContext().getResources().getDisplayMetrics().density;
        // The 10 dp padding converted with the inflater's density; for example, density 3.0 gives
        // 30 pixels.
        int padding = (int) (10 * density);

        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        int size = (int) (20 * density);
        // The spinner is 20 dp square.
        content.addView(new ProgressBar(inflater.getContext()), new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(inflater.getContext());
        text.setText("加载中...");
        text.setPadding(padding, 0, 0, 0);
        content.addView(text);
        // Hidden at first, so no load is in progress.
        content.setVisibility(View.GONE);
        footer = content;

        // The footer is wrapped so that, while hidden, it takes no room in the list.
        LinearLayout wrapper = new LinearLayout(inflater.getContext());
        wrapper.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Added as a non-selectable footer, so it cannot be clicked as a list item.
        listView.addFooterView(wrapper, null, false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored so that onScroll can tell user scrolling apart from layout changes.
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE) {
            // When scrolling stops, the view's own counts are rechecked so that an end reached
            // during a fling is still caught.
            checkLoad(view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Forwarded on every call, including during layout.
        callBack.onScroll(firstVisibleItem);
        // Only scrolling by the user counts, not the layout passes after the data changed.
        if (scrollState != SCROLL_STATE_IDLE) {
            checkLoad(firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void checkLoad(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first 10, visible 8 and total 18 gives 18 >= 18, so the last item is in
        // view.
        boolean lastVisible = firstVisibleItem + visibleItemCount >= totalItemCount;
        // A list whose items all fit on one screen never loads more.
        boolean longerThanScreen = visibleItemCount < totalItemCount;
        // A footer that is already visible means a load is running, so a second loadMore is not
        // started.
        if (lastVisible && longerThanScreen && footer.getVisibility() != View.VISIBLE) {
            footer.setVisibility(View.VISIBLE);
            callBack.loadMore(footer);
        }
    }
}
