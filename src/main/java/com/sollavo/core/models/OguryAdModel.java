/*
 * Ad settings holder; unlike the Model subclasses it cannot be a ModelRequest's document type.
 */
package com.sollavo.core.models;

public class OguryAdModel {
    private String oguryAdId;
    private boolean afterScroll;
    private int adDelay;

    public String getOguryAdId() { return oguryAdId; }

    public boolean getAfterScroll() { return afterScroll; }

    /** Seconds. */
    public int getAdDelay() { return adDelay; }
}
