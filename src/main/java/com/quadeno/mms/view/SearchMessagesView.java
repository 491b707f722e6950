/*
 * Wraps a results ListView and an empty-state TextView taken from inflated child views, letting
 * callers set the adapter, scroll listener and empty text and toggle the empty view. Both views
 * are found in onFinishInflate, so every method here needs XML inflation to have finished first.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.mms.R;

/**
 * Container for search results
 */
public class SearchMessagesView extends FrameLayout {
    /**
     * Both are null until onFinishInflate runs; they are looked up by the ids empty and
     * search_results.
     */
    private TextView emptyView;
    private ListView resultsList;

    public SearchMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchMessagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    public ListView getListView() {
        return resultsList;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Initialize basic views
        emptyView = (TextView) findViewById(R.id.empty);
        resultsList = (ListView) findViewById(R.id.search_results);
    }

    /**
     * Sets empty text
     */
    public void setEmptyText(String empty) {
        emptyView.setText(empty);
    }

    /**
     * Sets ListView adapter
     */
    public void setListViewAdapter(ListAdapter adapter) {
        resultsList.setAdapter(adapter);
    }

    /**
     * Sets ListView scroll listener
     */
    public void setListViewOnScrollListener(AbsListView.OnScrollListener listener) {
        resultsList.setOnScrollListener(listener);
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public void setEmptyText(int stringId) {
        setEmptyText(getContext().getString(stringId));
    }
}
