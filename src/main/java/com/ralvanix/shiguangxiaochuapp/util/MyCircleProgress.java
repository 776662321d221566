/*
 * Draws a circular gauge: a background ring, an arc sweeping clockwise from the bottom for
 * progress out of maxProgress, a fixed caption, a large percentage number and a smaller percent
 * sign. onMeasure stores the measured width, and onDraw uses it for both axes. One shared Paint is
 * reset before each element.
 */
package com.ralvanix.shiguangxiaochuapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvanix.shiguangxiaochuapp.R;

public class MyCircleProgress extends View {

    /**
     * Read as ints; maxProgress must be nonzero, since onDraw divides by it.
     */
    public int progress = 1;
    public int maxProgress = 100;
    public float strokeWidth = 30f;
    public float measuredWidth;
    public RectF arcBounds;
    public Paint paint;
    public Rect textBounds;

    public MyCircleProgress(@NonNull Context context) {
        this(context, null);
    }

    public MyCircleProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCircleProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setAntiAlias(true);
        arcBounds = new RectF();
        textBounds = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //圆环
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getContext().getColor(R.color.circle_bg));
        float center = measuredWidth / 2;
        // The radius is half the width less strokeWidth, which matches the arc oval, so the arc
        // lies on the ring.
        canvas.drawCircle(center, center, center - strokeWidth, paint);
        //进度
        paint.setColor(getContext().getColor(R.color.main_color));
        arcBounds.set(strokeWidth, strokeWidth, measuredWidth - strokeWidth, measuredWidth - strokeWidth);
        //startAngle - 起始角度 90使得从正下方开始绘制
        canvas.drawArc(arcBounds, 90f, progress * 360 / maxProgress, false, paint);

        String text = "土壤相对湿度";
        paint.setStrokeWidth(0);
        paint.setTextSize(40);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        paint.setColor(getContext().getColor(R.color.content4_text_color));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, center - textBounds.width() / 2, center - 90 + textBounds.height() / 2, paint);

        //文字
        text = "" + (progress * 100 / (maxProgress));
        paint.setStrokeWidth(0);
        paint.setTextSize(160);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // Letter spacing stays on the shared Paint, so it also applies to the caption in later
        // frames.
        paint.setLetterSpacing(0.001f);
        canvas.drawText(text, center - textBounds.width() / 2 - 40, center + 50 + textBounds.height() / 2, paint);

        paint.setStrokeWidth(0);
        paint.setTextSize(80);
        // Only the first digit's bounds at size 80 place the percent sign, at fixed pixel offsets
        // right of center.
        paint.getTextBounds(text, 0, 1, textBounds);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawText("%", center - textBounds.width() / 2 + 80, center + 75 + textBounds.height() / 2, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
    }
}
