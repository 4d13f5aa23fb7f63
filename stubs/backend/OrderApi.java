// Replacement for the app's backend, which can't be had: the date order life cycle (client and anchor sides),
// evaluations and the gift catalogue.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.map;

/**
 * uporder (created) -> haveorder (anchors answered) -> hasorder (client picked one) -> rendezvousing -> rendezvousfinish
 * -> userevaluate (gift given) -> anchorevaluate (client evaluated) -> orderfinish (anchor evaluated); ordercancel.
 */
final class OrderApi {

    static final List<String> DONE = Store.list("rendezvousfinish", "userevaluate", "anchorevaluate", "orderfinish");
    private static final List<String> WAITING = Store.list("uporder", "haveorder");
    /** How far (metres) an anchor may be from a client's point to show on its map, or an open order from the anchor's place. */
    private static final int NEAR = 10000;

    private OrderApi() {
    }

    static Object handle(String key, Req r) throws Fail {
        switch (key) {
            case "anchor/order_setting.htm": {
                Store.Account a = r.me();
                a.isOrder = r.need("isOrder");
                a.beginTime = UserApi.or(r.p("beginTime"), a.beginTime);
                a.endTime = UserApi.or(r.p("endTime"), a.endTime);
                a.longitude = UserApi.or(r.p("longitude"), a.longitude);
                a.latitude = UserApi.or(r.p("latitude"), a.latitude);
                a.address = UserApi.or(r.p("address"), a.address);
                return null;
            }
            case "user_anchor/list.htm": {
                List<String> home = new ArrayList<String>(Store.OPEN);
                home.add("rendezvousfinish");
                Store.Order o = Store.latestOrder(r.me(), home);
                Map<String, Object> form = null;
                if (o != null) {
                    Store.Account a = o.anchor;
                    form = map("orderNo", o.orderNo, "orderState", o.state, "orderType", o.orderType,
                            "beginTime", o.beginTime, "endTime", o.endTime, "address", o.address,
                            "anchorId", a == null ? null : a.id, "nickName", a == null ? null : a.nickName,
                            "anchorAvatarUrl", a == null ? null : UserApi.url(a.avatarUrl),
                            "anchorMobibleNo", a == null ? null : a.mobileNo, "anchorScore", a == null ? null : score(a));
                }
                List<Object> anchors = new ArrayList<Object>();
                for (Store.Account a : Store.accounts.values()) {
                    int m = metres(a.longitude, a.latitude, r.p("longitude"), r.p("latitude"));
                    if ("anchor".equals(a.role) && "y".equals(a.isOrder) && m >= 0 && m <= NEAR) {
                        anchors.add(map("latitude", Double.valueOf(a.latitude), "longitude", Double.valueOf(a.longitude),
                                "avatarUrl", UserApi.url(a.avatarUrl)));
                    }
                }
                return map("homeOrderForm", form, "evaluateList", tags(o == null ? null : o.anchor), "anchorList", anchors);
            }
            case "order/create_order.htm": {
                Store.Account me = r.me();
                if (!"user".equals(me.role)) {
                    throw new Fail("10001", "只有用户可以约单");
                }
                if (me.security.compareTo(Store.DEPOSIT) < 0) {
                    throw new Fail("60001", "未支付履约金或履约金不足");
                }
                if (Store.latestOrder(me, Store.OPEN) != null) {
                    throw new Fail("20001", "存在进行中的订单,无法约单");
                }
                Store.Order o = new Store.Order();
                o.user = me;
                o.beginTime = r.need("beginTime");
                o.endTime = r.need("endTime");
                o.orderType = r.need("orderType");
                o.sex = r.p("sex");
                o.beginAge = r.p("beginAge");
                o.endAge = r.p("endAge");
                o.profession = r.p("profession");
                o.longitude = r.p("longitude");
                o.latitude = r.p("latitude");
                o.address = r.p("address");
                o.orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Store.nextId();
                Store.orders.add(o);
                r.msg = "创建订单成功";
                return o.orderNo;
            }
            case "order/user_list.htm":
            case "order/anchor_order_list.htm":
            case "order/order_plan.htm": {
                Store.Account me = r.me();
                String state = key.equals("order/anchor_order_list.htm") ? r.need("orderState") : null;
                String month = key.equals("order/order_plan.htm") ? r.need("beginTime") : null;
                List<Object> list = new ArrayList<Object>();
                for (Store.Order o : newestFirst()) {
                    boolean pick = month != null ? o.anchor == me && !"ordercancel".equals(o.state) && String.valueOf(o.beginTime).startsWith(month)
                            : state == null ? o.user == me
                            : o.anchor == me && ("rendezvousfinish".equals(state) ? DONE.contains(o.state) : state.equals(o.state));
                    if (pick) {
                        list.add(view(o, me));
                    }
                }
                return r.page(list);
            }
            case "order/detail.htm":
                return view(mine(r, r.p("orderNo")), r.me());
            case "order/cancel_order.htm": {
                Store.Account me = r.me();
                Store.Order o = r.p("orderNo") != null ? mine(r, r.p("orderNo")) : Store.latestOrder(me, Store.OPEN);
                if (o == null || !(o.user == me ? Store.list("uporder", "haveorder", "hasorder") : Store.list("hasorder")).contains(o.state)) {
                    throw new Fail("10001", "订单当前不能取消");
                }
                o.state = "ordercancel";
                Store.Account other = o.user == me ? o.anchor : o.user;
                if (other != null) {
                    Store.notify(other, "订单已取消", "订单" + o.orderNo + "已被对方取消。");
                }
                return null;
            }
            case "ordere_operation/user_confirm_list.htm": {
                Store.Order o = Store.latestOrder(r.me(), WAITING);
                if (o == null) {
                    throw new Fail("10001", "没有等待确认的订单");
                }
                List<Object> rows = new ArrayList<Object>();
                for (Store.Confirm c : o.confirms) {
                    Store.Account a = c.anchor;
                    rows.add(map("orderConfirmId", c.id, "anchorId", a.id, "avatarUrl", UserApi.url(a.avatarUrl),
                            "nickName", a.nickName, "distanceTime", minutes(a, o), "score", score(a), "orderNumber", dates(a),
                            "beginTime", o.beginTime, "endTime", o.endTime, "address", o.address, "evaluateList", tags(a)));
                }
                return map("sex", o.sex == null ? "female" : o.sex, "totalNumber", String.valueOf(rows.size()),
                        "confirmFormList", r.page(rows));
            }
            case "anchor/user_detail.htm": {
                Store.Account a = null;
                for (Store.Account x : Store.accounts.values()) {
                    if ("anchor".equals(x.role) && x.id.equals(r.p("anchorId"))) {
                        a = x;
                    }
                }
                if (a == null) {
                    throw new Fail("10001", "主播不存在");
                }
                // The client's screen shows the album entries as they come: media URLs, not keys.
                StringBuilder album = new StringBuilder();
                for (String k : (a.photoAlbum == null ? "" : a.photoAlbum).split(";")) {
                    album.append(album.length() > 0 ? ";" : "").append(k.isEmpty() ? "" : UserApi.url(k));
                }
                return map("photoAlbum", album.toString(),
                        "distance", Math.max(0, metres(a.longitude, a.latitude, r.p("longitude"), r.p("latitude"))),
                        "avatarUrl", UserApi.url(a.avatarUrl), "nickName", a.nickName, "orderNumber", dates(a),
                        "score", score(a), "constellation", UserApi.or(a.constellation, ""),
                        "profession", UserApi.or(a.profession, ""), "anchorSpecialtyList", UserApi.specialties(a),
                        "recordUrl", a.recordUrl, "interestList", UserApi.interests(a, true));
            }
            case "ordere_operation/list.htm": {
                Store.Account me = answering(r);
                List<Object> list = new ArrayList<Object>();
                for (Store.Order o : newestFirst()) {
                    int far = metres(me.longitude, me.latitude, o.longitude, o.latitude);
                    if (WAITING.contains(o.state) && suits(me, o) && far >= 0 && far <= NEAR) {
                        Map<String, Object> m = view(o, me);
                        m.put("distanceTime", minutes(me, o));
                        m.put("isOrderReceiving", confirmOf(o, me) != null ? "y" : "n");
                        list.add(m);
                    }
                }
                return r.page(list);
            }
            case "ordere_operation/confirm.htm": {
                Store.Order o = Store.order(r.need("orderNo"));
                if (o == null || !WAITING.contains(o.state)) {
                    throw new Fail("10001", "订单已失效");
                }
                if (!"anchor".equals(r.me().role)) {
                    throw new Fail("10001", "只有主播可以接单");
                }
                if (confirmOf(o, r.me()) != null) {
                    throw new Fail("10001", "您已抢过该订单");
                }
                Store.Confirm c = new Store.Confirm();
                c.id = Store.nextId();
                c.order = o;
                c.anchor = r.me();
                o.confirms.add(c);
                o.state = "haveorder";
                Store.notify(o.user, "有主播响应了您的约会", UserApi.or(c.anchor.nickName, "主播") + "响应了订单" + o.orderNo + "。");
                r.msg = "抢单成功";
                return null;
            }
            case "ordere_operation/user_confirm.htm": {
                Store.Confirm c = null;
                for (Store.Order o : Store.orders) {
                    for (Store.Confirm x : o.confirms) {
                        if (o.user == r.me() && x.id.equals(r.p("orderConfirmId"))) {
                            c = x;
                        }
                    }
                }
                if (c == null) {
                    throw new Fail("10001", "记录不存在");
                }
                if (!"haveorder".equals(c.order.state)) {
                    throw new Fail("70001", "该订单已失效");
                }
                for (Store.Order o : Store.orders) {
                    if (o.anchor == c.anchor && Store.list("hasorder", "rendezvousing").contains(o.state)) {
                        throw new Fail("70001", "该主播已有约会，请选择其他人");
                    }
                }
                c.order.anchor = c.anchor;
                c.order.state = "hasorder";
                Store.notify(c.anchor, "约会已确认", "订单" + c.order.orderNo + "选择了您，请按时赴约。");
                return null;
            }
            case "ordere_operation/start_order.htm":
            case "ordere_operation/end_order.htm": {
                boolean start = key.endsWith("start_order.htm");
                Store.Order o = mine(r, r.need("orderNo"));
                if (o.anchor != r.me() || !o.state.equals(start ? "hasorder" : "rendezvousing")) {
                    throw new Fail("10001", start ? "订单当前不能开始" : "订单当前不能结束");
                }
                o.state = start ? "rendezvousing" : "rendezvousfinish";
                Store.notify(o.user, start ? "约会开始" : "约会结束", "订单" + o.orderNo + (start ? "的约会已开始。" : "的约会已结束，可以给TA送礼物了。"));
                return null;
            }
            case "order_evaluate/user_order_detail.htm":
            case "order_evaluate/anchor_order_detail.htm": {
                Store.Order o = mine(r, r.p("orderNo"));
                Store.Account other = o.user == r.me() ? o.anchor : o.user;
                if (other == null) {
                    throw new Fail("10001", "订单尚无约会对象");
                }
                List<Object> vocabulary = new ArrayList<Object>();
                for (String tag : other == o.anchor ? Store.ANCHOR_TAGS : Store.USER_TAGS) {
                    vocabulary.add(map("content", tag));
                }
                return map("avatarUrl", UserApi.url(other.avatarUrl), "nickName", other.nickName, "orderType", o.orderType,
                        "score", score(other), "anchorOrderEvaluateList", tags(other), "orderEvaluateList", vocabulary);
            }
            case "order_evaluate/user_order.htm":
            case "order_evaluate/anchor_order.htm": {
                boolean byUser = key.endsWith("user_order.htm");
                Store.Order o = mine(r, r.need("orderNo"));
                if ((byUser ? o.user : o.anchor) != r.me() || !o.state.equals(byUser ? "userevaluate" : "anchorevaluate")) {
                    throw new Fail("10001", "订单当前不能评价");
                }
                int score = Integer.parseInt(r.need("score"));
                if (score < 1 || score > 5) {
                    throw new Fail("10001", "评分须为1到5");
                }
                if (byUser) {
                    o.userScore = score;
                    o.userEvaluate = r.need("content");
                    o.state = "anchorevaluate";
                } else {
                    o.anchorScore = score;
                    o.anchorEvaluate = r.need("content");
                    o.state = "orderfinish";
                }
                Store.notify(byUser ? o.anchor : o.user, "收到评价", "订单" + o.orderNo + "收到了对方的评价。");
                r.msg = "评价成功";
                return null;
            }
            case "goods/list.htm": {
                List<Object> list = new ArrayList<Object>();
                for (Store.Goods g : Store.goods) {
                    list.add(goods(g));
                }
                return r.page(list);
            }
            case "goods/detail.htm":
                for (Store.Goods g : Store.goods) {
                    if (g.id.equals(r.p("id"))) {
                        return goods(g);
                    }
                }
                throw new Fail("10001", "礼物不存在");
            default:
                return BackendServer.NONE;
        }
    }

