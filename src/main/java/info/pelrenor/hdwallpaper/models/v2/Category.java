/*
 * Jackson bean for one backend category: the no-argument constructor and the setters let the
 * mapper fill each field from its key, and unknown keys are ignored.
 */
package info.pelrenor.hdwallpaper.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {

    private String id;
    private String category;
    private String photo;
    /**
     * Kept as the JSON text, not a number; any arithmetic on it needs parsing first.
     */
    private String imageCount;

    public Category() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getImageCount() {
        return imageCount;
    }

    public void setImageCount(String imageCount) {
        this.imageCount = imageCount;
    }
}
