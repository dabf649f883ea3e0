/*
 * Reports a picked group to the ItemClickListener as the group argument, with chat and user null;
 * without a listener set the pick is ignored.
 */
package com.sellerio.lib.activity.events;

import com.sellerio.lib.activity.group.GroupSelectionBase;
import com.sellerio.lib.data.model.Group;

public class GroupClickHandler extends GroupSelectionBase {

    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void openGroup(Group item) {
        if (listener != null) {
            listener.onItemClick(null, null, item);
        }
    }
}
