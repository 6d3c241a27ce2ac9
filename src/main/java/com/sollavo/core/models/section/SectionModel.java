/*
 * Read-only feed section: a title, the collection and type strings it supports, a scroll flag and
 * itemsPerRaw. The lists may be null when absent.
 */
package com.sollavo.core.models.section;

import java.util.List;

public class SectionModel {
    private String title;
    private List<String> supportedCollections;
    private List<String> supportedTypes;
    private boolean scroll;
    private int itemsPerRaw;

    public String getTitle() { return title; }

    public List<String> getSupportedCollections() { return supportedCollections; }

    public List<String> getSupportedTypes() { return supportedTypes; }

    public boolean getScroll() { return scroll; }

    public int getItemsPerRaw() { return itemsPerRaw; }
}
