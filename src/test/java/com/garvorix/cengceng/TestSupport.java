package com.garvorix.cengceng;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alranex.android.geek.http.Result;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.entity.Target;
import com.garvorix.cengceng.entity.User;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the app's requests answer on worker threads and post back to the main looper. */
public final class TestSupport {

    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and its clock for about the given time, letting worker threads answer meanwhile. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        sleep(10);
    }

    /** Runs the main looper until the condition holds (10 s at the most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in time");
                }
                step();
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the next started activity and returns its intent. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Starts the activity an intent names, as Android would. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for a toast with the given text. */
    public static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** A new mobile number, so that tests sharing the server don't meet. */
    public static String newMobile() {
        return "139" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** Signs a returning user of the role in through the app's own calls and caches it, as login does. */
    public static User signIn(String role, String mobile) {
        BackendServer.start();
        UserCache.putType(role);
        call(new Call() {
            @Override
            public void run(NewResultCallBack callBack) {
                UserBo.sendCode(mobile, "userlogin", callBack);
            }
        });
        final Result login = call(new Call() {
            @Override
            public void run(NewResultCallBack callBack) {
                UserBo.login(mobile, BackendServer.lastCode(mobile), callBack);
            }
        })[0];
        UserCache.putUser(login.getObj(User.class));
        call(new Call() {
            @Override
            public void run(NewResultCallBack callBack) {
                UserBo.close(callBack);
            }
        });
        return UserCache.getUser();
    }

    /** One Bo call, waited for. */
    public interface Call {
        void run(NewResultCallBack callBack);
    }

    public static Result[] call(Call call) {
        final Result[] result = {answer(call)};
        if (!result[0].isSuccess()) {
            throw new AssertionError("call refused: " + result[0].getRetCode() + " " + result[0].getMsg());
        }
        return result;
    }

    /** One Bo call, waited for, whatever its answer. */
    public static Result answer(Call call) {
        final Result[] result = new Result[1];
        call.run(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result r) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** The next started activity, which must be a screen of class cls. */
    public static Intent nextStarted(Class<?> cls) {
        Intent next = nextStarted();
        if (!next.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + cls.getName());
        }
        return next;
    }

    /** Grants the location permission and puts the device at a random spot, far from the anchors other tests placed. */
    public static Location locate() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(20 + RANDOM.nextInt(2000) / 100.0);
        here.setLongitude(90 + RANDOM.nextInt(3000) / 100.0);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return here;
    }

    /** Waits for a shown dialog titled title (R.id.title) and presses its R.id.confirm. */
    public static void confirmDialog(String title) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.title);
            return t != null && title.equals(t.getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    /** One Bo call made from another device signed in as user of role; the app's own cached account stays. */
    public static Result callAs(String role, User user, Call call) {
        return call(c -> {
            String type = UserCache.getType();
            User own = UserCache.getUser();
            UserCache.putType(role);
            UserCache.putUser(user);
            call.run(c);
            UserCache.putType(type);
            UserCache.putUser(own);
        })[0];
    }

    /** Pays the cached client's security deposit by Alipay; the payment is confirmed as the provider would. */
    public static void payDeposit() {
        confirmPaid(call(c -> AccountBo.securityRecharge("alipay", c))[0].getData());
    }

    private static void confirmPaid(String alipayOrder) {
        BackendServer.confirmPayment(alipayOrder.replaceAll(".*out_trade_no=([^&]+).*", "$1"));
    }

    /** The cached client (deposit paid) books a date for tomorrow as the home screen does; returns its orderNo. */
    public static String createOrder(String orderType) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long day = System.currentTimeMillis() + 24 * 3600 * 1000L;
        return call(c -> OrderBo.createOrder("female", "18", "25", "all", "120.15", "30.27", "West Lake",
                f.format(new Date(day)), f.format(new Date(day + 3 * 3600 * 1000L)), orderType, c))[0].getData();
    }

    public static Store.Order order(String orderNo) {
        for (Store.Order o : Store.orders()) {
            if (o.orderNo.equals(orderNo)) {
                return o;
            }
        }
        return null;
    }

    private static final List<String> LIFE = Arrays.asList("uporder", "haveorder", "hasorder", "rendezvousing",
            "rendezvousfinish", "userevaluate", "anchorevaluate", "orderfinish");

    /** Moves the cached client's order with anchor on to state, each step made by the side that makes it. */
    public static void advance(String orderNo, User anchor, String state) {
        for (int i = LIFE.indexOf(order(orderNo).state) + 1; i <= LIFE.indexOf(state); i++) {
            String step = LIFE.get(i);
            if (step.equals("hasorder")) {
                for (Target.ConfirmFormList row : call(c -> OrderBo.confirmList(0, c))[0].getObj(Target.class).getConfirmFormList()) {
                    if (row.getAnchorId().equals(anchor.getId())) {
                        call(c -> OrderBo.confirmOrder(row.getOrderConfirmId(), c));
                    }
                }
            } else if (step.equals("userevaluate")) {
                confirmPaid(call(c -> OrderBo.giftGiving(null, orderNo, "玫瑰", "alipay", null, "n", "5.20", c))[0].getData());
            } else if (step.equals("anchorevaluate")) {
                call(c -> OrderBo.evaluate(orderNo, "4", "健谈;颜值高", c));
            } else {
                callAs("anchor", anchor, c -> {
                    if (step.equals("haveorder")) {
                        OrderBo.takeOrder(orderNo, c);
                    } else if (step.equals("rendezvousing")) {
                        OrderBo.startOrder(null, null, null, orderNo, c);
                    } else if (step.equals("rendezvousfinish")) {
                        OrderBo.endOrder(null, null, null, orderNo, c);
                    } else {
                        OrderBo.anchorEvaluate(orderNo, "5", "绅士;大方", c);
                    }
                });
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
