/*
 * Holds the update-check response as Gson builds it; all five values are strings, and any key the
 * JSON lacks stays null.
 */
package com.garvorix.cengceng.entity;

import java.io.Serializable;

/**
 * The update check (android.json): newest version name, its notes and APK address, and is_show
 * ("0" = gifts are given directly).
 */
public class InitAppEntity implements Serializable {
    private String version;
    private String updateTitle;
    private String updateContent;
    private String downloadUrl;
    /**
     * A string, so a check against "0" compares text, and it is null when the key is absent.
     */
    private String is_show;

    public String getVersion() { return version; }
    public String getUpdateTitle() { return updateTitle; }
    public String getUpdateContent() { return updateContent; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getIs_show() { return is_show; }
}
