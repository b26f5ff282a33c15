/*
 * Describes one selectable product by code, label, description, image and link, all fixed at
 * construction. A selected flag that callers toggle sits alongside them.
 */
package app.support;

public class ProductInfo {
    /**
     * Starts false, and the constructor never sets it, so every new instance is unselected until
     * setSelected(true) is called.
     */
    private boolean selected;
    private String code;
    private String label;

    private String description;
    private String imageUrl, link;

    public ProductInfo(String code, String label, String description, String imageUrl, String link) {
        this.code = code;
        this.label = label;
        this.description = description;
        this.imageUrl = imageUrl;
        this.link = link;

    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
