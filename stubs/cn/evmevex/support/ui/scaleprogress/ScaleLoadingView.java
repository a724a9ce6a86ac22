/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.ui.scaleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A spinner of dots that grow and shrink in turn, coloured from colorStart to colorEnd.
 */
public class ScaleLoadingView extends View {

    private final int size;
    private final int dots;
    private final Paint[] paints;
    private int step;

    public ScaleLoadingView(Context context, int size, int strokeWidth, int dots, int colorStart, int colorEnd) {
        super(context);
        this.size = size;
        this.dots = dots;
        paints = new Paint[dots];
        for (int i = 0; i < dots; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            paints[i].setStrokeWidth(strokeWidth);
            paints[i].setColor(blend(colorStart, colorEnd, dots > 1 ? i / (float) (dots - 1) : 0f));
        }
    }

    private static int blend(int from, int to, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xff;
            int b = (to >>> shift) & 0xff;
            result |= ((int) (a + (b - a) * t) & 0xff) << shift;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = size / 2f;
        float dotRadius = radius / (dots + 1);
        for (int i = 0; i < dots; i++) {
            double angle = 2 * Math.PI * i / dots;
            float scale = ((i + step) % dots + 1) / (float) dots;
            canvas.drawCircle((float) (radius + (radius - dotRadius) * Math.cos(angle)),
                    (float) (radius + (radius - dotRadius) * Math.sin(angle)), dotRadius * scale, paints[i]);
        }
        step = (step + 1) % dots;
        postInvalidateDelayed(120);
    }
}
