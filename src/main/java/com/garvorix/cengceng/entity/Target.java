/*
 * Like the other entities, this one class serves several responses. An instance fills only the
 * fields present in its JSON, leaving lists and strings null and distance at 0. The tag-like lists
 * all hold records with a single content string, yet each uses its own nested class.
 * ConfirmFormList.EvaluateList, AnchorSpecialtyList, InterestList and OrderEvaluateList are
 * distinct types, and they are also distinct from the same-named classes in Order and User. Code
 * that moves tags between them has to copy content across.
 */
package com.garvorix.cengceng.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Anchors answering the user's order (confirmFormList), one anchor's detail, or an evaluation
 * detail. Filled by Gson, property names as the getters; distance is in metres.
 */
public class Target implements Serializable {
    private List<ConfirmFormList> confirmFormList;
    private String sex;
    private String totalNumber;
    private String avatarUrl;
    private String nickName;
    private String orderType;
    /**
     * score, totalNumber and orderNumber arrive as unparsed strings and may be null, so callers
     * convert them before any arithmetic.
     */
    private String score;
    /**
     * Typed with AnchorSpecialtyList although it holds evaluations, so callers read it through
     * that class, not OrderEvaluateList.
     */
    private List<AnchorSpecialtyList> anchorOrderEvaluateList;
    private List<OrderEvaluateList> orderEvaluateList;
    /**
     * A single string, not a list, unlike the tag fields around it.
     */
    private String photoAlbum;
    /**
     * Primitive double: an absent distance reads as 0 metres, the same as an anchor standing on
     * the spot.
     */
    private double distance;
    private String orderNumber;
    private String constellation;
    private String profession;
    private List<AnchorSpecialtyList> anchorSpecialtyList;
    private String recordUrl;
    private List<InterestList> interestList;

    public List<ConfirmFormList> getConfirmFormList() { return confirmFormList; }
    public String getSex() { return sex; }
    public String getTotalNumber() { return totalNumber; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getNickName() { return nickName; }
    public String getOrderType() { return orderType; }
    public String getScore() { return score; }
    public List<AnchorSpecialtyList> getAnchorOrderEvaluateList() { return anchorOrderEvaluateList; }
    public List<OrderEvaluateList> getOrderEvaluateList() { return orderEvaluateList; }
    public String getPhotoAlbum() { return photoAlbum; }
    public double getDistance() { return distance; }
    public String getOrderNumber() { return orderNumber; }
    public String getConstellation() { return constellation; }
    public String getProfession() { return profession; }
    public List<AnchorSpecialtyList> getAnchorSpecialtyList() { return anchorSpecialtyList; }
    public String getRecordUrl() { return recordUrl; }
    public List<InterestList> getInterestList() { return interestList; }

    /** An anchor who answered the order. */
    public static class ConfirmFormList implements Serializable {
        /**
         * Null when the answering anchor has no tags; its elements are this nested EvaluateList,
         * not Order.EvaluateList.
         */
        private List<EvaluateList> evaluateList;
        private String avatarUrl;
        private String nickName;
        /**
         * Text as sent, left unparsed, unlike the numeric distance on Target.
         */
        private String distanceTime;
        private String score;
        private String orderNumber;
        private String beginTime;
        private String endTime;
        private String address;
        private String anchorId;
        private String orderConfirmId;

        public List<EvaluateList> getEvaluateList() { return evaluateList; }
        public String getAvatarUrl() { return avatarUrl; }
        public String getNickName() { return nickName; }
        public String getDistanceTime() { return distanceTime; }
        public String getScore() { return score; }
        public String getOrderNumber() { return orderNumber; }
        public String getBeginTime() { return beginTime; }
        public String getEndTime() { return endTime; }
        public String getAddress() { return address; }
        public String getAnchorId() { return anchorId; }
        public String getOrderConfirmId() { return orderConfirmId; }

        /** An evaluation tag of the anchor. */
        public static class EvaluateList implements Serializable {
            private String content;

            public String getContent() { return content; }
        }
    }

    /** A specialty code or an evaluation tag. */
    public static class AnchorSpecialtyList implements Serializable {
        private String content;

        public String getContent() { return content; }
    }

    /** An interest tag. */
    public static class InterestList implements Serializable {
        private String content;

        public String getContent() { return content; }
    }

    /** An evaluation tag. */
    public static class OrderEvaluateList implements Serializable {
        private String content;

        public String getContent() { return content; }
    }
}
