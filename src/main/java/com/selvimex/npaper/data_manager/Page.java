package com.selvimex.npaper.data_manager;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the current issue: its number, the size of its image (numeric text) and its link
 * regions.
 */
public class Page {
    public String page_num;
    public String page_num_string;
    public String width;
    public String height;
    public String image_url;
    public List<Region> regions = new ArrayList<Region>();
}
