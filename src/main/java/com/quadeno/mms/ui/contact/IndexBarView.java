/*
 * Draws the section labels in a vertical strip and turns touches on it into jumps in the list.
 * setData must run before drawing or touching: it supplies the shared rows and header positions,
 * the PinnedHeaderListView to notify, and the margin and paint. The y of a touch picks a section
 * by dividing the strip, minus its top and bottom margins, into equal slots. The chosen header
 * row's position and name then go to the list through onProgressUpdate. Touches arrive from
 * PinnedHeaderListView.onTouchEvent, so coordinates are in the list's frame.
 */
package com.quadeno.mms.ui.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quadeno.mms.R;

import app.groups.ProgressCallback;

import app.logging.ActionLogger;

import java.util.List;

public class IndexBarView extends View {

    List<SelectableContact> contacts;
    List<Integer> sectionPositions;
    Context context;
    ProgressCallback scrollListener;
    Paint paint;
    float margin;
    float lastY;
    boolean touching = false;
    int selectedIndex = -1;
    private boolean moved = false;

    public IndexBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public IndexBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Only the left, top and bottom bounds are checked, so the area to the bar's right also counts
     * as inside.
     */
    boolean isPointInside(float x, float y) {
        return x >= getLeft() && y >= getTop() && y <= getTop() + getMeasuredHeight();
    }

    /**
     * For example, with a height of 500, a margin of 10 and 4 sections, each slot is 480 / 4 =
     * 120, so y = getTop() + 10 + 250 gives index 2. The int cast truncates toward zero, so a
     * point less than one slot above the strip still selects index 0. An index outside the list
     * notifies nothing.
     */
    void updateSelection(float y) {
        lastY = y;
        selectedIndex = (int)
                ((y - getTop() - margin) / ((getMeasuredHeight() - margin * 2) / sectionPositions.size()));

        if (selectedIndex >= 0 && selectedIndex < sectionPositions.size()) {
            int pos = sectionPositions.get(selectedIndex);
            String setionName = contacts.get(pos).getName();
            scrollListener.onProgressUpdate(lastY, pos, setionName);
        }

        // Only the last call of a gesture logs, after up or cancel has cleared touching. It logs
        // one code if the finger moved and another for a plain tap.
        if (!touching && moved) {
            ActionLogger.log(context, "10610");
        } else if (!touching) {
            ActionLogger.log(context, "10611");
        }
    }

    public String getSectionName(int pos) {
        return contacts.get(pos).getName();
    }

    public void setData(PinnedHeaderListView view,
                        List<SelectableContact> contacts,
                        List<Integer> sectionPositions) {
        this.contacts = contacts;
        this.sectionPositions = sectionPositions;
        scrollListener = view;

        margin = context.getResources().getDimension(R.dimen.index_bar_view_margin);
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.color_text_index_bar));

        paint.setAntiAlias(true);
        paint.setTextSize(context.getResources().getDimension(R.dimen.index_bar_view_text_size));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Labels are drawn only when there are at least two sections. Each label is centred in its
        // slot: x by text width, y by half of the slot height minus the text height. A 120 slot
        // with 30 of text gives an offset of 45, then the descent is added for the baseline.
        if (sectionPositions != null && sectionPositions.size() > 1) {
            float sectionHeight = (getMeasuredHeight() - margin * 2) / sectionPositions.size();
            float y = sectionHeight - (paint.descent() - paint.ascent());
            y = y / 2;

            for (int i = 0; i < sectionPositions.size(); i++) {
                float xPos = (getMeasuredWidth() - paint.measureText(getSectionName(sectionPositions.get(i)))) / 2;
                canvas.drawText(
                        getSectionName(sectionPositions.get(i)),
                        xPos, margin + i * sectionHeight + y + paint.descent(),
                        paint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // touching starts only on a down inside the bar. A move that leaves the bar clears the
        // selection and returns false without ending the gesture. Up or cancel makes one final
        // update and then resets.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    updateSelection(event.getY());
                    selectedIndex = -1;
                }
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    if (isPointInside(event.getX(), event.getY())) {
                        moved = true;
                        updateSelection(event.getY());
                        return true;
                    } else {
                        selectedIndex = -1;
                        return false;
                    }
                }
                return false;
            case MotionEvent.ACTION_DOWN:
                if (isPointInside(event.getX(), event.getY())) {
                    touching = true;
                    updateSelection(event.getY());
                    return true;
                } else {
                    selectedIndex = -1;
                    return false;
                }
        }
        return false;
    }
}
