// Replacement for the app's backend, which can't be had: balance, deposit, vouchers, recharges, pay password,
// withdrawals and gift payment. Money paid through Alipay / WeChat is credited only by BackendServer.confirmPayment.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static backend.BackendServer.map;

final class MoneyApi {

    private MoneyApi() {
    }

    static Object handle(String key, Req r) throws Fail {
        switch (key) {
            case "balance/detail.htm": {
                Store.Account me = r.me();
                BigDecimal frozen = BigDecimal.ZERO;
                for (Store.Withdrawal w : Store.withdrawals) {
                    if (w.account == me && "waiting".equals(w.state)) {
                        frozen = frozen.add(w.price);
                    }
                }
                return map("balance", Store.money(me.balance), "frozenAmount", Store.money(frozen),
                        "voucherNumber", String.valueOf(Store.usableVouchers(me).size()),
                        "security", me.security.floatValue(), "isPassword", me.payPassword == null ? "n" : "y",
                        "mobileNo", me.mobileNo);
            }
            case "voucher/list.htm": {
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                List<Object> list = new ArrayList<Object>();
                for (Store.Voucher v : Store.usableVouchers(r.me())) {
                    list.add(map("id", v.id, "price", Store.money(v.price), "content", v.content,
                            "beginTime", day.format(new Date(v.begin)), "endTime", day.format(new Date(v.end))));
                }
                return r.page(list);
            }
            case "pay_password/password.htm": {
                Store.Account me = r.me();
                String password = r.need("payPassword");
                String code = r.p("checkCode");
                if (code == null || !code.equals(Store.codes.get(me.mobileNo))) {
                    throw new Fail("10001", "验证码错误");
                }
                Store.codes.remove(me.mobileNo);
                me.payPassword = password;
                r.msg = "设置成功";
                return null;
            }
            case "consumption_record/list.htm": {
                String typeState = r.need("typeState");
                List<Object> list = new ArrayList<Object>();
                for (Store.Record c : Store.records) {
                    if (c.account == r.me() && c.typeState.equals(typeState)) {
                        list.add(map("consumptionType", c.consumptionType, "remark", c.remark, "price", Store.money(c.price)));
                    }
                }
                return r.page(list);
            }
            case "recharge/recharge.htm": {
                BigDecimal price = new BigDecimal(r.need("price"));
                if (price.signum() <= 0) {
                    throw new Fail("10001", "充值金额错误");
                }
                return pay(r, "recharge", price);
            }
            case "recharge/list.htm": {
                List<Object> list = new ArrayList<Object>();
                for (Store.Payment p : Store.payments()) {
                    if (p.paid && p.account == r.me() && "recharge".equals(p.kind)) {
                        list.add(0, map("rechargeMode", p.payType, "payTime", Store.time(p.payTime), "price", Store.money(p.amount)));
                    }
                }
                return r.page(list);
            }
            case "security_record/recharge.htm": {
                BigDecimal due = Store.DEPOSIT.subtract(r.me().security);
                if (due.signum() <= 0) {
                    throw new Fail("10001", "履约金已缴足");
                }
                return pay(r, "security", due);
            }
            case "security_record/save.htm": {
                Store.Account me = r.me();
                if (me.security.signum() <= 0) {
                    throw new Fail("10001", "没有可退还的履约金");
                }
                if (Store.latestOrder(me, Store.OPEN) != null) {
                    throw new Fail("10001", "存在进行中的订单，暂不能退还履约金");
                }
                Store.notify(me, "履约金已退还", Store.money(me.security) + "元履约金已原路退还。");
                me.security = BigDecimal.ZERO;
                r.msg = "申请成功";
                return null;
            }
            case "withdraw_detail/list.htm": {
                List<Object> list = new ArrayList<Object>();
                for (Store.Withdrawal w : Store.withdrawals) {
                    if (w.account == r.me()) {
                        list.add(0, map("withdrawType", w.withdrawType, "createTime", Store.time(w.createTime),
                                "withdrawState", w.state, "price", Store.money(w.price)));
                    }
                }
                return r.page(list);
            }
            case "withdraw_detail/detail.htm": {
                Store.Withdrawal last = null;
                for (Store.Withdrawal w : Store.withdrawals) {
                    if (w.account == r.me() && w.withdrawType.equals(r.need("withdrawType"))) {
                        last = w;
                    }
                }
                return last == null ? null : map("name", last.name, "account", last.accountNo,
                        "bankName", last.bankName, "bankNameBranch", last.bankNameBranch);
            }
            case "withdraw_detail/save.htm": {
                Store.Account me = r.me();
                checkPassword(me, r.p("password"));
                Store.Withdrawal w = new Store.Withdrawal();
                w.account = me;
                w.withdrawType = r.need("withdrawType");
                w.name = r.need("name");
                w.accountNo = r.need("account");
                w.bankName = r.p("bankName");
                w.bankNameBranch = r.p("bankNameBranch");
                w.price = new BigDecimal(r.need("price"));
                if (w.price.signum() <= 0 || w.price.compareTo(me.balance) > 0) {
                    throw new Fail("10001", "可提现余额不足");
                }
                me.balance = me.balance.subtract(w.price);
                Store.withdrawals.add(w);
                Store.notify(me, "提现申请已提交", Store.money(w.price) + "元提现申请已提交，等待审核。");
                r.msg = "提现申请已提交";
                return null;
            }
            case "ordere_operation/gift_giving.htm":
            case "ordere_operation/gift_giving2.htm": {
                Store.Account me = r.me();
                Store.Order o = Store.order(r.need("orderNo"));
                if (o == null || o.user != me) {
                    throw new Fail("10001", "订单不存在");
                }
                if (!"rendezvousfinish".equals(o.state) || o.price != null) {
                    throw new Fail("10001", "当前订单不能送礼物");
                }
                Store.Goods g = Store.goodsByName(r.need("giftTitle"));
                if (g == null) {
                    throw new Fail("10001", "礼物不存在");
                }
                Store.Voucher voucher = null;
                if ("y".equals(r.p("isVoucher"))) {
                    for (Store.Voucher v : Store.usableVouchers(me)) {
                        voucher = v.id.equals(r.p("voucherId")) ? v : voucher;
                    }
                    if (voucher == null) {
                        throw new Fail("10001", "代金券不可用");
                    }
                }
                BigDecimal due = new BigDecimal(g.price).subtract(voucher == null ? BigDecimal.ZERO : voucher.price).max(BigDecimal.ZERO);
                if (!"balance".equals(r.need("payType"))) {
                    Store.Payment p = new Store.Payment();
                    p.order = o;
                    p.giftTitle = g.name;
                    p.voucher = voucher;
                    return pay(r, "gift", due, p);
                }
                if (!Store.giftsDirect || r.params.containsKey("password")) {
                    checkPassword(me, r.p("password"));
                }
                if (me.balance.compareTo(due) < 0) {
                    throw new Fail("10001", "余额不足，请先充值");
                }
                me.balance = me.balance.subtract(due);
                Store.giveGift(o, g.name, due, voucher);
                r.msg = "赠送成功";
                return null;
            }
            default:
                return BackendServer.NONE;
        }
    }

    private static Object pay(Req r, String kind, BigDecimal amount) throws Fail {
        return pay(r, kind, amount, new Store.Payment());
    }

    /** A pending Alipay / WeChat payment; data is the Alipay order string or the WeChat pay request. */
    private static Object pay(Req r, String kind, BigDecimal amount, Store.Payment p) throws Fail {
        p.payType = r.need("payType");
        if (!"alipay".equals(p.payType) && !"wechat".equals(p.payType)) {
            throw new Fail("10001", "不支持的支付方式");
        }
        p.kind = kind;
        p.account = r.me();
        p.amount = amount;
        return Store.pay(p);
    }

    private static void checkPassword(Store.Account me, String password) throws Fail {
        if (me.payPassword == null) {
            throw new Fail("60002", "未设置支付密码");
        }
        if (!me.payPassword.equals(password)) {
            throw new Fail("60003", "支付密码错误");
        }
    }
}
