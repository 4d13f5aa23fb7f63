// Replacement for the app's backend, which can't be had: the in-memory state of the local server.
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import io.rong.imkit.RongIM;

/**
 * All server state. Every access from the handlers and the test hooks runs under {@code synchronized (Store.class)}.
 * Accounts are keyed by role and mobile: one mobile may hold a client ("user") and an anchor account.
 */
public final class Store {

    public static final BigDecimal DEPOSIT = new BigDecimal("300");
    /** Order states in which the client's order is still open (no second order, home card shown). */
    static final List<String> OPEN = list("uporder", "haveorder", "hasorder", "rendezvousing");
    /** Tags a client may give an anchor / an anchor may give a client (the evaluation check boxes). */
    static final List<String> ANCHOR_TAGS = list("准时守约", "颜值高", "健谈", "有气质", "性格好", "声音好听", "幽默风趣", "温柔体贴", "善解人意");
    static final List<String> USER_TAGS = list("准时守约", "绅士", "大方", "健谈", "有礼貌", "幽默风趣", "尊重人", "守信用");
    static final List<String> INTERESTS = list("电影", "音乐", "旅行", "美食", "运动", "读书", "游戏", "摄影");

    public static final class Account {
        public String id, role, mobileNo, rongyunId, isFirstLogin = "y", deviceId;
        public String nickName, avatarUrl, sex, birthday, constellation, position, profession, employeeNo;
        public String photoAlbum, recordUrl, specialty = "", payPassword;
        public String isOrder = "n", beginTime, endTime, address, longitude, latitude;
        public String auditIdentity = "without", auditEducation = "without", auditProfession = "without";
        public final Map<String, String> auditData = new LinkedHashMap<String, String>();
        public final List<Interest> interests = new ArrayList<Interest>();
        public BigDecimal balance = BigDecimal.ZERO, security = BigDecimal.ZERO;
    }

    public static final class Interest {
        public String id, content;
        public boolean selected;
    }

    public static final class Order {
        public String orderNo, state = "uporder";
        public Account user, anchor;
        public String sex, beginAge, endAge, profession, longitude, latitude, address, beginTime, endTime, orderType;
        public final List<Confirm> confirms = new ArrayList<Confirm>();
        /** Gift (set once paid): goods price, voucher use. */
        public String price, giftTitle, isVoucher, voucherPrice;
        /** What each side wrote about the other: userScore/userEvaluate by the client, anchor* by the anchor. */
        public Integer userScore, anchorScore;
        public String userEvaluate, anchorEvaluate;
        public boolean enveloped;
        public long createTime = System.currentTimeMillis();
    }

    public static final class Confirm {
        public String id;
        public Order order;
        public Account anchor;
    }

    public static final class Voucher {
        public String id, content;
        public Account owner;
        public BigDecimal price;
        public long begin, end;
        public boolean used;
    }

    /** A charge waiting for Alipay / WeChat; kind recharge | security | gift. Credited by {@link BackendServer#confirmPayment}. */
    public static final class Payment {
        public String outTradeNo, kind, payType, giftTitle;
        public Account account;
        public BigDecimal amount;
        public Order order;
        public Voucher voucher;
        public boolean paid;
        public long payTime;
    }

    /** A line of the spending (less) / income (add) list. */
    public static final class Record {
        public Account account;
        public String typeState, consumptionType, remark;
        public BigDecimal price;
    }

    public static final class Withdrawal {
        public Account account;
        public String withdrawType, name, accountNo, bankName, bankNameBranch, state = "waiting";
        public BigDecimal price;
        public long createTime = System.currentTimeMillis();
    }

    public static final class Message {
        public String id, title, content;
        public Account to;
        public long updateTime = System.currentTimeMillis();
    }

    public static final class Goods {
        public String id, name, price, memo;
    }

