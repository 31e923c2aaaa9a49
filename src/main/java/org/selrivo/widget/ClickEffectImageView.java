/*
 * Tints the image's drawable with maskColor while a finger is down and calls performClick on
 * release only if the finger never left the view's bounds. ACTION_DOWN applies the tint and
 * records the bounds, ACTION_MOVE clears the tint and sets m_bOutOf once the finger leaves, and UP
 * or CANCEL clear it.
 */
package org.selrivo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elvorio.wsy.R;

public class ClickEffectImageView extends ImageView {

    private Rect rect;
    boolean m_bOutOf = false;

    public ClickEffectImageView(final Context context) {
        super(context);
    }

    public ClickEffectImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ClickEffectImageView);
        if (attributes != null) {
            // Only this constructor reads the attribute; the others keep the 0x30000000 default.
            maskColor = attributes.getColor(0, maskColor);
        }
    }

    public ClickEffectImageView(final Context context, final AttributeSet attrs, final int deffStyle) {
        super(context, attrs, deffStyle);
    }

    public int maskColor = 0x30000000;

    public void setMaskColor(int mc) {
        maskColor = mc;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Without a drawable there is nothing to tint, so touches are left unconsumed.
        if(getDrawable()==null)
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getDrawable().setColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP);//设置颜色和模式
                invalidate();//重绘刷新显示

                // remember the view bounds to detect when the finger leaves it
                int left = getLeft();
                int top = getTop();
                int right = getRight();
                int bottom = getBottom();
                // Bounds are in parent coordinates, matching the converted touch point in
                // ACTION_MOVE.
                rect = new Rect(left, top, right, bottom);
                m_bOutOf = false;
                return true;
            case MotionEvent.ACTION_UP:
                getDrawable().clearColorFilter();
                invalidate();
                if(!m_bOutOf)
                    performClick();
                return true;
            case MotionEvent.ACTION_MOVE:
                if(m_bOutOf)
                    return false;
                // event x and y are view-local, so adding getLeft and getTop converts them: with
                // left 100 and x -5, the point 95 falls outside.
                if (!rect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())) {
                    getDrawable().clearColorFilter();
                    invalidate();
                    m_bOutOf = true;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                getDrawable().clearColorFilter();
                invalidate();
                return true;
        }
        // Other actions are not consumed.
        return false;
    }
}