    /** An order as seen by one side: name, avatar, phone, score and tags are the other side's. */
    static Map<String, Object> view(Store.Order o, Store.Account viewer) {
        Store.Account other = viewer == o.user ? o.anchor : o.user;
        List<Object> tags = tags(other);
        StringBuilder joined = new StringBuilder();
        for (Object t : tags) {
            joined.append(joined.length() > 0 ? ";" : "").append(((Map<?, ?>) t).get("content"));
        }
        Map<String, Object> m = map("orderNo", o.orderNo, "orderState", o.state, "orderType", o.orderType,
                "beginTime", o.beginTime, "endTime", o.endTime, "address", o.address, "userId", o.user.id,
                "price", o.price, "isVoucher", o.isVoucher, "voucherPrice", o.voucherPrice,
                "userScore", o.userScore == null ? 0 : o.userScore, "userEvaluate", o.userEvaluate,
                "anchorScore", o.anchorScore == null ? 0 : o.anchorScore, "anchorEvaluate", o.anchorEvaluate);
        if (other != null) {
            m.putAll(map("nickName", other.nickName, "avatarUrl", UserApi.url(other.avatarUrl), "mobileNo", other.mobileNo,
                    "score", score(other), "orderNumber", dates(other), "evaluate", joined.toString()));
        }
        m.put("evaluateList", tags);
        m.put("orderEvaluateList", tags);
        return m;
    }

