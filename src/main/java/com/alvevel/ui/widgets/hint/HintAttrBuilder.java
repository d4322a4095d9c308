/*
 * Collects the text, colours, paddings, hint icon, width limits and StyleAdapter that a
 * HintTextView draws with, starting from constructor defaults changed through chainable setters.
 * Building runs the adapter's prepareLayout on this object, which lays out the text and may write
 * the width back, then hands the same object to the view. The view keeps this object itself, not
 * copies of its fields.
 */
package com.alvevel.ui.widgets.hint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;

import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;

/**
 * HintView参数构造者
 */
public class HintAttrBuilder {
    Context context;
    CharSequence text;
    int textColor;
    int lineSpacing;
    int bgColor;
    int bgPadding;
    final Paint textPaint;
    Drawable hintDrawable;
    float hintLocation;
    StyleAdapter styleAdapter;
    int horizontalPadding;
    int verticalPadding;
    /**
     * Integer.MAX_VALUE means the measured text width is not capped.
     */
    int maxWidth = Integer.MAX_VALUE;
    int minWidth;
    /**
     * -1 asks prepareLayout to measure the text and fill this in; minWidth, maxWidth and width are
     * stored as given, unlike the sizes and paddings that setters pass through DisplayUtil.toPx.
     */
    int width = -1;
    Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    int hintOffset = 1;

    public HintAttrBuilder(Context context) {
        this.context = context;
        this.text = "";
        this.textColor = ContextCompat.getColor(context, R.color.main_orange);
        this.bgColor = Color.WHITE;
        this.bgPadding = DisplayUtil.toPx(10, context);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtil.toPx(15, this.context));
        horizontalPadding = DisplayUtil.toPx(8, context);
        verticalPadding = DisplayUtil.toPx(4, context);

        hintDrawable = context.getResources().getDrawable(R.drawable.icon_hint);
        hintDrawable.setBounds(0, 0, hintDrawable.getIntrinsicWidth(), hintDrawable.getIntrinsicHeight());
        hintLocation = 0.5f;

        // The default adapter; setStyleAdapter replaces it before build.
        styleAdapter = new BottomMultiStyleAdapter();
    }

    public HintAttrBuilder setText(CharSequence text){
        this.text = text;
        return this;
    }

    public HintAttrBuilder setTextSize(int size){
        textPaint.setTextSize(DisplayUtil.toPx(size, this.context));
        return this;
    }

    public HintAttrBuilder setTextColor(int color){
        this.textColor = color;
        return this;
    }

    public HintAttrBuilder setLineSpace(int px){
        this.lineSpacing = DisplayUtil.toPx(px, this.context);
        return this;
    }

    /**
     * The radius value is converted by DisplayUtil.toPx and stored in bgPadding.
     */
    public HintAttrBuilder setBg(int color, int radius){
        this.bgColor = color;
        this.bgPadding = DisplayUtil.toPx(radius, this.context);
        return this;
    }

    public HintAttrBuilder setHintLocation(float location) {
        this.hintLocation = location;
        return this;
    }

    public HintAttrBuilder setHint(int resId){
        this.hintDrawable = context.getResources().getDrawable(resId);
        hintDrawable.setBounds(0, 0, hintDrawable.getIntrinsicWidth(), hintDrawable.getIntrinsicHeight());
        return this;
    }

    public HintAttrBuilder setPadding(int horizontal, int vertical) {
        this.horizontalPadding = DisplayUtil.toPx(horizontal, this.context);
        this.verticalPadding = DisplayUtil.toPx(vertical, this.context);
        return this;
    }
    public HintAttrBuilder setMinWidth(int width) {
        this.minWidth = width;
        return this;
    }

    public HintAttrBuilder setMaxWidth(int width) {
        this.maxWidth = width;
        return this;
    }

    public HintAttrBuilder setStyleAdapter(StyleAdapter adapter) {
        styleAdapter = adapter;
        return this;
    }

    public HintAttrBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public HintAttrBuilder setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public HintAttrBuilder setHintOffset(int offset) {
        this.hintOffset = offset;
        return this;
    }

    /**
     * After the first build, width holds the measured value instead of -1, so building again with
     * new text keeps the old wrap width unless setWidth(-1) is called first.
     */
    public HintTextView build(HintTextView hintTextView) {
        styleAdapter.prepareLayout(this);
        hintTextView.bindBuilder(this);
        return hintTextView;
    }

    /**
     * Same as build(HintTextView) but creates the view from the builder's context.
     */
    public HintTextView build() {
        HintTextView hintTextView = new HintTextView(context);
        styleAdapter.prepareLayout(this);
        hintTextView.bindBuilder(this);
        return hintTextView;
    }
}
