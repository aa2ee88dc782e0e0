package com.selvimex.npaper.config;

/**
 * Where the publisher's server is and the key it wants. Every request is host + key + "&method=...",
 * so host ends in the query parameter that takes the key. The default host is the stub publisher
 * server on this machine (stubs/); the system property npaper.host points it elsewhere.
 * reader picks the reader that the store's View opens: "swipe" opens the swipe reader (IssueActivity),
 * any other value the page-curl reader (CurlActivity); the system property npaper.reader sets it and
 * the default is "curl".
 */
public class Config {
    public static String key = System.getProperty("npaper.key", "npaper-demo-key");
    public static String host = System.getProperty("npaper.host", "http://localhost:8642/api?key=");
    public static String reader = System.getProperty("npaper.reader", "curl");
}
