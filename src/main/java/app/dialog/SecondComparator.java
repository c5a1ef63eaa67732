/*
 * Orders int arrays by element 1 alone, smallest first; arrays with equal element 1 compare as 0,
 * so a stable sort keeps their order.
 */
package app.dialog;

import java.util.Comparator;

public final class SecondComparator implements Comparator <int[]>
{
    /**
     * Always true, as set by the only constructor.
     */
    public final boolean ascending;
    public SecondComparator() { ascending = true; }

    @Override
    public final int compare(int array1[], int array2[])
    {
        if (ascending)
        {
            if (array1[1] > array2[1]) return  1;
            if (array1[1] < array2[1]) return -1;
        }
        
        else
        {
            if (array1[1] < array2[1]) return  1;
            if (array1[1] > array2[1]) return -1;
        }
        
        return 0;
    }
}
