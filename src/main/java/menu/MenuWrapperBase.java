package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import O.b_2;

import z.k_2;

abstract class MenuWrapperBase {
    private k_2 menuItems;
    final Context context;
    private k_2 subMenus;

    MenuWrapperBase(Context context) {
        this.context = context;
    }

    /**
     * Items that are not b_2 pass through unchanged. Each b_2 gets one wrapper, created on first
     * request and returned again on later calls.
     */
    final MenuItem wrapMenuItem(MenuItem menuItem) {
        if (!(menuItem instanceof b_2)) {
            return menuItem;
        }
        b_2 supportMenuItem = (b_2) menuItem;
        if (this.menuItems == null) {
            this.menuItems = new k_2();
        }
        MenuItem cachedItem = (MenuItem) this.menuItems.get(supportMenuItem);
        if (cachedItem != null) {
            return cachedItem;
        }
        MenuItemWrapper menuItemWrapper = new MenuItemWrapper(this.context, supportMenuItem);
        this.menuItems.put(supportMenuItem, menuItemWrapper);
        return menuItemWrapper;
    }

    final SubMenu wrapSubMenu(SubMenu subMenu) {
        // Sub menus are never wrapped.
        return subMenu;
    }

    final void clearCaches() {
        k_2 items = this.menuItems;
        if (items != null) {
            items.clear();
        }
        k_2 subMenuMap = this.subMenus;
        if (subMenuMap != null) {
            subMenuMap.clear();
        }
    }

    final void removeItemsByGroup(int groupId) {
        if (this.menuItems != null) {
            for (int index = 0; index < this.menuItems.size(); index++) {
                if (((b_2) this.menuItems.f(index)).getGroupId() == groupId) {
                    this.menuItems.h(index);
                    // Stepping back re-checks this index after h(index), so an entry shifting into
                    // it is not skipped.
                    index--;
                }
            }
        }
    }

    /**
     * Only the first entry with this id is handled; the loop stops there.
     */
    final void removeItemById(int itemId) {
        k_2 items = this.menuItems;
        if (items != null) {
            int index = 0;
            while (true) {
                if (index >= items.size()) {
                    break;
                } else if (((b_2) this.menuItems.f(index)).getItemId() == itemId) {
                    this.menuItems.h(index);
                    break;
                } else {
                    index++;
                }
            }
        }
    }
}
