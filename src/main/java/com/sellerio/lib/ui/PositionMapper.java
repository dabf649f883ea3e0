/*
 * Turns an index n into a position; ListLoader holds one of these.
 */
package com.sellerio.lib.ui;

public interface PositionMapper {
    public int mapPosition(int n);
}
