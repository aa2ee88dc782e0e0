package com.selvimex.npaper.data_manager;

import java.io.Serializable;

/**
 * An article's text as the server gives it; MyArticleView caches it in a private file.
 */
public class Article implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String content_html;
    public String title;
    public String npaper_url;
    public String thumb;

    public Article(String id) {
        this.id = id;
    }
}