    static final Random RANDOM = new Random();
    static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    static final Map<String, Account> tokens = new HashMap<String, Account>();
    static final Map<String, String> codes = new HashMap<String, String>();
    /** Every SMS "sent": {mobile, type, code}, oldest first. */
    static final List<String[]> sms = new ArrayList<String[]>();
    static final Map<String, String> unionBindings = new HashMap<String, String>();
    static final Map<String, String[]> unionProfiles = new HashMap<String, String[]>();
    static final List<Order> orders = new ArrayList<Order>();
    static final List<Voucher> vouchers = new ArrayList<Voucher>();
    static final Map<String, Payment> payments = new LinkedHashMap<String, Payment>();
    static final List<Record> records = new ArrayList<Record>();
    static final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
    static final List<Message> messages = new ArrayList<Message>();
    static final List<String[]> feedback = new ArrayList<String[]>();
    static final List<Goods> goods = new ArrayList<Goods>();
    /** Stored objects (OSS uploads, gift pictures, APKs) by key = URL path without the leading '/'. */
    static final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    /** OSS STS access key ids handed out by distribute_token.htm. */
    static final List<String> ossKeys = new ArrayList<String>();
    static String latestVersion = "1.0", apkUrl;
    /** Gifts are given straight from the balance (android.json is_show "0"), see BackendServer.setGiftsDirect. */
    static boolean giftsDirect;
    private static int seq = 1000;

    static {
        addGoods("玫瑰", "5.20", "一枝玫瑰，送给今天的TA。");
        addGoods("咖啡", "28.00", "请TA喝一杯咖啡。");
        addGoods("巧克力", "52.00", "一盒巧克力，甜甜的心意。");
        addGoods("香水", "199.00", "一瓶香水，留下难忘的味道。");
        addGoods("钻戒", "520", "闪亮的钻戒，最隆重的感谢。");
    }

    private Store() {
    }

    // ---- accessors for tests ----

    public static synchronized Account account(String role, String mobile) {
        return accounts.get(role + ":" + mobile);
    }

    public static synchronized List<Order> orders() {
        return new ArrayList<Order>(orders);
    }

    public static synchronized List<Payment> payments() {
        return new ArrayList<Payment>(payments.values());
    }

    public static synchronized List<Message> messages() {
        return new ArrayList<Message>(messages);
    }

    public static synchronized List<String[]> feedback() {
        return new ArrayList<String[]>(feedback);
    }

    public static synchronized byte[] object(String key) {
        return objects.get(key);
    }

    /** Test hook: a voucher valid for 30 days from now, as a shared red envelope gives one. */
    public static synchronized Voucher addVoucher(Account owner, String price, String content) {
        Voucher v = new Voucher();
        v.id = nextId();
        v.owner = owner;
        v.price = new BigDecimal(price);
        v.content = content;
        v.begin = System.currentTimeMillis();
        v.end = v.begin + 30L * 24 * 3600 * 1000;
        vouchers.add(v);
        return v;
    }

    // ---- helpers for the handlers (called under the lock) ----

    static List<String> list(String... items) {
        List<String> l = new ArrayList<String>();
        Collections.addAll(l, items);
        return l;
    }

