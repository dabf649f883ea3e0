/*
 * Holds a flag that starts false; markSet makes it true, and nothing here clears it.
 */
package com.sellerio.lib.model;

public class ToggleFlag {
    private boolean flag = false;

    public void markSet() {
        flag = true;
    }

    public boolean isSet() {
        return flag;
    }

}
