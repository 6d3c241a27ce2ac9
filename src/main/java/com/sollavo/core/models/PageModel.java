/*
 * Page entry of the pages lists, holding a Type constant, a title and a floating-ad flag.
 */
package com.sollavo.core.models;

public class PageModel extends Model {
    public enum Type { HOME, FULLPLAYERHOME, SCHEDULE, REMINDERS }

    private Type type;
    private String title;
    private boolean floatingAd;

    public Type getType() { return type; }

    public String getTitle() { return title; }

    public boolean isFloatingAd() { return floatingAd; }
}
