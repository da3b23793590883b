/*
 * Jackson wrapper for a JSON object holding a pictures array; unknown keys are skipped, and a
 * missing array leaves the empty list in place.
 */
package info.pelrenor.hdwallpaper.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Pictures {

    private List<Picture> pictures = new ArrayList<Picture>();

    public Pictures() {
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public void setPictures(List<Picture> pictures) {
        this.pictures = pictures;
    }
}
