/*
 * ImageView that sizes itself to its drawable's aspect ratio. onMeasure first finds the space left
 * after padding and, optionally, caps it by a fraction of a chosen ancestor's size. Then,
 * following the fit flags read from XML attributes in the constructor, it derives the missing
 * dimension (or both) from the drawable's intrinsic size and passes exact specs to
 * ImageView.onMeasure. With no drawable, no fit flag or no usable intrinsic size, it measures like
 * a plain ImageView.
 */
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
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit mask: bit 1 turns on fitWidth and bit 2 turns on fitHeight, so 3 sets both
        // and the default 0 sets neither.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // parentId names an ancestor whose size caps this view, and the default NO_ID turns the
        // cap off; both ratios default to 1.0.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled, and only after every attribute has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding, which goes negative if the
        // padding is larger than the spec.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // The ancestor cap applies only when a parentId is set and at least one ratio differs from
        // 1.0.
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Walks up the hierarchy to the first ancestor with the matching id; the break below
            // stops the search at that first match.
            for (View parent = (View)this.getParent(); parent != null; parent = (View)parent.getParent()) {
                if (parent.getId() == this.parentId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double newWidth;
                        double newHeight;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the
                        // ancestor's last measured width.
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
                        // The cap can only shrink the space. For example, an ancestor 400 px wide
                        // with widthRatio 0.5 and 20 px padding gives newWidth 180, which replaces
                        // an available width of 300 but leaves one of 150.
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
            // Scales the drawable uniformly to fit inside both dimensions. For example, 300x400
            // available and a 100x50 drawable give ratios 3 and 8; the smaller one, 3, yields
            // 300x150 plus padding, measured exactly. Adding 0.5 before the int cast rounds to the
            // nearest pixel.
            if (this.fitWidth && this.fitHeight) {
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so it falls back to default
                // measuring.
                if (dwidth > 0.0 && dheight > 0.0) {
                    final double wratio = Math.abs(width / dwidth);
                    final double hratio = Math.abs(height / dheight);
                    final double ratio = Math.min(wratio, hratio);
                    final int w = (int)(dwidth * ratio + 0.5) + paddingWidth;
                    final int h = (int)(dheight * ratio + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitWidth) {
                final double dwidth = d.getIntrinsicWidth();
                if (dwidth > 0.0) {
                    final double dheight = d.getIntrinsicHeight();
                    final int h = (int)(width * dheight / dwidth + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitHeight) {
                final double dheight = d.getIntrinsicHeight();
                if (dheight > 0.0) {
                    final double dwidth = d.getIntrinsicWidth();
                    final int w = (int)(dwidth * height / dheight + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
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
