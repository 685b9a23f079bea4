/*
 * Wraps support-library menu items in MenuItemWrapperICS objects and caches each wrapper against
 * its original item, so wrapping the same item again returns the same wrapper. The cache map is
 * created lazily on the first wrap, which is why every removal method first checks it for null.
 * Removal matches on the wrapped item's group id or item id, and clearCaches empties the map so
 * the next wrap builds a fresh wrapper. The held Context is passed into every new wrapper.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;

abstract class MenuWrapperBase {
    /**
     * Keys are the SupportMenuItem instances and values their wrappers; it stays null until the
     * first SupportMenuItem is wrapped.
     */
    private SimpleArrayMap menuItems;
    final Context context;
    private SimpleArrayMap subMenus;

    MenuWrapperBase(Context context) {
        this.context = context;
    }

    /**
     * Items that are not SupportMenuItems pass through unchanged. Each one gets one wrapper, created on first
     * request and returned again on later calls.
     */
    final MenuItem wrapMenuItem(MenuItem menuItem) {
        if (!(menuItem instanceof SupportMenuItem)) {
            return menuItem;
        }
        SupportMenuItem supportMenuItem = (SupportMenuItem) menuItem;
        if (this.menuItems == null) {
            this.menuItems = new SimpleArrayMap();
        }
        MenuItem cachedItem = (MenuItem) this.menuItems.get(supportMenuItem);
        if (cachedItem != null) {
            return cachedItem;
        }
        MenuItemWrapperICS menuItemWrapper = new MenuItemWrapperICS(this.context, supportMenuItem);
        this.menuItems.put(supportMenuItem, menuItemWrapper);
        return menuItemWrapper;
    }

    /**
     * Returns the submenu as given; neither cache map is consulted.
     */
    final SubMenu wrapSubMenu(SubMenu subMenu) {
        return subMenu;
    }

    final void clearCaches() {
        SimpleArrayMap items = this.menuItems;
        if (items != null) {
            items.clear();
        }
        SimpleArrayMap subMenuMap = this.subMenus;
        if (subMenuMap != null) {
            subMenuMap.clear();
        }
    }

    /**
     * Removes every cached wrapper whose item is in groupId, scanning by index. For example, with
     * groups [1, 2, 1] and groupId 1, index 0 is removed and rechecked, now holding group 2; that
     * entry is kept, and the last entry is removed at index 1.
     */
    final void removeItemsByGroup(int groupId) {
        if (this.menuItems != null) {
            for (int index = 0; index < this.menuItems.size(); index++) {
                if (((SupportMenuItem) this.menuItems.keyAt(index)).getGroupId() == groupId) {
                    this.menuItems.removeAt(index);
                    // Stepping back re-checks this index after removeAt(index), so an entry shifting into
                    // it is not skipped.
                    index--;
                }
            }
        }
    }

    /**
     * Removes only the first cached entry whose item id matches, then stops; if no entry matches,
     * or the cache was never created, nothing changes.
     */
    final void removeItemById(int itemId) {
        SimpleArrayMap items = this.menuItems;
        if (items != null) {
            int index = 0;
            while (true) {
                if (index >= items.size()) {
                    break;
                } else if (((SupportMenuItem) this.menuItems.keyAt(index)).getItemId() == itemId) {
                    this.menuItems.removeAt(index);
                    break;
                } else {
                    index++;
                }
            }
        }
    }
}
