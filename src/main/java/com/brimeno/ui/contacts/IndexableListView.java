/*
 * Draws the adapter's section labels evenly down a strip at the right edge, and turns touches
 * inside that strip into a jump to that section. Adapters that are not SectionIndexers, or that
 * have no sections, get plain ListView behaviour.
 */
package com.brimeno.ui.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView with an index strip of the adapter's sections (e.g. "#", "A".."Z") along its right edge;
 * touching a letter jumps to the first row of that section.
 */
public class IndexableListView extends ListView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStripWidth;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The strip width and text size are set in dp and scaled by the screen density.
        mStripWidth = 20 * density;
        mPaint.setColor(Color.GRAY);
        mPaint.setTextSize(11 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    private Object[] sections() {
        ListAdapter adapter = getAdapter();
        Object[] sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        return sections == null || sections.length == 0 ? null : sections;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = sections();
        if (sections == null) {
            return;
        }
        // Each label gets an equal band of the view's height, with its baseline three quarters of
        // the way down the band. For a height of 520 px and 26 sections, each band is 20 px and
        // the first baseline is at 15 px.
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i].toString(), getWidth() - mStripWidth / 2, step * (i + 0.75f), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Object[] sections = sections();
        if (sections == null || ev.getX() < getWidth() - mStripWidth) {
            return super.onTouchEvent(ev);
        }
        // Maps the touch height to a band and clamps it, because a drag can go above or below the
        // view. For example, y = 130 on a 520 px view with 26 sections gives section 6.
        int section = Math.max(0, Math.min(sections.length - 1, (int) (ev.getY() * sections.length / getHeight())));
        setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
        return true;
    }
}
