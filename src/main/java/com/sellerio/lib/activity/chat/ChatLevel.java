/*
 * Four ordered chat levels, LEVEL0 through LEVEL3, carrying no data.
 */
package com.sellerio.lib.activity.chat;

public enum ChatLevel {
    LEVEL0,
    LEVEL1,
    LEVEL2,
    LEVEL3,
}
