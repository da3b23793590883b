/*
 * Jackson target for a JSON object whose categories array fills the list; other keys are skipped,
 * and a missing array leaves the empty list in place.
 */
package info.pelrenor.hdwallpaper.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Categories {

    private List<Category> categories = new ArrayList<Category>();

    public Categories() {
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
