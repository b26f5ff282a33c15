/*
 * Holds fixed track data plus one mutable selection flag. Several getters return the same field,
 * so getName and getTitle always agree, as do getSubtitle and getArtist.
 */
package model;

/**
 * One special audio track as read from the "SPECIAL_DATA" preferences. The status is "down" when
 * the mp3 was complete on disk at load time and "notDown" otherwise.
 */
public class AudioItem {
    private final String name;
    private final String downloadUrl;
    private final String imageUrl;
    private final String status;
    private final String length;
    private final String description;
    private final String imageNameOnServer;
    /**
     * The only mutable state. It is not a constructor argument and starts false, so an item is
     * unselected until setSelected is called. MusicAdapter reads it to pick the playing icon.
     */
    private boolean selected;

    /**
     * Stores the values exactly as given, nulls included, with no parsing; length stays a string.
     */
    public AudioItem(String name, String downloadUrl, String imageUrl, String status, String length,
                     String description, String large, String imageNameOnServer) {
        this.name = name;
        this.downloadUrl = downloadUrl;
        this.imageUrl = imageUrl;
        this.status = status;
        this.length = length;
        this.description = description;
        this.imageNameOnServer = imageNameOnServer;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageName() {
        return imageNameOnServer;
    }

    public String getSubtitle() {
        return description;
    }

    public String getArtist() {
        return description;
    }

    /**
     * Returns the length string unparsed, in whatever form it was stored.
     */
    public String getDuration() {
        return length;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
