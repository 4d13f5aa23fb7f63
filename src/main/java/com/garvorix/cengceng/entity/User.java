/*
 * A read-only account record that Gson fills. Besides the login data, it carries the anchor's
 * profile fields. The same class also describes an interest list item, in which case only id,
 * content and stuendtReson are set. Coordinates and flags stay strings, so callers parse longitude
 * and latitude themselves and compare flag text. Because a copy is kept as JSON, renaming a field
 * leaves that field null when an older stored copy is read back.
 */
package com.garvorix.cengceng.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A signed-in account (login, user/anchor detail; cached as JSON by UserCache), also the shape of
 * an interest item of interest/list.htm (id, content, stuendtReson). Filled by Gson, property
 * names as the getters.
 */
public class User implements Serializable {
    private String accessToken;
    private String rongyunId;
    private String isFirstLogin;
    private String id;
    private String avatarUrl;
    private String nickName;
    private String employeeNo;
    private String isSecurity;
    private String isOrder;
    private String beginTime;
    private String endTime;
    private String address;
    /**
     * Strings here, while Order.AnchorList holds doubles, so they need parsing before the two can
     * be compared.
     */
    private String longitude;
    private String latitude;
    /**
     * The nested AnchorSpecialtyList and InterestList are User's own types, separate from the
     * same-named classes in Target, though each holds one content string.
     */
    private List<AnchorSpecialtyList> anchorSpecialtyList;
    private List<InterestList> interestList;
    private String sex;
    private String birthday;
    private String constellation;
    private String position;
    private String profession;
    private String mobileNo;
    private String recordUrl;
    private String photoAlbum;
    private String isPayPassword;
    private String content;
    /**
     * Spelt as it stands to match the JSON property; the nested InterestList carries a field with
     * the same name.
     */
    private String stuendtReson;

    public String getAccessToken() { return accessToken; }
    public String getRongyunId() { return rongyunId; }
    public String getIsFirstLogin() { return isFirstLogin; }
    public String getId() { return id; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getNickName() { return nickName; }
    public String getEmployeeNo() { return employeeNo; }
    public String getIsSecurity() { return isSecurity; }
    public String getIsOrder() { return isOrder; }
    public String getBeginTime() { return beginTime; }
    public String getEndTime() { return endTime; }
    public String getAddress() { return address; }
    public String getLongitude() { return longitude; }
    public String getLatitude() { return latitude; }
    public List<AnchorSpecialtyList> getAnchorSpecialtyList() { return anchorSpecialtyList; }
    public List<InterestList> getInterestList() { return interestList; }
    public String getSex() { return sex; }
    public String getBirthday() { return birthday; }
    public String getConstellation() { return constellation; }
    public String getPosition() { return position; }
    public String getProfession() { return profession; }
    public String getMobileNo() { return mobileNo; }
    public String getRecordUrl() { return recordUrl; }
    public String getPhotoAlbum() { return photoAlbum; }
    public String getIsPayPassword() { return isPayPassword; }
    public String getContent() { return content; }
    public String getStuendtReson() { return stuendtReson; }

    /** A specialty code of an anchor (aboumeal, aboutea, ...). */
    public static class AnchorSpecialtyList implements Serializable {
        private String content;

        public String getContent() { return content; }
    }

    /** An interest tag; stuendtReson "normal" = chosen. */
    public static class InterestList implements Serializable {
        private String content;
        private String stuendtReson;

        public String getContent() { return content; }
        public String getStuendtReson() { return stuendtReson; }
    }
}
