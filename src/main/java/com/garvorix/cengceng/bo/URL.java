/*
 * Holds every server address that the request classes use, as public static final String constants
 * referenced directly by name, for example URL.URL_VOUCHER_LIST in AccountBo. Most constants are
 * HOST followed by a relative path. Because HOST ends with a slash, each path is written without a
 * leading one; adding one would produce a doubled slash. URL_UPDATE and URL_SHARE are full
 * addresses that do not use HOST, so changing HOST leaves them untouched. URL_SHARE ends in
 * "orderNo=", so it is complete only after the caller appends an order number.
 */
package com.garvorix.cengceng.bo;

/**
 * Every field is a constant expression built from string literals and HOST, so Java treats it as a
 * compile-time constant and copies its value into each class that reads it; after editing a value
 * here, rebuild those classes too. This class shares its simple name with java.net.URL. The Bo
 * classes reach it without an import because they are in the same package, but a file that imports
 * java.net.URL must use the full name to reach this class. HOST is private, so other classes can
 * use only the finished addresses.
 */
public class URL {

    /// 域名
    private static final String HOST = "https://api.app.example/";
    /// 升级
    public static final String URL_UPDATE = "https://api.app.example/android.json";
    /// 阿里云OSS
    public static final String ALIYUN_OSS = HOST + "common/alioss/distribute_token.htm";
    /// 发送验证码
    public static final String URL_SEND_CODE = HOST + "checkcode.htm";
    /// 绑定手机号
    public static final String URL_BIND_MOBILE = HOST + "union_account/bing_mobile.htm";
    /// 登录
    public static final String URL_LOGIN = HOST + "account/login.htm";
    /// 第三方登录
    public static final String URL_UNION_LOGIN = HOST + "union_account/login.htm";
    /// 退出登录
    public static final String URL_LOGOUT = HOST + "account/logout.htm";
    /// 修改用户信息
    public static final String URL_UPDATE_INFO = HOST + "user/update.htm";
    /// 获取用户信息
    public static final String URL_USER_INFO = HOST + "user/detail.htm";
    /// 获取主播信息
    public static final String URL_ANCHOR_INFO = HOST + "anchor/detail.htm";
    /// 修改主播信息
    public static final String URL_UPDATE_ANCHOR_INFO = HOST + "anchor/update_data.htm";
    /// 修改经纬度
    public static final String URL_UPDATE_LA = HOST + "anchor/update_latitude_longitude.htm";
    /// 首次打开程序
    public static final String URL_CLOSE_FIRST = HOST + "user/close.htm";
    /// 实名认证
    public static final String URL_AUDIT_IDENTITY = HOST + "anchor_audit_date/audit_identity.htm";
    /// 学历认证
    public static final String URL_AUDIT_EDUCATION = HOST + "anchor_audit_date/audit_education.htm";
    /// 职业认证
    public static final String URL_AUDIT_PROFESSION = HOST + "anchor_audit_date/audit_profession.htm";
    /// 主播接单设定
    public static final String URL_ORDER_SETTING = HOST + "anchor/order_setting.htm";
    /// 设置主播特别拼接
    public static final String URL_UPDATE_SPECIAL = HOST + "anchor_apecial/update.htm";
    /// 用户首页
    public static final String URL_USER_HOME = HOST + "user_anchor/list.htm";
    /// 消息列表
    public static final String URL_MESSAGE_LIST = HOST + "message/list.htm";
    /// 消息详情
    public static final String URL_MESSAGE_DETAIL = HOST + "message/detail.htm";
    /// 余额明细
    public static final String URL_BALANCE_DETAIL = HOST + "balance/detail.htm";
    /// 代金卷列表
    public static final String URL_VOUCHER_LIST = HOST + "voucher/list.htm";
    /// 设置支付密码
    public static final String URL_PAY_PASSWORD = HOST + "pay_password/password.htm";
    /// 账户明细
    public static final String URL_ACCOUNT_DETAIL = HOST + "consumption_record/list.htm";
    /// 用户充值
    public static final String URL_RECHARGE = HOST + "recharge/recharge.htm";
    /// 充值列表
    public static final String URL_RECHARGE_LIST = HOST + "recharge/list.htm";
    /// 用户保证金充值
    public static final String URL_SECURITY_RECHARGE = HOST + "security_record/recharge.htm";
    /// 保证金退还
    public static final String URL_BACK_SECURITY = HOST + "security_record/save.htm";
    /// 可提现总金额
    public static final String URL_WITHDRAW_DETAIL = HOST + "withdraw_detail/detail.htm";
    /// 提现申请
    public static final String URL_WITHDRAW_SAVE = HOST + "withdraw_detail/save.htm";
    /// 提现列表
    public static final String URL_WITHDRAW_LIST = HOST + "withdraw_detail/list.htm";
    /// 修改推荐码
    public static final String URL_RECOMMEND_CODE = HOST + "account/update.htm";
    /// 礼物列表
    public static final String URL_GOODS_LIST = HOST + "goods/list.htm";
    /// 礼物详情
    public static final String URL_GOODS_DETAIL = HOST + "goods/detail.htm";
    /// 创建订单
    public static final String URL_CREATE_ORDER = HOST + "order/create_order.htm";
    /// 订单列表 用户
    public static final String URL_USER_ORDER_LIST = HOST + "order/user_list.htm";
    /// 订单详情
    public static final String URL_ORDER_DETAIL = HOST + "order/detail.htm";
    /// 取消订单
    public static final String URL_CANCEL_ORDER = HOST + "order/cancel_order.htm";
    /// 主播确认列表
    public static final String URL_CONFIRM_LIST = HOST + "ordere_operation/user_confirm_list.htm";
    /// 用户选中主播接单
    public static final String URL_CONFIRM_ORDER = HOST + "ordere_operation/user_confirm.htm";
    /// 主播详情
    public static final String URL_ANCHOR_DETAIL = HOST + "anchor/user_detail.htm";
    /// 打赏
    public static final String URL_GIFT_GIVING = HOST + "ordere_operation/gift_giving.htm";
    /// 打赏2
    public static final String URL_GIFT_GIVING_2 = HOST + "ordere_operation/gift_giving2.htm";
    /// 用户订单评论列表
    public static final String URL_EVALUATE_DETAIL = HOST + "order_evaluate/user_order_detail.htm";
    /// 用户评论
    public static final String URL_EVALUATE = HOST + "order_evaluate/user_order.htm";
    /// 主播接单列表
    public static final String URL_TAKE_ORDER_LIST = HOST + "ordere_operation/list.htm";
    /// 主播接单
    public static final String URL_TAKE_ORDER = HOST + "ordere_operation/confirm.htm";
    /// 订单列表 主播
    public static final String URL_ORDER_LIST = HOST + "order/anchor_order_list.htm";
    /// 开始接单
    public static final String URL_START_ORDER = HOST + "ordere_operation/start_order.htm";
    /// 结束接单
    public static final String URL_END_ORDER = HOST + "ordere_operation/end_order.htm";
    /// 主播评论列表
    public static final String URL_ANCHOR_EVALUATE_DETAIL = HOST + "order_evaluate/anchor_order_detail.htm";
    /// 主播评论用户
    public static final String URL_ANCHOR_EVALUATE = HOST + "order_evaluate/anchor_order.htm";
    /// 兴趣列表
    public static final String URL_INTEREST_LIST = HOST + "interest/list.htm";
    /// 兴趣添加
    public static final String URL_INTEREST_SAVE = HOST + "interest/save.htm";
    /// 取消编辑兴趣
    public static final String URL_CANCEL_SAVE = HOST + "interest/cancel_save.htm";
    /// 兴趣删除
    public static final String URL_INTEREST_DELETE = HOST + "interest/delete.htm";
    /// 兴趣编辑
    public static final String URL_INTEREST_UPDATE = HOST + "interest/update.htm";
    /// 主播日程
    public static final String URL_ANCHOR_PLAN = HOST + "order/order_plan.htm";
    /// 分享打开
    public static final String URL_SHARE = "https://sharing.app.example/order_envelope_record/login.htm?orderNo=";
    /// 分享红包创建
    public static final String URL_SHARE_ENVELOPE = HOST + "share/create_order_envelope.htm";
    /// 分享数据
    public static final String URL_SHARE_ANCHOR = HOST + "share/share.htm";
}
