/*
 * Draws map marker icons and caches them by hue and port count, so each pair is drawn and
 * converted once per instance. getBitmapDescriptor is synchronized, so concurrent callers share
 * one map.
 */
package com.alvonix.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Map pins: a drop in the station's hue with its port count written in it, drawn once per hue and count.
 */
public class BitmapDescriptorCache {

    /**
     * Pin size in dp, converted to pixels with the display density.
     */
    private static final float PIN_WIDTH_DP = 32f;
    private static final float PIN_HEIGHT_DP = 44f;

    private final Map<String, BitmapDescriptor> _descriptors = new HashMap<>();

    public synchronized BitmapDescriptor getBitmapDescriptor(float hue, int portCount, Resources resources) {
        // The key joins the float hue and the count, for example "120.0:3".
        String key = hue + ":" + portCount;
        BitmapDescriptor descriptor = _descriptors.get(key);
        if (descriptor == null) {
            descriptor = BitmapDescriptorFactory.fromBitmap(drawPin(hue, portCount, resources));
            _descriptors.put(key, descriptor);
        }
        return descriptor;
    }

    private Bitmap drawPin(float hue, int portCount, Resources resources) {
        float density = resources.getDisplayMetrics().density;
        int width = Math.round(PIN_WIDTH_DP * density);
        int height = Math.round(PIN_HEIGHT_DP * density);
        // With density 2 the bitmap is 64 by 88 px and the radius is 32.
        float radius = width / 2f;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // round head with a point at the bottom centre (the marker's anchor)
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Full saturation at 0.9 brightness, so the hue alone sets the colour.
        fill.setColor(Color.HSVToColor(new float[] { hue, 1f, 0.9f }));
        Path pin = new Path();
        pin.addCircle(radius, radius, radius, Path.Direction.CW);
        // Tail from (0.3r, 1.6r) to the bottom centre and on to (1.7r, 1.6r); with r = 32 that
        // runs from (9.6, 51.2) to (32, 88).
        pin.moveTo(radius * 0.3f, radius * 1.6f);
        pin.lineTo(radius, height);
        pin.lineTo(radius * 1.7f, radius * 1.6f);
        pin.close();
        canvas.drawPath(pin, fill);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        // Text height equals the radius, so the count fills about half the head.
        text.setTextSize(radius);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs are centred on the head's centre.
        float baseline = radius - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(String.valueOf(portCount), radius, baseline, text);

        return bitmap;
    }
}
