/*
 * Pairs a title with its list of GroupItem entries; the list is stored by reference, not copied.
 */
package com.dalnoren.dealioandroidapp.api.model;

import java.util.List;

public class ItemGroup {
    public String title;
    public List<GroupItem> items;

    public ItemGroup(String title, List<GroupItem> items) {
        this.title = title;
        this.items = items;
    }
}
