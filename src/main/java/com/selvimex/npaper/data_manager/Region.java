package com.selvimex.npaper.data_manager;

/**
 * A link region of a page. action is "3" or "6" (article content_id), "5" (jump to page_num) or
 * "7" (open url); pos_x, pos_y, width and height are fractions of the page.
 */
public class Region {
    public String action;
    public String page_num;
    public String url;
    public String content_id;
    public double pos_x;
    public double pos_y;
    public double width;
    public double height;
}
