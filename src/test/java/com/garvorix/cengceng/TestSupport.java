package com.garvorix.cengceng;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.alranex.android.geek.http.Result;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.entity.User;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import backend.BackendServer;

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

    /** Waits for the next started activity, checks its class and returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Intent next = nextStarted();
        if (!cls.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + cls.getName());
        }
        return next;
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

    /** Rows of a list, its load-more footer left out. */
    public static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The text a row of the list shows in the view with this id. */
    public static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Flings the list down to its end and lets it come to rest there, as a user asking for more does. */
    public static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** One Bo call, waited for. */
    public interface Call {
        void run(NewResultCallBack callBack);
    }

    public static Result[] call(Call call) {
        final Result[] result = new Result[1];
        call.run(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result r) {
                result[0] = r;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        if (!result[0].isSuccess()) {
            throw new AssertionError("call refused: " + result[0].getRetCode() + " " + result[0].getMsg());
        }
        return result;
    }

    /** The text a TextView of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** One Bo call the server must refuse; returns its retCode and msg as "60003 支付密码错误". */
    public static String refused(Call call) {
        try {
            call(call);
        } catch (AssertionError e) {
            if (e.getMessage().startsWith("call refused: ")) {
                return e.getMessage().substring("call refused: ".length());
            }
            throw e;
        }
        throw new AssertionError("call accepted");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
