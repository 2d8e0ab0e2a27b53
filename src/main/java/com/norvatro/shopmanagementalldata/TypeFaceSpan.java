package com.norvatro.shopmanagementalldata;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypeFaceSpan extends MetricAffectingSpan {
    /** An <code>LruCache</code> for typefaces. */
    private LruCache<String, Typeface> sTypefaceCache =
           new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    /**
     * Applies the given {@link Typeface} to the spanned text.
     */
    public TypeFaceSpan(Typeface typeface) {
    	mTypeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);

        // Note: This flag is required for proper typeface rendering
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        // Note: This flag is required for proper typeface rendering
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