    /** Average of the scores the account received, one decimal; "5.0" before the first one. */
    static String score(Store.Account a) {
        int sum = 0;
        int n = 0;
        for (Store.Order o : Store.orders) {
            Integer s = "anchor".equals(a.role) ? (o.anchor == a ? o.userScore : null) : (o.user == a ? o.anchorScore : null);
            if (s != null) {
                sum += s;
                n++;
            }
        }
        return n == 0 ? "5.0" : String.format("%.1f", sum / (double) n);
    }

    /** The (up to 4) most given evaluation tags the account received. */
    static List<Object> tags(Store.Account a) {
        List<Object> list = new ArrayList<Object>();
        if (a == null) {
            return list;
        }
        boolean anchor = "anchor".equals(a.role);
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Store.Order o : Store.orders) {
            String text = anchor ? (o.anchor == a ? o.userEvaluate : null) : (o.user == a ? o.anchorEvaluate : null);
            for (String tag : text == null ? new String[0] : text.split(";")) {
                if ((anchor ? Store.ANCHOR_TAGS : Store.USER_TAGS).contains(tag)) {
                    counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
                }
            }
        }
        List<String> order = new ArrayList<String>(counts.keySet());
        Collections.sort(order, new java.util.Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return counts.get(y) - counts.get(x);
            }
        });
        for (String tag : order.subList(0, Math.min(4, order.size()))) {
            list.add(map("content", tag));
        }
        return list;
    }

    /** Number of dates the account has been on. */
    static int dates(Store.Account a) {
        int n = 0;
        for (Store.Order o : Store.orders) {
            if ((o.user == a || o.anchor == a) && DONE.contains(o.state)) {
                n++;
            }
        }
        return n;
    }

    /** Great-circle distance in metres, -1 if a coordinate is missing. */
    static int metres(String lon1, String lat1, String lon2, String lat2) {
        try {
            double a1 = Math.toRadians(Double.parseDouble(lat1));
            double a2 = Math.toRadians(Double.parseDouble(lat2));
            double dl = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));
            double h = Math.pow(Math.sin((a2 - a1) / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dl / 2), 2);
            return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Travel time of the anchor to the order's place at 30 km/h (0 when a place is unknown). */
    private static int minutes(Store.Account anchor, Store.Order o) {
        int m = metres(anchor.longitude, anchor.latitude, o.longitude, o.latitude);
        return m < 0 ? 0 : (m + 499) / 500;
    }

    /** Whether the order's wishes (sex, type, age) fit the anchor; unset anchor fields match anything. */
    private static boolean suits(Store.Account a, Store.Order o) {
        if (o.sex != null && a.sex != null && !o.sex.equals(a.sex)) {
            return false;
        }
        if (o.profession != null && !"all".equals(o.profession) && a.profession != null && !o.profession.equals(a.profession)) {
            return false;
        }
        if (a.birthday != null && a.birthday.matches("\\d{4}.*") && o.beginAge != null && o.endAge != null) {
            int age = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date())) - Integer.parseInt(a.birthday.substring(0, 4));
            return age >= Integer.parseInt(o.beginAge) && age <= Integer.parseInt(o.endAge);
        }
        return true;
    }

    /** The caller if it is an anchor who takes orders (only they see the open orders). */
    private static Store.Account answering(Req r) throws Fail {
        Store.Account me = r.me();
        if (!"anchor".equals(me.role) || !"y".equals(me.isOrder)) {
            throw new Fail("10001", "请先开启接单");
        }
        return me;
    }

    private static Store.Confirm confirmOf(Store.Order o, Store.Account anchor) {
        for (Store.Confirm c : o.confirms) {
            if (c.anchor == anchor) {
                return c;
            }
        }
        return null;
    }

    /** The order if the caller is its client or its anchor. */
    private static Store.Order mine(Req r, String orderNo) throws Fail {
        Store.Order o = Store.order(orderNo);
        if (o == null || (o.user != r.me() && o.anchor != r.me())) {
            throw new Fail("10001", "订单不存在");
        }
        return o;
    }

    private static List<Store.Order> newestFirst() {
        List<Store.Order> list = new ArrayList<Store.Order>(Store.orders);
        Collections.reverse(list);
        return list;
    }

    private static Map<String, Object> goods(Store.Goods g) {
        return map("id", g.id, "name", g.name, "price", g.price, "memo", g.memo,
                "pictrue", BackendServer.MEDIA + "goods/" + g.id + ".png");
    }
}
