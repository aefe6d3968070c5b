package com.drarivex.contentbase.ui.views.snappyAlignedRecycler;

/**
 * Joins aligning recycler views, so scrolling one scrolls the others by as many items.
 */
public class AlignmentManager
{
    /**
     * Joins the first count of the given views to each other.
     */
    public static void join(int count, AligningRecyclerView... views)
    {
        int n = Math.min(count, views.length);
        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < n; j++)
            {
                views[i].join(views[j]);
            }
        }
    }
}
