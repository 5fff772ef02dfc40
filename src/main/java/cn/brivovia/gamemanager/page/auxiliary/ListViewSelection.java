/*
 * Adapts a ListView's choice mode and checked-position array to ItemSelection. Each query first
 * calls isMultiChoiceMode, then reads the adapter count and the view's SparseBooleanArray of
 * checked positions. checkAll writes into that same array, so later counts and position lists
 * reflect its changes.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.util.SparseBooleanArray;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ListViewSelection
    implements ItemSelection
{

    private ListView listView;

    public ListViewSelection(ListView listview)
    {
        listView = listview;
    }

    /**
     * Counts only positions below the adapter count; with three items and positions 0 and 2 set,
     * it returns 2.
     */
    public int getCheckedCount()
    {
        int i = 0;
        if(isMultiChoiceMode())
        {
            ListAdapter listadapter = listView.getAdapter();
            if(listadapter != null && listadapter.getCount() != 0)
            {
                SparseBooleanArray sparsebooleanarray = listView.getCheckedItemPositions();
                int j = listadapter.getCount();
                for(int k = 0; k < j; k++)
                    if(sparsebooleanarray.get(k))
                        i++;
            }
        }
        return i;
    }

    /**
     * Positions come back in ascending order; the list is empty when no choice mode is set or the
     * adapter is null or empty.
     */
    public List getCheckedPositions()
    {
        ArrayList arraylist = null;
        if(!isMultiChoiceMode())
        {
            arraylist = new ArrayList(0);
        } else
        {
            ListAdapter listadapter = listView.getAdapter();
            if(listadapter == null || listadapter.getCount() == 0)
            {
                arraylist = new ArrayList(0);
            } else
            {
                SparseBooleanArray sparsebooleanarray = listView.getCheckedItemPositions();
                int i = listadapter.getCount();
                arraylist = new ArrayList(i);
                for(int j = 0; j < i; j++)
                    if(sparsebooleanarray.get(j))
                        arraylist.add(Integer.valueOf(j));

            }
        }
        return arraylist;
    }

    /**
     * With an empty adapter both counts are 0, so this returns true.
     */
    public boolean isAllChecked()
    {
        boolean flag = false;
        if(isMultiChoiceMode())
        {
            ListAdapter listadapter = listView.getAdapter();
            if(listadapter != null && listadapter.getCount() == getCheckedCount())
                flag = true;
        }
        return flag;
    }

    /**
     * False clears every checked position; true sets positions 0 to count minus one. Returns false
     * when no choice mode is active, or when true is asked in single-choice mode.
     */
    public boolean checkAll(boolean flag)
    {
        boolean flag1 = false;
        if(isMultiChoiceMode())
        {
            SparseBooleanArray sparsebooleanarray = listView.getCheckedItemPositions();
            if(!flag)
            {
                sparsebooleanarray.clear();
                flag1 = true;
            } else
            if(listView.getChoiceMode() != 1)
            {
                // Checking every row is skipped in single-choice mode
                ListAdapter listadapter = listView.getAdapter();
                if(listadapter != null)
                {
                    int i = listadapter.getCount();
                    for(int j = 0; j < i; j++)
                        sparsebooleanarray.put(j, true);
                }
                flag1 = true;
            }
        }
        return flag1;
    }

    /**
     * Mode 2 is multiple choice and 0 is none; a list already in single-choice mode stays
     * unchanged when enabling.
     */
    public void setMultiChoiceMode(boolean flag)
    {
        if(flag && !isMultiChoiceMode())
            listView.setChoiceMode(2);
        else
        if(!flag && isMultiChoiceMode())
            listView.setChoiceMode(0);
    }

    /**
     * Any non-zero mode counts, so single choice (1) passes too.
     */
    public boolean isMultiChoiceMode()
    {
        boolean flag = false;
        if(listView.getChoiceMode() != 0)
            flag = true;
        return flag;
    }
}
