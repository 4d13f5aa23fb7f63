/*
 * A read-only system message as Gson fills it; every field is a string and stays null when its key
 * is missing, updateTime included.
 */
package com.garvorix.cengceng.entity;

import java.io.Serializable;

/**
 * A system message; updateTime is "yyyy-MM-dd HH:mm:ss".
 */
public class Message implements Serializable {
    private String id;
    private String title;
    private String content;
    private String updateTime;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getUpdateTime() { return updateTime; }
}
