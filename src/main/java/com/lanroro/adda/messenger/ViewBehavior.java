package com.lanroro.adda.messenger;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ViewBehavior extends CoordinatorLayout.Behavior<HeaderView> {
    /**
     * Records the visibility this behavior last set below API 21, so setVisibility is called only
     * on a transition.
     */
    private boolean wasHidden;
    private Context context;
    /**
     * Pixel margins from dimension resources; zero means not yet loaded.
     */
    private int startMarginLeft, startMarginBottom, endMarginLeft, endMarginRight;

    /**
     * This two-argument constructor lets a layout attach the behavior from XML; attrs is not read.
     */
    public ViewBehavior(Context context, AttributeSet attrs){
        this.context = context;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, HeaderView child, View dependency) {
        // Any AppBarLayout sibling triggers onDependentViewChanged whenever it moves or resizes.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, HeaderView child, View dependency) {
        loadDimens(child, dependency);

        int maxScroll = ((AppBarLayout)dependency).getTotalScrollRange();
        // The app bar's y runs from 0 down to -maxScroll as it collapses, so this fraction runs
        // from 0 (expanded) to 1 (collapsed). Example: maxScroll 300 and y -150 give 0.5.
        float percentage = Math.abs(dependency.getY()) / (float)maxScroll;

        // Example: bar height 400, y -150, header 50, action bar 56, startMarginBottom 20,
        // percentage 0.5 give 400 - 150 - 50 - 6 * 0.5 / 2 - 20 * 0.5 = 188.5.
        float childPosition = dependency.getHeight()
                + dependency.getY()
                - child.getHeight()
                - (getActionBarSize() - child.getHeight()) * percentage / 2
                - startMarginBottom * (1F - percentage);

        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)child.getLayoutParams();
        // The left margin grows linearly from startMarginLeft to startMarginLeft + endMarginLeft.
        // Example: 16 and 48 at 0.5 give 24 + 16 = 40; the cast truncates fractions.
        lp.leftMargin = (int)(endMarginLeft * percentage) + startMarginLeft;
        lp.rightMargin = endMarginRight;

        child.setLayoutParams(lp);
        child.setY(childPosition);

        // Below API 21 the header is set GONE only at exactly full collapse and shown again as
        // soon as the bar opens at all.
        if(Build.VERSION.SDK_INT < 21){
            if(wasHidden && percentage < 1){
                child.setVisibility(View.VISIBLE);
                wasHidden = false;
            } else if(!wasHidden && percentage == 1){
                child.setVisibility(View.GONE);
                wasHidden = true;
            }
        }

        // Returning true tells CoordinatorLayout that the child's position or size changed.
        return true;
    }

    private void loadDimens(HeaderView child, View dependency){
        // Zero is the "not loaded" mark, so a dimension that resolves to 0 is looked up again on
        // every call.
        if (startMarginLeft == 0)
            startMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_left);

        if (endMarginLeft == 0)
            endMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_left);

        if (startMarginBottom == 0)
            startMarginBottom = context.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);

        if (endMarginRight == 0)
            endMarginRight = context.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_right);

    }

    public int getActionBarSize(){
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's actionBarSize and converts it to pixels; a theme without the
        // attribute gives 0.
        if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        else
            return 0;
    }
}
