/*
 * An ImageView that, while being measured, can first cap its available space at a fraction of a
 * chosen ancestor's size and then size one or both sides to match the drawable's intrinsic aspect
 * ratio. The constructor reads an adjust bit mask, an ancestor id and two ratios from styled
 * attributes. onMeasure uses them to replace the incoming measure specs with EXACTLY specs before
 * handing off to ImageView.onMeasure.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bit 1 of the adjust attribute; adjustWidth comes from bit 2, so an adjust value of
     * 3 sets both and fits the image inside the box.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * View.NO_ID turns the ancestor cap off.
     */
    private final int parentViewId;
    /**
     * Both ratios default to 1.0, and the ancestor cap runs only when at least one of them differs
     * from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        
        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Example: adjust = 3 gives 3 & 1 = 1 here and 3 & 2 = 2 on the next line, so both flags
        // are true.
        adjustHeight = (values.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (values.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentViewId = values.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute has been read into a final field, so the TypedArray can go back to the
        // pool.
        values.recycle();
    }
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // The spec size is used whatever its mode, minus padding, so these are the content-area
        // limits.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        if((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // Walks up the ancestors and stops at the first one whose id matches, or at the root,
            // whose parent is no View.
            for(View parent = (getParent() instanceof View)? (View)getParent(): null; parent != null;
                parent = (parent.getParent() instanceof View)? (View)parent.getParent(): null)
                if(parent.getId() == parentViewId)
                {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					
					if(params != null)
					{
						double parentWidth = 0.0;
						double parentHeight = 0.0;
						
						// A fixed layout size is used when positive; MATCH_PARENT, WRAP_CONTENT or
						// 0 fall back to the ancestor's last measured size. Example: width 400,
						// ratio 0.5, padding 20 gives 180.
						if(params.width > 0)
							parentWidth = (params.width * widthRatio) - paddingWidth;
						else parentWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						if(params.height > 0)
							parentHeight = (params.height * heightRatio) - paddingHeight;
						else parentHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
						
						// The cap only shrinks the limit, and a non-positive ancestor size leaves
						// it alone.
						if((parentWidth > 0.0) && (maxWidth > parentWidth))
							maxWidth = parentWidth;
						if((parentHeight > 0.0) && (maxHeight > parentHeight))
							maxHeight = parentHeight;
					}
					
                    break;
                }
        }
        
        
        final Drawable d = this.getDrawable();
        
        
        if(d != null)
        {
			if(adjustHeight && adjustWidth)
			{
				final double imageWidth = d.getIntrinsicWidth();
				final double imageHeight = d.getIntrinsicHeight();
				
				if((imageWidth > 0.0) && (imageHeight > 0.0))
				{
					// The smaller scale makes the image fit both limits. Example: limits 300x300
					// and image 200x100 give scales 1.5 and 3, so the result is 300x150 plus
					// padding.
					final double scaleWidth = Math.abs(maxWidth / imageWidth);
					final double scaleHeight = Math.abs(maxHeight / imageHeight);
					final double scale = Math.min(scaleWidth, scaleHeight);
					
					// Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
					final int sizeWidth = (int)(0.5 + (imageWidth * scale)) + paddingWidth;
					final int sizeHeight = (int)(0.5 + (imageHeight * scale)) + paddingHeight;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.EXACTLY);
				}
			}
            else if(adjustHeight)
            {
                // The height follows the width limit and the width spec is left as it is. Example:
                // maxWidth 300 and image 200x100 give a height of 150 plus padding.
                final double width = d.getIntrinsicWidth();
                
                if(width > 0.0)
                {
                    final int adjustedHeight = (int)(0.5 + (maxWidth * d.getIntrinsicHeight() / width)) + paddingHeight;
                    
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY);
                }
            }
            else if(adjustWidth)
            {
                // The mirror case: the width follows the height limit, and a zero intrinsic height
                // skips it.
                final double height = d.getIntrinsicHeight();
                
                if(height > 0.0)
                {
                    final int adjustedWidth = (int)(0.5 + (maxHeight * d.getIntrinsicWidth() / height)) + paddingWidth;
                    
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY);
                }
            }
        }
        
        // With no drawable, or an intrinsic size of zero or less, the original specs reach
        // ImageView unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
