/*
 * Draws one timeline node: a vertical connector and a dot 12 dp from the top. The first marker's
 * line starts at the dot, and its dot is blue. setLast stops the line at the dot, so a marker that
 * is both first and last shows only the dot.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;

final class AssetTimelineMarker extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean first;
    private boolean last;

    AssetTimelineMarker(Context context, boolean first) {
        super(context);
        this.first = first;
        // Decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setLast(boolean last) {
        this.last = last;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float center = getWidth() / 2f;
        float dotY = 12f * density;

        paint.setColor(0xFFDCE3EA);
        paint.setStrokeWidth(2f * density);
        // Density scales the dp values: at density 2 the dot sits 24 px down and the line is 4 px
        // wide.
        canvas.drawLine(center, first ? dotY : 0, center,
                last ? dotY : getHeight(), paint);

        paint.setColor(first ? 0xFF1976D2 : 0xFF90A4AE);
        canvas.drawCircle(center, dotY, 4f * density, paint);
    }
}