    static String nextId() {
        return String.valueOf(++seq);
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return time(System.currentTimeMillis());
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static Account createAccount(String role, String mobile) {
        Account a = new Account();
        a.id = nextId();
        a.role = role;
        a.mobileNo = mobile;
        // The IM service issues the token for the id that chats name: "a" + id for an anchor, "u" + id for a client.
        a.rongyunId = RongIM.issueToken(("anchor".equals(role) ? "a" : "u") + a.id);
        for (String content : INTERESTS) {
            Interest i = new Interest();
            i.id = nextId();
            i.content = content;
            a.interests.add(i);
        }
        accounts.put(role + ":" + mobile, a);
        notify(a, "欢迎加入蹭蹭", "您的" + ("anchor".equals(role) ? "主播" : "用户") + "账号已创建。");
        return a;
    }

    static void notify(Account to, String title, String content) {
        Message m = new Message();
        m.id = nextId();
        m.to = to;
        m.title = title;
        m.content = content;
        messages.add(0, m);
    }

    /** Open-order or latest-order lookups for a client. */
    static Order latestOrder(Account user, List<String> states) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.user == user && states.contains(o.state)) {
                return o;
            }
        }
        return null;
    }

    static Order order(String orderNo) {
        for (Order o : orders) {
            if (o.orderNo.equals(orderNo)) {
                return o;
            }
        }
        return null;
    }

    static List<Voucher> usableVouchers(Account a) {
        List<Voucher> l = new ArrayList<Voucher>();
        long now = System.currentTimeMillis();
        for (Voucher v : vouchers) {
            if (v.owner == a && !v.used && v.end > now) {
                l.add(v);
            }
        }
        return l;
    }

    /** A spending (less) / income (add) line; public as a test hook. */
    public static synchronized void record(Account a, String typeState, String type, String remark, BigDecimal price) {
        Record r = new Record();
        r.account = a;
        r.typeState = typeState;
        r.consumptionType = type;
        r.remark = remark;
        r.price = price;
        records.add(0, r);
    }

    /** Makes and keeps a pending payment; returns what the app hands to the Alipay / WeChat SDK. */
    static Object pay(Payment p) {
        p.outTradeNo = "P" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextId();
        payments.put(p.outTradeNo, p);
        if ("alipay".equals(p.payType)) {
            // The order string carries no sign or sign_type fields, unlike the signed order string
            // that a real Alipay app-pay order hands the SDK, so no Alipay server would accept it.
            return "app_id=cengceng&method=alipay.trade.app.pay&out_trade_no=" + p.outTradeNo
                    + "&subject=" + p.kind + "&total_amount=" + money(p.amount);
        }
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("appid", "wxcengceng");
        m.put("partnerid", "1900000001");
        m.put("prepayid", "wx" + p.outTradeNo);
        m.put("packageStr", "Sign=WXPay");
        m.put("noncestr", token());
        m.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        // This stub's sign is an uppercase MD5 of the fields joined in insertion order, with a
        // trailing '&' and no merchant key. A real WeChat Pay APP signature sorts the fields,
        // names the package field "package" rather than "packageStr", and appends the merchant's
        // API key before hashing, so this sign would not verify against WeChat.
        m.put("sign", md5(s.toString()));
        m.put("out_trade_no", p.outTradeNo);
        return m;
    }

    /** Credits a paid payment: recharge -> balance, security -> deposit, gift -> the order (or back to the balance if the order moved on). */
    static boolean confirm(String outTradeNo) {
        Payment p = payments.get(outTradeNo);
        if (p == null || p.paid) {
            return false;
        }
        p.paid = true;
        p.payTime = System.currentTimeMillis();
        if ("recharge".equals(p.kind)) {
            p.account.balance = p.account.balance.add(p.amount);
            notify(p.account, "充值成功", "您已充值" + money(p.amount) + "元。");
        } else if ("security".equals(p.kind)) {
            p.account.security = p.account.security.add(p.amount).min(DEPOSIT);
            notify(p.account, "履约金已到账", "您的履约金为" + money(p.account.security) + "元。");
        } else if ("rendezvousfinish".equals(p.order.state) && p.order.price == null
                && (p.voucher == null || !p.voucher.used)) {
            giveGift(p.order, p.giftTitle, p.amount, p.voucher);
        } else {
            p.account.balance = p.account.balance.add(p.amount);
            notify(p.account, "礼物款已退回", "订单" + p.order.orderNo + "已不能送礼物，" + money(p.amount) + "元已退回余额。");
        }
        return true;
    }

    /** The gift is given: the anchor earns the goods price, the order waits for the client's evaluation. */
    static void giveGift(Order o, String title, BigDecimal paid, Voucher v) {
        Goods g = goodsByName(title);
        BigDecimal full = new BigDecimal(g.price);
        o.price = g.price;
        o.giftTitle = title;
        o.isVoucher = v == null ? "n" : "y";
        if (v != null) {
            v.used = true;
            o.voucherPrice = money(v.price);
        }
        o.state = "userevaluate";
        o.anchor.balance = o.anchor.balance.add(full);
        record(o.user, "less", "礼物打赏", title, paid);
        record(o.anchor, "add", "礼物收入", title, full);
        notify(o.anchor, "收到礼物", (o.user.nickName == null ? "用户" : o.user.nickName) + "送给您" + title + "，" + money(full) + "元已计入余额。");
    }

    static Goods goodsByName(String name) {
        for (Goods g : goods) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    static void addGoods(String name, String price, String memo) {
        Goods g = new Goods();
        g.id = String.valueOf(goods.size() + 1);
        g.name = name;
        g.price = price;
        g.memo = memo;
        goods.add(g);
    }

    static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
