/*
 * Orders int arrays by element 1, then by element 0 on a tie; e.g. {9,1} sorts before {0,2}, and
 * {1,2} before {3,2}.
 */
package app.dialog;

import java.util.Comparator;

public final class SecondThenFirstComparator implements Comparator <int[]>
{
    /**
     * Always true, as set by the only constructor.
     */
    public final boolean ascending;
    public SecondThenFirstComparator() { ascending = true; }

    @Override
    public final int compare(int array1[], int array2[])
    {
        if (ascending)
        {
            if (array1[1] > array2[1]) return  1;
            if (array1[1] < array2[1]) return -1; 
            if (array1[0] > array2[0]) return  1;
            if (array1[0] < array2[0]) return -1;
        }
        
        else
        {
            if (array1[1] < array2[1]) return  1;
            if (array1[1] > array2[1]) return -1;
            if (array1[0] < array2[0]) return  1;
            if (array1[0] > array2[0]) return -1;
        }
        
        return 0;
    }
}
