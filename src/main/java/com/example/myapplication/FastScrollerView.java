/*
 * Draws a rounded track with a thumb that mirrors the scroll position of an attached ScrollView,
 * HorizontalScrollView or RecyclerView, and lets the user drag that thumb to scroll the target.
 * attachTo hooks a scroll listener whose only job is to request a redraw. onDraw then asks
 * computeThumbMetrics for the thumb length and position, derived from the target's scroll range,
 * extent and offset. A touch runs through jumpTo, which turns the finger coordinate into a scroll
 * fraction, and setScrollFractionSafe then posts a scroll to the target. The orientation field
 * picks the axis for measuring, drawing and touch alike.
 */
package com.example.myapplication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollerView extends View {

    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    /**
     * Read by onMeasure, onDraw, the touch path and the scroll helpers; changed by setOrientation
     * or attachTo.
     */
    private int orientation = ORIENTATION_VERTICAL;
    /**
     * While null, onDraw draws nothing, not even the track, and onTouchEvent refuses every event.
     */
    private View target;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF trackRect = new RectF();
    private final RectF thumbRect = new RectF();

    /**
     * Thickness of the bar across the scroll axis; onMeasure uses it as the preferred size on that
     * axis.
     */
    private int trackWidthPx;
    private int thumbMinLengthPx;
    private float cornerRadiusPx;

    /** Métricas reutilizadas para no crear garbage en onDraw() */
    private final ThumbMetrics thumbMetrics = new ThumbMetrics();

    /**
     * Scratch result of computeThumbMetrics; thumbTop is the thumb's start along the axis, which
     * is the top when vertical and the left edge when horizontal.
     */
    private static class ThumbMetrics {
        int thumbLen;
        float thumbTop;
    }

    @SuppressWarnings("unused")
    private boolean isDragging = false;

    public FastScrollerView(Context c) { super(c); init(); }
    public FastScrollerView(Context c, AttributeSet a) { super(c, a); init(); }
    public FastScrollerView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    /**
     * Sizes are given in dp and converted once here with the display density, so they are in
     * pixels from then on.
     */
    private void init() {
        thumbPaint.setColor(0xFF51C404);
        trackPaint.setColor(0x3333AA55);
        trackPaint.setStyle(Paint.Style.FILL);

        trackWidthPx = dp(18);
        thumbMinLengthPx = dp(48);
        cornerRadiusPx = dp(6);

        // Clickable and focusable so the view receives touches and performClick reaches
        // accessibility services.
        setClickable(true);
        setFocusable(true);
    }

    public void setOrientation(int orientation) {
        // A change triggers a new measure, because the thickness moves to the other axis, and a
        // redraw.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            requestLayout();
            postInvalidateOnAnimation();
        }
    }

    // API ATTACH + orientación ----------------------------------------------

    public void attachTo(View scrollable) { attachTo(scrollable, ORIENTATION_VERTICAL); }

    public void attachTo(View scrollable, int orientation) {
        // Removing the old target's listener first keeps a previously attached view from still
        // invalidating this one.
        detach();
        target = scrollable;
        this.orientation = orientation;

        if (target instanceof ScrollView) {
            // A View holds only one scroll-change listener, so this replaces any listener the
            // ScrollView already had.
            target.setOnScrollChangeListener((v, sx, sy, ox, oy) -> postInvalidateOnAnimation());
        } else if (target instanceof HorizontalScrollView) {
            target.setOnScrollChangeListener((v, sx, sy, ox, oy) -> postInvalidateOnAnimation());
        } else if (target instanceof RecyclerView) {
            ((RecyclerView) target).addOnScrollListener(rvScrollListener);
        }
        // Draws once right away so the thumb shows the current position before any scroll happens.
        postInvalidateOnAnimation();
    }

    /**
     * Removes the listener set in attachTo from the RecyclerView, ScrollView or
     * HorizontalScrollView.
     */
    public void detach() {
        // The RecyclerView case removes the same rvScrollListener instance that attachTo added, so
        // a second attach does not stack listeners.
        if (target instanceof RecyclerView) {
            ((RecyclerView) target).removeOnScrollListener(rvScrollListener);
        } else if (target instanceof ScrollView || target instanceof HorizontalScrollView) {
            // Clears the view's only scroll-change listener, whoever set it.
            target.setOnScrollChangeListener(null);
        }
        target = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detach();
    }

    // Medición / dibujo -----------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The thickness takes trackWidthPx as resolved against the spec; the length takes whatever
        // size the parent offers along the axis.
        if (orientation == ORIENTATION_VERTICAL) {
            int w = resolveSize(trackWidthPx, widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = resolveSize(trackWidthPx, heightMeasureSpec);
            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The track fills the whole view, so onDraw needs no padding math.
        trackRect.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null) return;

        canvas.drawRoundRect(trackRect, cornerRadiusPx, cornerRadiusPx, trackPaint);

        ThumbMetrics m = thumbMetrics;
        computeThumbMetrics(m);

        // The thumb spans the full thickness and covers only part of the scroll axis.
        if (orientation == ORIENTATION_VERTICAL) {
            thumbRect.set(0, m.thumbTop, getWidth(), m.thumbTop + m.thumbLen);
        } else {
            thumbRect.set(m.thumbTop, 0, m.thumbTop + m.thumbLen, getHeight());
        }
        canvas.drawRoundRect(thumbRect, cornerRadiusPx, cornerRadiusPx, thumbPaint);
    }

    // Interacción -----------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (target == null) return false;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents from intercepting the gesture while the thumb is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Jumps on the first touch, so tapping the track scrolls straight to that spot.
                jumpTo(axisCoord(e));
                return true;

            case MotionEvent.ACTION_MOVE:
                jumpTo(axisCoord(e));
                return true;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Lifting the finger counts as a click, which keeps accessibility click handling
                // consistent.
                performClick();
                return true;

            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Any other action, such as a second finger going down, is left to View's default
        // handling.
        return super.onTouchEvent(e);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private float axisCoord(MotionEvent e) {
        return orientation == ORIENTATION_VERTICAL ? e.getY() : e.getX();
    }

    /**
     * Centers the thumb under the finger. Example: axis 1000 px with a 200 px thumb leaves 800 px
     * available; a touch at 500 gives topPx 400 and a fraction of 0.5, and a touch at 50 clamps
     * topPx to 0.
     */
    private void jumpTo(float pos) {
        ThumbMetrics m = thumbMetrics;
        computeThumbMetrics(m);

        int axisLen = axisLength();
        float available = axisLen - m.thumbLen;
        // When the thumb fills the axis there is no room to move it and nothing to scroll.
        if (available <= 0) return;

        float topPx = Math.max(0, Math.min(pos - m.thumbLen / 2f, available));
        float norm = topPx / available;
        setScrollFractionSafe(norm);
        postInvalidateOnAnimation();
    }

    private int axisLength() {
        return orientation == ORIENTATION_VERTICAL ? getHeight() : getWidth();
    }

    private void setScrollFractionSafe(float fraction) {
        if (target == null) return;

        // Turns the fraction into a pixel offset. Example: range 3000 and extent 1000 give
        // maxOffset 2000, so a fraction of 0.5 scrolls to 1000.
        float f = Math.max(0f, Math.min(1f, fraction));

        final int range  = computeScrollRange(target, orientation);
        final int extent = computeScrollExtent(target, orientation);
        final int maxOffset = Math.max(0, range - extent);
        final int targetOffset = Math.round(maxOffset * f);

        try {
            if (target instanceof ScrollView) {
                ScrollView sv = (ScrollView) target;
                // Posting runs the scroll on the target's UI queue instead of inside the touch
                // dispatch.
                sv.post(() -> sv.scrollTo(0, targetOffset));

            } else if (target instanceof HorizontalScrollView) {
                HorizontalScrollView hsv = (HorizontalScrollView) target;
                hsv.post(() -> hsv.scrollTo(targetOffset, 0));

            } else if (target instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) target;

                // RecyclerView scrolls relatively here, so the code reads the current offset now
                // and posts the difference; that delta is fixed when it is computed, not when it
                // runs.
                final int current = computeScrollOffset(rv, orientation);
                final int delta   = targetOffset - current;

                rv.post(() -> {
                    try {
                        // Stopping any fling first keeps it from moving the list on after the
                        // jump.
                        rv.stopScroll();
                        if (orientation == ORIENTATION_VERTICAL) {
                            rv.scrollBy(0, delta);
                        } else {
                            rv.scrollBy(delta, 0);
                        }
                    } catch (Exception ignored) {}
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Example: axis 1000 px, range 4000, extent 1000 and offset 1500 give visibleLen 250; if the
     * minimum is smaller, thumbLen is 250, trackLen 750, maxOffset 3000, fraction 0.5 and thumbTop
     * 375.
     */
    private void computeThumbMetrics(ThumbMetrics out) {
        final int range  = computeScrollRange(target, orientation);
        final int extent = computeScrollExtent(target, orientation);
        final int offset = computeScrollOffset(target, orientation);

        final int axisLen = axisLength();
        final int maxOffset = Math.max(0, range - extent);

        // Longitud del pulgar acotada
        int visibleLen = (range > 0) ? (int) ((long) axisLen * extent / range) : axisLen;
        // The minimum length wins even over the axis length, and in that case trackLen clamps to 0
        // and the thumb sits at 0.
        int thumbLen = Math.max(thumbMinLengthPx, Math.min(visibleLen, axisLen));
        int trackLen = Math.max(0, axisLen - thumbLen);

        // With nothing to scroll the fraction is 0, which also avoids dividing by zero.
        float fraction = (maxOffset == 0) ? 0f :
                         (float) offset / maxOffset;

        float thumbTop = trackLen * fraction;

        out.thumbLen = thumbLen;
        out.thumbTop = thumbTop;
    }

    /**
     * The cast truncates, so fractional pixel results round down.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    // Helpers ---------------------------------------------------------------

    private final RecyclerView.OnScrollListener rvScrollListener = new RecyclerView.OnScrollListener() {
        // Kept as one field so detach can remove exactly the instance attachTo added.
        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            postInvalidateOnAnimation();
        }
    };

    /**
     * For ScrollView and HorizontalScrollView the range is the first child's size plus the padding
     * on that axis, and the orientation argument is ignored; any other view falls back to its
     * width.
     */
    private static int computeScrollRange(View v, int orientation) {
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            return (orientation == ORIENTATION_VERTICAL)
                    ? rv.computeVerticalScrollRange()
                    : rv.computeHorizontalScrollRange();
        } else if (v instanceof ScrollView) {
            ScrollView sv = (ScrollView) v;
            View child = sv.getChildCount() > 0 ? sv.getChildAt(0) : null;
            int childH = (child == null) ? 0 : Math.max(0, child.getHeight());
            int padTop = Math.max(0, sv.getPaddingTop());
            int padBot = Math.max(0, sv.getPaddingBottom());
            return Math.max(0, childH + padTop + padBot);
        } else if (v instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) v;
            View child = hsv.getChildCount() > 0 ? hsv.getChildAt(0) : null;
            int childW = (child == null) ? 0 : Math.max(0, child.getWidth());
            int padLeft = Math.max(0, hsv.getPaddingLeft());
            int padRight = Math.max(0, hsv.getPaddingRight());
            return Math.max(0, childW + padLeft + padRight);
        }
        return Math.max(0, v.getWidth());
    }

    /**
     * For the plain scroll containers the visible extent is the container's own height or width.
     */
    private static int computeScrollExtent(View v, int orientation) {
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            return (orientation == ORIENTATION_VERTICAL)
                    ? rv.computeVerticalScrollExtent()
                    : rv.computeHorizontalScrollExtent();
        } else if (v instanceof ScrollView) {
            return Math.max(0, v.getHeight());
        } else if (v instanceof HorizontalScrollView) {
            return Math.max(0, v.getWidth());
        }
        return Math.max(0, (orientation == ORIENTATION_VERTICAL)
                ? v.getHeight() : v.getWidth());
    }

    /**
     * Offsets are clamped at 0; a view of any other type always reports 0.
     */
    private static int computeScrollOffset(View v, int orientation) {
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            return (orientation == ORIENTATION_VERTICAL)
                    ? rv.computeVerticalScrollOffset()
                    : rv.computeHorizontalScrollOffset();
        } else if (v instanceof ScrollView) {
            return Math.max(0, ((ScrollView) v).getScrollY());
        } else if (v instanceof HorizontalScrollView) {
            return Math.max(0, ((HorizontalScrollView) v).getScrollX());
        }
        return 0;
    }
}
