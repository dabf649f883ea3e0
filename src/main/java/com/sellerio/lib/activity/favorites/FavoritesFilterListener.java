/*
 * Callback that receives each search query entered for filtering favorites.
 */
package com.sellerio.lib.activity.favorites;

public interface FavoritesFilterListener {
    void onQuery(String query);
}
