/*
 * Orders int arrays by element 0, and by element 1 when element 0 ties; e.g. {1,5} sorts before
 * {2,0}, and {1,2} before {1,3}. Arrays must have at least two elements.
 */
package app.dialog;

import java.util.Comparator;

public final class FirstThenSecondComparator implements Comparator <int[]>
{
    /**
     * Always true, as set by the only constructor.
     */
    public final boolean ascending;
    public FirstThenSecondComparator() { ascending = true; }

    @Override
    public final int compare(int array1[], int array2[])
    {
        if (ascending)
        {
            if (array1[0] > array2[0]) return  1;
            if (array1[0] < array2[0]) return -1;
            if (array1[1] > array2[1]) return  1;
            if (array1[1] < array2[1]) return -1;
        }
        
        else
        {
            if (array1[0] < array2[0]) return  1;
            if (array1[0] > array2[0]) return -1;
            if (array1[1] < array2[1]) return  1;
            if (array1[1] > array2[1]) return -1;
        }
        
        return 0;
    }
}
