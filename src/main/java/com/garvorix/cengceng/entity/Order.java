/*
 * One class covers several server responses, so an instance fills only the fields its JSON carries
 * and leaves the rest null, or 0 for the two float scores. Gson builds the nested objects from the
 * field types, so changing a field's type or name changes which JSON it binds. Because it is
 * Serializable, an instance can be passed between screens whole. That works only while every
 * nested class stays Serializable as well.
 */
package com.garvorix.cengceng.entity;

import java.io.Serializable;
import java.util.List;

/**
 * An order (lists, detail, plan), the user's home data (homeOrderForm, anchorList, evaluateList) and
 * a gift item (id, name, pictrue, price, memo). Filled by Gson, property names as the getters.
 */
public class Order implements Serializable {
    /**
     * Null unless the response carries the home data, so callers must check it before reading the
     * open order.
     */
    private HomeOrderForm homeOrderForm;
    /**
     * evaluateList and orderEvaluateList share the EvaluateList type but come from different keys,
     * so either may be null while the other is filled.
     */
    private List<EvaluateList> evaluateList;
    private List<AnchorList> anchorList;
    private List<EvaluateList> orderEvaluateList;
    private String orderNo;
    private String id;
    private String userId;
    private String avatarUrl;
    private String nickName;
    private String orderType;
    private String orderState;
    private String address;
    private String beginTime;
    private String endTime;
    private String price;
    private String score;
    private String distanceTime;
    private String orderNumber;
    private String isOrderReceiving;
    private String mobileNo;
    private String evaluate;
    private String isVoucher;
    private String voucherPrice;
    private String anchorEvaluate;
    private String userEvaluate;
    /**
     * Primitive floats, unlike the string score above: a missing key gives 0, not null, so a real
     * 0 cannot be told apart from an absent value.
     */
    private float userScore;
    private float anchorScore;
    private String memo;
    private String name;
    /**
     * Spelt as it stands because field names match the JSON properties; renaming the field would
     * stop it binding and leave it null.
     */
    private String pictrue;

    public HomeOrderForm getHomeOrderForm() { return homeOrderForm; }
    public List<EvaluateList> getEvaluateList() { return evaluateList; }
    public List<AnchorList> getAnchorList() { return anchorList; }
    public List<EvaluateList> getOrderEvaluateList() { return orderEvaluateList; }
    public String getOrderNo() { return orderNo; }
    public String getId() { return id; }
    public String getUserId() { return userId; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getNickName() { return nickName; }
    public String getOrderType() { return orderType; }
    public String getOrderState() { return orderState; }
    public String getAddress() { return address; }
    public String getBeginTime() { return beginTime; }
    public String getEndTime() { return endTime; }
    public String getPrice() { return price; }
    public String getScore() { return score; }
    public String getDistanceTime() { return distanceTime; }
    public String getOrderNumber() { return orderNumber; }
    public String getIsOrderReceiving() { return isOrderReceiving; }
    public String getMobileNo() { return mobileNo; }
    public String getEvaluate() { return evaluate; }
    public String getIsVoucher() { return isVoucher; }
    public String getVoucherPrice() { return voucherPrice; }
    public String getAnchorEvaluate() { return anchorEvaluate; }
    public String getUserEvaluate() { return userEvaluate; }
    public float getUserScore() { return userScore; }
    public float getAnchorScore() { return anchorScore; }
    public String getMemo() { return memo; }
    public String getName() { return name; }
    public String getPictrue() { return pictrue; }

    /** The user's open order on the home screen, with its anchor. */
    public static class HomeOrderForm implements Serializable {
        private String orderNo;
        private String orderState;
        private String orderType;
        private String anchorAvatarUrl;
        private String nickName;
        /**
         * Spelt as it stands; the getter uses the same spelling, so a rename has to change both
         * and the JSON binding along with them.
         */
        private String anchorMobibleNo;
        /**
         * Here the anchor score is a string, unlike the float anchorScore on Order itself.
         */
        private String anchorScore;
        private String beginTime;
        private String endTime;
        private String address;
        private String anchorId;

        public String getOrderNo() { return orderNo; }
        public String getOrderState() { return orderState; }
        public String getOrderType() { return orderType; }
        public String getAnchorAvatarUrl() { return anchorAvatarUrl; }
        public String getNickName() { return nickName; }
        public String getAnchorMobibleNo() { return anchorMobibleNo; }
        public String getAnchorScore() { return anchorScore; }
        public String getBeginTime() { return beginTime; }
        public String getEndTime() { return endTime; }
        public String getAddress() { return address; }
        public String getAnchorId() { return anchorId; }
    }

    /** An evaluation tag. */
    public static class EvaluateList implements Serializable {
        private String content;

        public String getContent() { return content; }
    }

    /** An anchor shown on the home map. */
    public static class AnchorList implements Serializable {
        /**
         * Primitive doubles: a marker whose JSON lacks coordinates gets 0.0, 0.0 rather than null.
         */
        private double latitude;
        private double longitude;
        private String avatarUrl;

        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public String getAvatarUrl() { return avatarUrl; }
    }
}
