/*
 * One tag of a Picture, filled by Jackson from an object with id and tag keys; other keys are
 * ignored.
 */
package info.pelrenor.hdwallpaper.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag {

    private String id;
    private String tag;

    public Tag() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
