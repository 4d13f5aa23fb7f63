/*
 * A plain data holder that Gson fills from server JSON and that screens read back through getters.
 * There are no setters and no logic, so each field keeps whatever the JSON gave it, or null when
 * its key is missing. Money, counts and times all stay strings, so callers parse them themselves.
 */
package com.garvorix.cengceng.entity;

import java.io.Serializable;

/**
 * Balance, voucher, withdraw account, or one recharge / withdraw / spending record. Filled by Gson,
 * property names as the getters; createTime is "yyyy-MM-dd HH:mm:ss".
 */
public class Account implements Serializable {
    private String balance;
    private String frozenAmount;
    private String voucherNumber;
    /**
     * The only field that is not a string. It is a boxed Float, so it stays null rather than 0
     * when the JSON lacks it, and unboxing that null into a float would throw a
     * NullPointerException.
     */
    private Float security;
    /**
     * Kept as a string like every other flag-like field, so a check compares text rather than
     * reading a boolean.
     */
    private String isPassword;
    private String mobileNo;
    private String id;
    private String price;
    private String content;
    private String beginTime;
    private String endTime;
    private String consumptionType;
    private String remark;
    private String rechargeMode;
    private String payTime;
    private String withdrawType;
    private String createTime;
    private String withdrawState;
    private String name;
    private String account;
    private String bankName;
    private String bankNameBranch;

    public String getBalance() { return balance; }
    public String getFrozenAmount() { return frozenAmount; }
    public String getVoucherNumber() { return voucherNumber; }
    public Float getSecurity() { return security; }
    public String getIsPassword() { return isPassword; }
    public String getMobileNo() { return mobileNo; }
    public String getId() { return id; }
    public String getPrice() { return price; }
    public String getContent() { return content; }
    public String getBeginTime() { return beginTime; }
    public String getEndTime() { return endTime; }
    public String getConsumptionType() { return consumptionType; }
    public String getRemark() { return remark; }
    public String getRechargeMode() { return rechargeMode; }
    public String getPayTime() { return payTime; }
    public String getWithdrawType() { return withdrawType; }
    public String getCreateTime() { return createTime; }
    public String getWithdrawState() { return withdrawState; }
    public String getName() { return name; }
    public String getAccount() { return account; }
    public String getBankName() { return bankName; }
    public String getBankNameBranch() { return bankNameBranch; }
}
