/*
 * Jackson bean: the mapper creates it through the no-argument constructor, then fills each field
 * through the setter matching its JSON key. Unknown keys are skipped, so the backend can add
 * fields without breaking parsing. Every field is a String except tags, which maps a nested array
 * onto Tag objects.
 */
package info.pelrenor.hdwallpaper.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture as the backend sends it; a liked one is stored as this JSON.
 * The counts are Strings since they go straight to setText.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Picture {

    private String id;
    private String imagePath;
    private String photographerName;
    private String photoSourceLink;
    // e.g. "CC BY-SA|by|sa": the licence, then its icons
    private String copyrightTitle;
    /**
     * Download counts stay as the server's text; comparing or adding them needs parsing first.
     */
    private String totalDownloads;
    private String weeklyDownloads;
    private String monthlyDownloads;
    /**
     * Starts as an empty list, so a picture whose JSON omits tags still returns a list from
     * getTags.
     */
    private List<Tag> tags = new ArrayList<Tag>();

    /**
     * Jackson needs this no-argument constructor to create the object before it calls the setters.
     */
    public Picture() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPhotographerName() {
        return photographerName;
    }

    public void setPhotographerName(String photographerName) {
        this.photographerName = photographerName;
    }

    public String getPhotoSourceLink() {
        return photoSourceLink;
    }

    public void setPhotoSourceLink(String photoSourceLink) {
        this.photoSourceLink = photoSourceLink;
    }

    public String getCopyrightTitle() {
        return copyrightTitle;
    }

    public void setCopyrightTitle(String copyrightTitle) {
        this.copyrightTitle = copyrightTitle;
    }

    public String getTotalDownloads() {
        return totalDownloads;
    }

    public void setTotalDownloads(String totalDownloads) {
        this.totalDownloads = totalDownloads;
    }

    public String getWeeklyDownloads() {
        return weeklyDownloads;
    }

    public void setWeeklyDownloads(String weeklyDownloads) {
        this.weeklyDownloads = weeklyDownloads;
    }

    public String getMonthlyDownloads() {
        return monthlyDownloads;
    }

    public void setMonthlyDownloads(String monthlyDownloads) {
        this.monthlyDownloads = monthlyDownloads;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
