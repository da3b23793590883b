// Stand-in for the CollectionItemPicker library, which is not available here: one label of the
// picker, with the id it stands for.
package com.anton46.collectionitempicker;

public class Item {

    public final String id;
    public final String text;

    public Item(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
