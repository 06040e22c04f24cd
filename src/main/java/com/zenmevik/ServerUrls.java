package com.zenmevik;

/**
 * The one place that reads the server setting: the JVM system property {@code zenmevik.server}
 * (for example {@code http://127.0.0.1:8765}). When it is set, every server URL keeps its path and
 * query and goes to that base instead; unset, the URL stays as the code names it.
 */
public final class ServerUrls {
    private ServerUrls() {}

    public static String resolve(String url) {
        String base = System.getProperty("zenmevik.server");
        if (base == null || base.isEmpty()) return url;
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + rest;
    }
}
