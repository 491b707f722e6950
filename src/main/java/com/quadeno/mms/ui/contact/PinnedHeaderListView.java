/*
 * A ListView that measures, lays out and draws three extra views itself rather than as children: a
 * pinned header, an index bar and a section preview. Every touch is offered to the index bar
 * first. While the bar consumes touches, the preview is shown beside it, at the y the bar reports
 * through onProgressUpdate, which also scrolls the list to the chosen header row. indexBarVisible
 * gates the bar's measuring, layout, drawing and scrolling.
 */
package com.quadeno.mms.ui.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.mms.R;

import app.groups.ProgressCallback;

public class PinnedHeaderListView extends ListView implements ProgressCallback {
    View pinnedHeader;
    View indexBar;
    View previewView;
    float previewY;
    Context context;

    int pinnedHeaderHeight;
    int pinnedHeaderWidth;
    int indexBarMargin;
    int indexBarWidth;
    int previewHeight;
    int previewWidth;
    boolean pinnedVisible = false;
    boolean previewVisible = false;
    boolean indexBarVisible = true;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void setPreviewTextVisibility(Boolean visibility) {
        if (visibility) previewVisible = true;
        else previewVisible = false;
    }

    @Override
    public void onProgressUpdate(float progress, int sectionPos, String sectionName) {
        // Does nothing while the bar is hidden. Preview text is set only when the preview is a
        // TextView, and setSelection jumps the list to the header row.
        if (indexBarVisible) {
            previewY = progress;

            if (previewView instanceof TextView) {
                ((TextView) previewView).setText(sectionName);
            }
            setSelection(sectionPos);
        }
    }

    public void updatePinnedHeader(int firstVisiblePosition) {
        if (pinnedHeader == null) return;

        pinnedVisible = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeader != null && pinnedVisible)
            drawChild(canvas, pinnedHeader, getDrawingTime());
        if (indexBar != null && indexBarVisible)
            drawChild(canvas, indexBar, getDrawingTime());
        if (previewView != null && previewVisible)
            drawChild(canvas, previewView, getDrawingTime());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pinnedHeader != null) {
            pinnedHeader.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
            updatePinnedHeader(getFirstVisiblePosition());
        }
        if (indexBar != null && indexBarVisible) {
            indexBar.layout(
                    getMeasuredWidth() - indexBarMargin - indexBarWidth, indexBarMargin,
                    getMeasuredWidth() - indexBarMargin, getMeasuredHeight() - indexBarMargin);
        }
        if (previewView != null && previewVisible) {
            previewView.layout(
                    indexBar.getLeft() - previewWidth,
                    (int) previewY - previewHeight / 2,
                    indexBar.getLeft(),
                    (int) (previewY - previewHeight / 2) + previewHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeader != null) {
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            pinnedHeaderWidth = pinnedHeader.getMeasuredWidth();
            pinnedHeaderHeight = pinnedHeader.getMeasuredHeight();
        }
        if (indexBar != null && indexBarVisible) {
            measureChild(indexBar, widthMeasureSpec, heightMeasureSpec);
            indexBarWidth = indexBar.getMeasuredWidth();
            indexBar.getMeasuredHeight();
        }
        if (previewView != null && previewVisible) {
            measureChild(previewView, widthMeasureSpec, heightMeasureSpec);
            previewWidth = previewView.getMeasuredWidth();
            previewHeight = previewView.getMeasuredHeight();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The list's own scrolling sees an event only when the bar declines it; the preview's
        // visibility follows the bar's answer.
        if (indexBar != null && ((IndexBarView) indexBar).onTouchEvent(event)) {
            setPreviewTextVisibility(true);
            return true;
        } else {
            setPreviewTextVisibility(false);
            return super.onTouchEvent(event);
        }
    }



    public void setIndexBarView(View view) {
        // Reads the same dimension that the bar uses for its inner margin and applies it as the
        // bar's outer inset.
        indexBarMargin = (int) context.getResources().getDimension(R.dimen.index_bar_view_margin);
        indexBar = view;
    }

    public void setIndexBarVisibility(Boolean visibility) {
        if (visibility) indexBarVisible = true;
        else indexBarVisible = false;
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeader = view;
        if (pinnedHeader != null) {
            setFadingEdgeLength(0);
        }
    }

    public void setPreviewView(View view) {
        previewView = view;
    }

    /**
     * Accepts only a ContactPickerHelper.ContactListAdapter: the cast throws for any other adapter
     * type, while null passes through.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        ContactPickerHelper.ContactListAdapter contactListAdapter =
                (ContactPickerHelper.ContactListAdapter) adapter;

        super.setAdapter(adapter);
    }
}
