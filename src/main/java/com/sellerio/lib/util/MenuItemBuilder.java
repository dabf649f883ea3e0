package com.sellerio.lib.util;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Adds one item to a menu: an id, a title, an optional icon, shown in the overflow unless
 * showAsAction is asked.
 */
public class MenuItemBuilder {
    private final Menu menu;
    private int id = Menu.NONE;
    private int title;
    private int icon;
    private int showAsAction = MenuItem.SHOW_AS_ACTION_NEVER;

    public MenuItemBuilder(Menu menu) {
        this.menu = menu;
    }

    public MenuItemBuilder withId(int id) {
        this.id = id;
        return this;
    }

    public MenuItemBuilder withTitle(int title) {
        this.title = title;
        return this;
    }

    public MenuItemBuilder withIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public MenuItemBuilder showAsAction() {
        this.showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        return this;
    }

    public MenuItem build() {
        MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, title);
        if (icon != 0) {
            item.setIcon(icon);
        }
        item.setShowAsAction(showAsAction);
        return item;
    }
}
