package info.pelrenor.hdwallpaper.model.support;

/**
 * One list row: one or two items (Picture or Category).
 */
public class CategoryViewHandler {

    /**
     * Set apart from Add. Nothing ties catType to the number of items added.
     */
    public enum TYPE {SINGLE, DOUBLE}

    private Object first;
    private Object second;
    private TYPE catType;

    // Fills the first slot, then the second.
    public void Add(Object item) {
        // A third Add overwrites the second. Adding null leaves first empty, so the next item
        // still goes into first.
        if (first == null) {
            first = item;
        } else {
            second = item;
        }
    }

    public Object firstImage() {
        return first;
    }

    // null when the row holds one item.
    public Object secondImage() {
        return second;
    }

    public TYPE getCatType() {
        return catType;
    }

    public void setCatType(TYPE catType) {
        this.catType = catType;
    }
}
