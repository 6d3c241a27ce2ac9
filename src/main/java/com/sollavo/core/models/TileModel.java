/*
 * Read-only feed tile; type and source are free strings with no fixed set in this class.
 */
package com.sollavo.core.models;

public class TileModel {
    private String type;
    private String source;
    private String title;
    private String subtitle;
    private String imageUrl;

    public String getType() { return type; }

    public String getSource() { return source; }

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }

    public String getImageUrl() { return imageUrl; }
}
