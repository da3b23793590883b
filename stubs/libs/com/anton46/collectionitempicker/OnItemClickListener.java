// Stand-in for the CollectionItemPicker library, which is not available here: told which label
// was clicked.
package com.anton46.collectionitempicker;

public interface OnItemClickListener {

    void onClick(Item item, int position);
}
