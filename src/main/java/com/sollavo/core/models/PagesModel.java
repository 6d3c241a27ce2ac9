package com.sollavo.core.models;

import java.util.List;

/** The drawer pages and the tab pages of the client features. */
public class PagesModel {
    private List<PageModel> pages;
    private List<PageModel> tabPages;

    public List<PageModel> getPages() { return pages; }

    public List<PageModel> getTabPages() { return tabPages; }
}
