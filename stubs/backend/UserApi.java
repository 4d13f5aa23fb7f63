// Replacement for the app's backend, which can't be had: sign-in, profile, interest, message and audit endpoints.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.map;

final class UserApi {

    private UserApi() {
    }

    static Object handle(String key, Req r) throws Fail {
        switch (key) {
            case "checkcode.htm": {
                String mobile = r.need("mobileNo");
                String code = String.format("%04d", Store.RANDOM.nextInt(10000));
                Store.codes.put(mobile, code);
                Store.sms.add(new String[]{mobile, r.p("type"), code});
                // This stub sends no text message: the code is only printed and kept in Store.sms,
                // where a real sign-in backend would text it to the phone.
                System.out.println("[backend] SMS to " + mobile + " (" + r.p("type") + "): code " + code);
                r.msg = "验证码已发送";
                return null;
            }
            case "account/login.htm": {
                String role = role(r.p("type"));
                checkCode(r.need("mobile"), r.p("checkCode"));
                return login(find(role, r.need("mobile"), null), r);
            }
            case "union_account/login.htm": {
                String union = r.need("unionAccount");
                Store.unionProfiles.put(union, new String[]{r.p("type"), r.p("nickName"), r.p("avatarUrl")});
                String mobile = Store.unionBindings.get(union);
                if (mobile == null) {
                    throw new Fail("50001", "请先绑定手机号");
                }
                return login(find(role(r.p("userType")), mobile, union), r);
            }
            case "union_account/bing_mobile.htm": {
                String union = r.need("unionAccount");
                String mobile = r.need("mobileNo");
                String role = role(r.p("userType"));
                checkCode(mobile, r.p("checkCode"));
                Store.unionBindings.put(union, mobile);
                Store.Account a = find(role, mobile, union);
                place(a, r);
                return login(a, r);
            }
            case "user/close.htm":
                r.me().isFirstLogin = "n";
                return null;
            case "user/detail.htm":
            case "anchor/detail.htm":
                return view(r.me(), null);
            case "user/update.htm":
            case "anchor/update_data.htm": {
                Store.Account a = r.me();
                a.sex = or(r.p("sex"), a.sex);
                a.birthday = or(r.p("birthday"), a.birthday);
                a.constellation = or(r.p("constellation"), a.constellation);
                a.position = or(r.p("position"), a.position);
                a.profession = or(r.p("profession"), a.profession);
                a.avatarUrl = or(r.p("avatarUrl"), a.avatarUrl);
                a.nickName = or(r.p("nickName"), a.nickName);
                a.photoAlbum = or(r.p("photoAlbum"), a.photoAlbum);
                a.recordUrl = or(r.p("recordUrl"), a.recordUrl);
                r.msg = "修改成功";
                return null;
            }
            case "anchor/update_latitude_longitude.htm":
                place(r.me(), r);
                return null;
            case "interest/list.htm":
                return interests(r.me(), false);
            case "interest/save.htm": {
                Store.Interest i = new Store.Interest();
                i.id = Store.nextId();
                i.content = r.need("content");
                i.selected = true;
                r.me().interests.add(i);
                return null;
            }
            case "interest/delete.htm":
            case "interest/cancel_save.htm": {
                boolean delete = key.equals("interest/delete.htm");
                List<String> ids = Arrays.asList((delete ? r.need("id") : r.need("strId")).split(";"));
                List<Store.Interest> all = r.me().interests;
                for (Store.Interest i : new ArrayList<Store.Interest>(all)) {
                    if (delete && ids.contains(i.id)) {
                        all.remove(i);
                    }
                    i.selected = delete ? i.selected : ids.contains(i.id);
                }
                r.msg = delete ? "删除成功" : "保存成功";
                return null;
            }
            case "anchor_apecial/update.htm":
                r.me().specialty = r.need("content");
                return null;
            case "feedback/save.htm":
                if (r.p("content") == null) {
                    throw new Fail("10001", "请输入反馈内容");
                }
                Store.feedback.add(new String[]{r.me().id, r.p("content"), Store.now()});
                return null;
            case "message/list.htm": {
                List<Object> list = new ArrayList<Object>();
                for (Store.Message m : mine(r.me())) {
                    list.add(map("id", m.id, "title", m.title, "content", m.content, "updateTime", Store.time(m.updateTime)));
                }
                return r.page(list);
            }
            case "message/detail.htm":
                for (Store.Message m : mine(r.me())) {
                    if (m.id.equals(r.p("id"))) {
                        return map("id", m.id, "title", m.title, "content", m.content, "updateTime", Store.time(m.updateTime));
                    }
                }
                throw new Fail("10001", "消息不存在");
            case "account/logout.htm":
                Store.tokens.remove(r.p("accessToken"));
                r.msg = "已退出登录";
                return null;
            case "share/create_order_envelope.htm": {
                Store.Order o = Store.order(r.p("orderNo"));
                if (o == null || o.user != r.me() || o.price == null) {
                    throw new Fail("10001", "订单不存在或尚未送礼物");
                }
                if (o.enveloped) {
                    throw new Fail("10001", "该订单的红包已分享过");
                }
                o.enveloped = true;
                Store.Voucher v = new Store.Voucher();
                v.id = Store.nextId();
                v.owner = r.me();
                v.price = new BigDecimal("10");
                v.content = "分享红包代金券";
                v.begin = System.currentTimeMillis();
                v.end = v.begin + 30L * 24 * 3600 * 1000;
                Store.vouchers.add(v);
                Store.notify(v.owner, "获得代金券", "分享红包成功，获得" + Store.money(v.price) + "元代金券，30天内有效。");
                return null;
            }
            case "share/share.htm":
                // The shared invitation page, opened by anyone who gets the link: its id names the sharer.
                for (Store.Account a : Store.accounts.values()) {
                    if (a.id.equals(r.p("id"))) {
                        return map("nickName", a.nickName, "avatarUrl", url(a.avatarUrl), "type", r.p("type"));
                    }
                }
                throw new Fail("10001", "分享人不存在");
            case "account/update.htm":
                if (r.me().employeeNo != null) {
                    throw new Fail("10001", "已绑定邀请码");
                }
                r.me().employeeNo = r.need("employeeNo");
                return null;
            case "anchor_audit_date/audit_identity.htm":
                r.me().auditIdentity = audit(r, "name", "identityNo", "identityPositive", "identityReverse", "identityAvatar");
                return null;
            case "anchor_audit_date/audit_education.htm":
                r.me().auditEducation = audit(r, "educationName", "educationNo", "educationAvatar");
                return null;
            case "anchor_audit_date/audit_profession.htm":
                r.me().auditProfession = audit(r, "professionAvatar");
                return null;
            case "banner/list.htm":
                // This stub always returns an empty banner list, where a live backend would return
                // the configured banners.
                return new ArrayList<Object>();
            default:
                return BackendServer.NONE;
        }
    }

