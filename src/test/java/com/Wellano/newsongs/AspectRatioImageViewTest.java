/*
 * Every view gets a 200 by 100 drawable, a 2:1 ratio, and is measured with exact 300 by 300 specs,
 * so each expected size traces from those numbers. The view helper builds it from a Robolectric
 * attribute set. It adds widthRatio and a parent id only when a ratio is given.
 */
package com.Wellano.newsongs;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * AspectRatioImageView sizes itself from its drawable's aspect ratio, by its attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void eachAdjustModeFollowsTheDrawablesRatio()
    {
        // height keeps the width at 300 and sets the height to 150. width keeps the height at 300
        // and sets the width to 600. Both together fit inside at 300 by 150.
        assertSize(300, 150, measure(view("height", null), 300, 300));
        assertSize(600, 300, measure(view("width", null), 300, 300));
        assertSize(300, 150, measure(view("height|width", null), 300, 300));
    }

    @Test
    public void aParentCapsTheSizeByItsRatio()
    {
        FrameLayout parent = new FrameLayout(activity);
        // The id matches the @id/recycler the view is given as parentViewId.
        parent.setId(R.id.recycler);
        AspectRatioImageView image = view("height|width", "0.5");
        parent.addView(image);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));

        // The parent's 400 times the ratio 0.5 caps the width at 200, and the 2:1 ratio then gives
        // a height of 100.
        assertSize(200, 100, measure(image, 300, 300));
    }

    @Test
    public void aParentIdThatNoAncestorHoldsLeavesTheAvailableSize()
    {
        AspectRatioImageView image = view("height|width", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(image);

        // With no ancestor holding that id, no cap applies and the size is the same as without a
        // ratio.
        assertSize(300, 150, measure(image, 300, 300));
    }

    private AspectRatioImageView view(String adjust, String widthRatio)
    {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null)
            attributes.addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, "@id/recycler");

        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static View measure(View view, int width, int height)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view)
    {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }
}
