/*
 * A ViewPager that asks a view whose class name ends in ".TouchImageView" whether it can scroll
 * horizontally. While it can, that view keeps the drag and the pager does not change page.
 */
package cz.selravex.apidi.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager
{
    public ExtendedViewPager(Context context, AttributeSet attrs) 
    {super(context, attrs);}
     
    @Override
    public final boolean canScroll(View v, boolean checkV, int dir, int x, int y)
    {
        // Matching on the class name's suffix works in any package. The direction is negated
        // because ViewPager's dx sign is the opposite of canScrollHorizontally's convention.
        if(v.getClass().toString().endsWith(".TouchImageView"))
        {
            return v.canScrollHorizontally(-dir);//TouchImageView
        }
        else
        {
            return super.canScroll(v, checkV, dir, x, y);
        }
    }
}
