/*
 * Colors a toolbar's title, subtitle, overflow icon and menu items with one foreground color,
 * using a second color for disabled items. It walks the top-level menu and one level of submenus.
 * For each item it tints a bitmap icon and replaces the title with a copy colored by a span.
 */
package com.sellerio.lib.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class ToolbarTinter {
  public static void tintToolbar(Toolbar toolbar, int fg, int disabledFg) {
    toolbar.setTitleTextColor(fg);
    toolbar.setSubtitleTextColor(fg);
    // The overflow icon lives on the first direct ActionMenuView child; without one, that step is
    // skipped.
    ActionMenuView menuView = ViewUtils.findChildOfType(toolbar, ActionMenuView.class);
    if (menuView != null) {
      Drawable overflowIcon = menuView.getOverflowIcon();
      if (overflowIcon != null) {
        ViewUtils.tintDrawable(overflowIcon, fg);
      }
    }
    Menu menu = toolbar.getMenu();
    for (int i = 0, len = menu.size(); i < len; i++) {
      MenuItem menuItem = menu.getItem(i);
      tintMenuItem(menuItem, fg, disabledFg);
      if (menuItem.hasSubMenu()) {
        SubMenu subMenu = menuItem.getSubMenu();
        // Only one submenu level is visited; deeper submenus keep their colors.
        for (int j = 0; j < subMenu.size(); j++) {
          tintMenuItem(subMenu.getItem(j), fg, disabledFg);
        }
      }
    }
  }

  public static void tintMenuItem(MenuItem menuItem, int fg, int disabledFg) {
    // Enabled state picks the color, so disabled items get disabledFg for both icon and title.
    fg = menuItem.isEnabled() ? fg : disabledFg;
    Drawable icon = menuItem.getIcon();
    // Only BitmapDrawable icons are tinted; other drawable types keep their colors.
    if (icon != null && icon instanceof BitmapDrawable) {
      ViewUtils.tintDrawable(icon, fg);
    }
    CharSequence title = menuItem.getTitle();
    SpannableString s = new SpannableString(title);
    // The span covers the whole title, replacing whatever color it showed before.
    s.setSpan(new ForegroundColorSpan(fg), 0, title.length(), 0);
    menuItem.setTitle(s);
  }
}
