/*
 * Contract for reading which list items are checked, checking or clearing all of them, and
 * switching multi-choice mode.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import java.util.List;

public interface ItemSelection
{
    public abstract boolean checkAll(boolean flag);

    public abstract int getCheckedCount();

    public abstract List getCheckedPositions();

    public abstract boolean isAllChecked();

    public abstract boolean isMultiChoiceMode();

    public abstract void setMultiChoiceMode(boolean flag);
}
