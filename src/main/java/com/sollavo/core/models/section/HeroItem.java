/*
 * Read-only hero entry of the feed, with link data, texts and the time it stays shown, plus a tile
 * link that is set in code.
 */
package com.sollavo.core.models.section;

import com.sollavo.core.models.TileModel;

public class HeroItem {
    private String openList;
    private String url;
    private String title;
    private String subtitle;
    private long delay;
    /**
     * Transient, so Gson and Java serialization both skip it; it stays null until setRelatedTile
     * is called.
     */
    private transient TileModel relatedTile;

    public String getOpenList() { return openList; }

    public String getUrl() { return url; }

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }

    /** Milliseconds this item stays before the next one. */
    public long getDelay() { return delay; }

    public TileModel getRelatedTile() { return relatedTile; }

    public void setRelatedTile(TileModel relatedTile) { this.relatedTile = relatedTile; }
}