    /** The User object (login replies carry the new accessToken). */
    static Map<String, Object> view(Store.Account a, String token) {
        int deposit = a.security.compareTo(BigDecimal.ZERO) == 0 ? 0 : a.security.compareTo(Store.DEPOSIT) < 0 ? 1 : 2;
        return map("id", a.id, "accessToken", token, "rongyunId", a.rongyunId, "isFirstLogin", a.isFirstLogin,
                "mobileNo", a.mobileNo, "nickName", a.nickName, "avatarUrl", url(a.avatarUrl), "sex", a.sex,
                "birthday", a.birthday, "constellation", a.constellation, "position", a.position,
                "profession", a.profession, "employeeNo", a.employeeNo, "isSecurity", new String[]{"n", "z", "y"}[deposit],
                "isPayPassword", a.payPassword == null ? "n" : "y", "isOrder", a.isOrder, "beginTime", a.beginTime,
                "endTime", a.endTime, "address", a.address, "longitude", a.longitude, "latitude", a.latitude,
                "photoAlbum", a.photoAlbum, "recordUrl", a.recordUrl, "anchorSpecialtyList", specialties(a),
                "interestList", interests(a, false), "auditIdentity", a.auditIdentity,
                "auditEducation", a.auditEducation, "auditProfession", a.auditProfession);
    }

    static List<Object> interests(Store.Account a, boolean selectedOnly) {
        List<Object> list = new ArrayList<Object>();
        for (Store.Interest i : a.interests) {
            if (i.selected || !selectedOnly) {
                list.add(map("id", i.id, "content", i.content, "stuendtReson", i.selected ? "normal" : "none"));
            }
        }
        return list;
    }

    static List<Object> specialties(Store.Account a) {
        List<Object> list = new ArrayList<Object>();
        for (String code : a.specialty.split(";")) {
            if (!code.isEmpty()) {
                list.add(map("content", code));
            }
        }
        return list;
    }

    /** Uploaded keys become absolute media URLs; absolute URLs (third-party avatars) stay. */
    static String url(String keyOrUrl) {
        return keyOrUrl == null || keyOrUrl.startsWith("http") ? keyOrUrl : BackendServer.MEDIA + keyOrUrl;
    }

    private static String role(String type) throws Fail {
        if (!"user".equals(type) && !"anchor".equals(type)) {
            throw new Fail("10001", "用户类型错误");
        }
        return type;
    }

    private static void checkCode(String mobile, String code) throws Fail {
        if (code == null || !code.equals(Store.codes.get(mobile))) {
            throw new Fail("10001", "验证码错误");
        }
        Store.codes.remove(mobile);
    }

    /** The role's account of this mobile; a new one takes the nickname and avatar of the third-party account. */
    private static Store.Account find(String role, String mobile, String union) {
        Store.Account a = Store.account(role, mobile);
        if (a == null) {
            a = Store.createAccount(role, mobile);
            String[] profile = union == null ? null : Store.unionProfiles.get(union);
            if (profile != null) {
                a.nickName = profile[1];
                a.avatarUrl = profile[2];
            }
        }
        return a;
    }

    /** A new session; pushes for the account go to the device (Getui client id) it signed in on. */
    private static Map<String, Object> login(Store.Account a, Req r) {
        a.deviceId = or(r.p("deviceId"), a.deviceId);
        String token = Store.token();
        Store.tokens.put(token, a);
        return view(a, token);
    }

    private static void place(Store.Account a, Req r) {
        a.address = or(r.p("address"), a.address);
        a.longitude = or(r.p("longitude"), a.longitude);
        a.latitude = or(r.p("latitude"), a.latitude);
    }

    private static String audit(Req r, String... names) throws Fail {
        for (String n : names) {
            r.me().auditData.put(n, r.need(n));
        }
        r.msg = "提交成功，等待审核";
        return "waiting";
    }

    private static List<Store.Message> mine(Store.Account a) {
        List<Store.Message> list = new ArrayList<Store.Message>();
        for (Store.Message m : Store.messages) {
            if (m.to == a) {
                list.add(m);
            }
        }
        return list;
    }

    static String or(String value, String old) {
        return value != null ? value : old;
    }
}
