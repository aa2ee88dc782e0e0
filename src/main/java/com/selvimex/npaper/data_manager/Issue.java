package com.selvimex.npaper.data_manager;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.util.NamingHelper;

import java.util.List;

/**
 * One issue of the publication list, stored in the Sugar table ISSUE. Its pages are read from the
 * issue's folder when it is opened and are not stored.
 */
public class Issue extends SugarRecord {
    public String issue_id;
    public String name;
    public String number_pages;
    public String data_added;
    public String data_modified;
    public String url;
    public String pub_date;
    public String htm_version;
    public String thumb;
    public String bigthumb;

    @Ignore
    public List<Page> pages;

    public Issue() {
    }

    public static String getTableName(Class<?> type) {
        return NamingHelper.toSQLName(type);
    }
}
