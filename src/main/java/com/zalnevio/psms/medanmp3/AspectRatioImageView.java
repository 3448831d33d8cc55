package com.zalnevio.psms.medanmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean fitWidth, fitHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.AspectRatioImageView, defStyle, 0);
        this.fitWidth = (a.getInt(0, 0) & 1) == 1;
        this.fitHeight = (a.getInt(0, 0) & 2) == 2;
        this.parentId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int mWidthMode = android.view.View.MeasureSpec.getMode(widthMeasureSpec);
        final int mHeightMode = android.view.View.MeasureSpec.getMode(heightMeasureSpec);
        final int mWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        final int mHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        double width = -1, height = -1;
        int paddingWidth = -1, paddingHeight = -1;
        paddingWidth = getPaddingLeft() + getPaddingRight();
        paddingHeight = getPaddingTop() + getPaddingBottom();
        width = android.view.View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        height = android.view.View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            for (View parent = (View)this.getParent(); parent != null; parent = (View)parent.getParent()) {
                if (parent.getId() == this.parentId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double newWidth = -1.0;
                        double newHeight = -1.0;
                        if (params.width > 0) {
                            newWidth = params.width * this.widthRatio - paddingWidth;
                        }
                        else {
                            newWidth = parent.getMeasuredWidth() * this.widthRatio - paddingWidth;
                        }
                        if (params.height > 0) {
                            newHeight = params.height * this.heightRatio - paddingHeight;
                        }
                        else {
                            newHeight = parent.getMeasuredHeight() * this.heightRatio - paddingHeight;
                        }
                        if (newHeight > 0.0 && height > newHeight) {
                            height = newHeight;
                        }
                        if (newWidth > 0.0 && width > newWidth) {
                            width = newWidth;
                        }
                    }
                    break;
                }
            }
        }
        final Drawable d = this.getDrawable();
        if (d != null) {
            if (this.fitWidth && this.fitHeight) {
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();
                if (dwidth > 0.0 && dheight > 0.0) {
                    final double wratio = Math.abs(width / dwidth);
                    final double hratio = Math.abs(height / dheight);
                    final double ratio = Math.min(wratio, hratio);
                    final int w = (int)(dwidth * ratio + 0.5) + paddingWidth;
                    final int h = (int)(dheight * ratio + 0.5) + paddingHeight;
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitWidth) {
                final double dwidth = d.getIntrinsicWidth();
                if (dwidth > 0.0) {
                    final double dheight = d.getIntrinsicHeight();
                    final int h2 = (int)(width * dheight / dwidth + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, android.view.View.MeasureSpec.makeMeasureSpec(h2, android.view.View.MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitHeight) {
                final double dheight = d.getIntrinsicHeight();
                if (dheight > 0.0) {
                    final double dwidth = d.getIntrinsicWidth();
                    final int w2 = (int)(dwidth * height / dheight + 0.5) + paddingWidth;
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(w2, android.view.View.MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
