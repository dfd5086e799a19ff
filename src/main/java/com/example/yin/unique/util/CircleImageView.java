/*
 * Renders the drawable into a bitmap the size of the view, then paints a circle filled from that
 * bitmap, so the corners outside the circle stay untouched. With no drawable, or before the view
 * has a size, it falls back to plain ImageView drawing.
 */
package com.example.yin.unique.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image cut to a circle.
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been measured
        // must not reach it.
        if (drawable == null || width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable is stretched to the whole view, so scaleType has no effect on this path.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The radius is half the shorter side, centred in the view: a 200x100 view gets a circle
        // of radius 50 at (100, 50).
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
    }
}
