/*
 * Gathers the helpers the Robolectric tests share. The app's calls answer on other threads and
 * post back to the main looper, so every wait is a loop of step, which advances the main looper's
 * clock by 10 ms and sleeps 10 ms of real time until a condition holds or 10 s pass. call and
 * answer build on this to run one Bo call synchronously. signIn, as and callAs switch the cached
 * account, and together with payDeposit, createOrder and advance they set up server state through
 * the app's own calls. The rest fake device pieces: media store, pictures, location, media player,
 * dialogs, list scrolling and chat input.
 */
package com.garvorix.cengceng;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.alranex.android.geek.http.Result;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.order.TargetInfoActivity;
import com.garvorix.cengceng.entity.User;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import com.garvorix.cengceng.entity.Target;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Store;
import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the app's requests answer on worker threads and post back to the main looper. */
public final class TestSupport {

    /**
     * Shared by newMobile, devicePicture and locate, and not given a fixed seed, so its values
     * differ from run to run.
     */
    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and its clock for about the given time, letting worker threads answer meanwhile. */
    public static void idle(long millis) {
        // Uses do-while so that even idle(0) runs the looper once.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() {
        // Runs the tasks due within the next 10 ms of looper time, then gives the worker threads
        // real time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        sleep(10);
    }

    /** Runs the main looper until the condition holds (10 s at the most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before the first step, so a condition that already holds
            // returns at once without running the looper.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in time");
                }
                step();
            }
        } catch (RuntimeException | Error e) {
            // Assertion errors and runtime exceptions from the condition pass through unchanged;
            // checked exceptions are wrapped.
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
                // getNextStartedActivity removes the intent it returns, so each call sees the next
                // started activity in order.
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Waits for the next started activity, checks its class and returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Intent next = nextStarted();
        // Compares component class names, so the started intent must name its component
        // explicitly.
        if (!cls.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + cls.getName());
        }
        return next;
    }

    /** Starts the activity an intent names, as Android would. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The text a TextView of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text a TextView inside the view shows. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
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

    /**
     * Drops Glide's singleton: a load still under way when an earlier test ended would otherwise hold the same
     * picture's next load, its answer lost with that test's main looper.
     */
    public static void freshGlide() {
        try {
            // tearDown is not public, so it is looked up and called by reflection; if it cannot be
            // found, the RuntimeException fails the calling test.
            java.lang.reflect.Method tearDown = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new mobile number, so that tests sharing the server don't meet. */
    public static String newMobile() {
        // Appends a random number from 10000000 to 99999998, always eight digits, giving an
        // eleven-character string.
        return "139" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** Signs a returning user of the role in through the app's own calls and caches it, as login does. */
    public static User signIn(String role, String mobile) {
        BackendServer.start();
        UserCache.putType(role);
        // The login code is requested first and then read back from the server with lastCode, so
        // no message ever has to be received.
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
        // Returns what UserCache now holds rather than the login payload, so the caller sees the
        // user as the app reads it back.
        return UserCache.getUser();
    }

    /** Rows of a list, its load-more footer left out. */
    public static int rows(ListView list) {
        // The adapter count includes footer views, so they are subtracted; header views are still
        // counted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The text a row of the list shows in the view with this id. */
    public static String rowText(ListView list, int position, int id) {
        // Builds a fresh row view without a recycled one each time, so it works for rows never
        // laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Flings the list down to its end and lets it come to rest there, as a user asking for more does. */
    public static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        // The scroll listener sees FLING, then the scrolling, then IDLE, the same order a real
        // fling reports.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A PNG picture of the given size stored on the device (external storage). */
    public static File devicePicture(int width, int height) {
        // Drawn with java.awt and written with ImageIO on the test JVM, into the pictures
        // directory that Environment reports.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + RANDOM.nextInt(1000000) + ".png");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        // A random solid colour, so two pictures of the same size usually differ in content.
        g.setColor(new Color(RANDOM.nextInt(0xFFFFFF)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * Runs the photo picker the caller started (pickIntent) over the given device pictures, as the media store lists
     * them: taps each picture (and confirm when several may be chosen), then hands the picker's result to the caller.
     */
    public static Intent pick(Activity caller, Intent pickIntent, File... pictures) {
        // The cursor has only the DATA column, holding each file's path, one row per picture in
        // argument order.
        final MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (File f : pictures) {
            cursor.addRow(new Object[]{f.getAbsolutePath()});
        }
        // Set before the provider is registered; every query to it returns this same cursor,
        // whatever its arguments.
        Media.rows = cursor;
        // Registers Media under the media store's authority, so the picker's media queries reach
        // it.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        PhotoActivity picker = start(PhotoActivity.class, pickIntent);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        for (int i = 0; i < pictures.length; i++) {
            // Clicks positions 0 to n-1, one per picture given, each with a freshly built item
            // view.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        if (pickIntent.hasExtra("SELECT_PHOTO_NUM")) {
            picker.findViewById(R.id.confirm).performClick();
        }
        Intent result = shadowOf(picker).getResultIntent();
        // Delivers the picker's result code and intent to the caller by hand, because the picker
        // was built on its own rather than started by the caller.
        shadowOf(caller).receiveResult(pickIntent, shadowOf(picker).getResultCode(), result);
        return result;
    }

    /** The device's media store: lists the pictures of the last {@link #pick}. */
    public static class Media extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates sees the cursor that the last
         * pick set.
         */
        static Cursor rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores projection, selection and order, and returns the same cursor every time.
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The media player streams what the server serves: an MP3 at the player's URL lasts as long as its frames (the
     * recorder's 104-byte frames of 1152 samples at 44.1 kHz); a URL the server does not serve never gets prepared.
     */
    public static void servedMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    // The URL sits in a private field of DataSource, which is read by reflection.
                    Field path = DataSource.class.getDeclaredField("dataSource");
                    path.setAccessible(true);
                    HttpURLConnection connection = (HttpURLConnection) new URL((String) path.get(source)).openConnection();
                    if (connection.getResponseCode() != 200) {
                        // A non-200 answer gives a preparation delay of -1, which the shadow
                        // player treats as never becoming prepared.
                        return new ShadowMediaPlayer.MediaInfo(0, -1);
                    }
                    // Example: a body of 10410 bytes gives (10410 - 10) / 104 = 100 frames, and
                    // 100 * 1152 * 1000 / 44100 = 2612 ms.
                    int frames = (connection.getContentLength() - 10) / 104;
                    connection.disconnect();
                    // The long literal makes the multiplication by 1000 and the division happen in
                    // long arithmetic.
                    return new ShadowMediaPlayer.MediaInfo((int) (frames * 1152 * 1000L / 44100), 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** A new client near the anchor opens the anchor's profile (located through the device's last known fix). */
    public static ActivityController<TargetInfoActivity> anchorProfile(String anchorId) {
        signIn("user", newMobile());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Fixed coordinates, the same ones createOrder books at.
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Returns the controller rather than the activity, so the test can drive later lifecycle
        // steps itself.
        return Robolectric.buildActivity(TargetInfoActivity.class, new Intent().putExtra("id", anchorId)).setup();
    }

    /** The item view at a RecyclerView position, once laid out. */
    public static View item(final RecyclerView list, final int position) {
        // Waits until the RecyclerView has bound a holder for this adapter position; a position
        // that is never laid out makes the wait time out after 10 s.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** One Bo call, waited for. */
    public interface Call {
        void run(NewResultCallBack callBack);
    }

    public static Result[] call(Call call) {
        // A refusal fails the test with its retCode and message. The one-element array returned
        // lets callers read the Result as call(...)[0].
        final Result[] result = {answer(call)};
        if (!result[0].isSuccess()) {
            throw new AssertionError("call refused: " + result[0].getRetCode() + " " + result[0].getMsg());
        }
        return result;
    }

    /** One Bo call, waited for, whatever its answer. */
    public static Result answer(Call call) {
        final Result[] result = new Result[1];
        // The callback only stores the Result, and waiting starts after run returns, so a Bo call
        // that answers synchronously still works.
        call.run(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result r) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Grants the location permission and puts the device at a random spot, far from the anchors other tests placed. */
    public static Location locate() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Latitude runs from 20 to 39.99 and longitude from 90 to 119.99 in 0.01 steps, a grid of
        // 6,000,000 spots that never reaches the 120.15 longitude used by anchorProfile and
        // createOrder.
        here.setLatitude(20 + RANDOM.nextInt(2000) / 100.0);
        here.setLongitude(90 + RANDOM.nextInt(3000) / 100.0);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return here;
    }

    /** Waits for a shown dialog titled title (R.id.title) and presses its R.id.confirm. */
    public static void confirmDialog(String title) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing counts; its title is looked up by R.id.title, so
            // a dialog without that view never matches.
            TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.title);
            return t != null && title.equals(t.getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    /** One Bo call made from another device signed in as user of role; the app's own cached account stays. */
    public static Result callAs(String role, User user, Call call) {
        // The cached type and user are switched back as soon as run returns, before call waits for
        // the answer.
        return call(c -> {
            String type = UserCache.getType();
            User own = UserCache.getUser();
            as(role, user);
            call.run(c);
            as(type, own);
        })[0];
    }

    /** Pays the cached client's security deposit by Alipay; the payment is confirmed as the provider would. */
    public static void payDeposit() {
        // The recharge answer's data is the Alipay order string, and confirmPaid reports its
        // out_trade_no to the server.
        confirmPaid(call(c -> AccountBo.securityRecharge("alipay", c))[0].getData());
    }

    /** Alipay confirms the payment of this order string to the server, as the provider would. */
    public static void confirmPaid(String alipayOrder) {
        // Pulls the out_trade_no value out of the order string, so "a=1&out_trade_no=T9&b=2"
        // becomes T9; a string without that key is passed on whole.
        if (!BackendServer.confirmPayment(alipayOrder.replaceAll(".*out_trade_no=([^&]+).*", "$1"))) {
            throw new AssertionError("payment not confirmed: " + alipayOrder);
        }
    }

    /** Caches user under role and connects it to IM with its token, as the app does after a sign-in. */
    public static void as(String role, User user) {
        UserCache.putType(role);
        UserCache.putUser(user);
        final boolean[] done = new boolean[1];
        // Any of the three callbacks ends the wait, so as also returns after a failed connect.
        RongIM.connect(user.getRongyunId(), new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                done[0] = true;
            }

            @Override
            public void onSuccess(String userId) {
                done[0] = true;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** Signed in under role with the name its profile gives, from writes each text to IM user to in the chat screen. */
    public static void chat(String role, User from, String name, String to, String... texts) {
        as(role, from);
        // Sets the IM display name for the connected user id, so the messages sent below carry
        // name.
        RongIM.getInstance().setCurrentUserInfo(new UserInfo(RongIM.getInstance().getCurrentUserId(), name, null));
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
                new Intent().putExtra(ConversationActivity.EXTRA_TARGET_ID, to)).setup();
        for (String text : texts) {
            send(chat.get(), text);
        }
        chat.pause();
    }

    /** Types text into a chat screen's input and taps send. */
    public static void send(ConversationActivity chat, String text) {
        // Relies on the input bar being the chat screen's third part, with the text field as its
        // first child and the send button as its second.
        ViewGroup bar = (ViewGroup) chatView(chat, 2);
        ((TextView) bar.getChildAt(0)).setText(text);
        bar.getChildAt(1).performClick();
    }

    /** A part of a chat screen: 0 its title, 1 its message list, 2 its input bar. */
    public static View chatView(ConversationActivity chat, int part) {
        // Depends on the chat screen's view order: the content root, its first child, then that
        // child's child number part.
        return ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(part);
    }

    /** The cached client (deposit paid) books a date for tomorrow as the home screen does; returns its orderNo. */
    public static String createOrder(String orderType) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts 24 hours from now and lasts three hours; both times are formatted in the JVM's
        // default time zone.
        long day = System.currentTimeMillis() + 24 * 3600 * 1000L;
        // The answer's data is the new order's number.
        return call(c -> OrderBo.createOrder("female", "18", "25", "all", "120.15", "30.27", "West Lake",
                f.format(new Date(day)), f.format(new Date(day + 3 * 3600 * 1000L)), orderType, c))[0].getData();
    }

    public static Store.Order order(String orderNo) {
        // Reads the server's own store directly, and returns null when no order has that number.
        for (Store.Order o : Store.orders()) {
            if (o.orderNo.equals(orderNo)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Order states in the order that advance walks through them.
     */
    private static final List<String> LIFE = Arrays.asList("uporder", "haveorder", "hasorder", "rendezvousing",
            "rendezvousfinish", "userevaluate", "anchorevaluate", "orderfinish");

    /** Moves the cached client's order with anchor on to state, each step made by the side that makes it. */
    public static void advance(String orderNo, User anchor, String state) {
        // Starts just after the order's current state and includes the target: from haveorder to
        // rendezvousing runs hasorder and then rendezvousing. A target at or before the current
        // state runs nothing.
        for (int i = LIFE.indexOf(order(orderNo).state) + 1; i <= LIFE.indexOf(state); i++) {
            String step = LIFE.get(i);
            if (step.equals("hasorder")) {
                // The client confirms every row of confirmList(0) whose anchor id matches anchor.
                for (Target.ConfirmFormList row : call(c -> OrderBo.confirmList(0, c))[0].getObj(Target.class).getConfirmFormList()) {
                    if (row.getAnchorId().equals(anchor.getId())) {
                        call(c -> OrderBo.confirmOrder(row.getOrderConfirmId(), c));
                    }
                }
            } else if (step.equals("userevaluate")) {
                // The client's evaluation step is a paid gift, which confirmPaid then reports as
                // paid by Alipay.
                confirmPaid(call(c -> OrderBo.giftGiving(null, orderNo, "玫瑰", "alipay", null, "n", "5.20", c))[0].getData());
            } else if (step.equals("anchorevaluate")) {
                call(c -> OrderBo.evaluate(orderNo, "4", "健谈;颜值高", c));
            } else {
                // The remaining steps belong to the anchor: taking, starting and ending the order
                // and its evaluation. They run through callAs, so the client stays the cached
                // account.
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

    /** One Bo call the server must refuse; returns its retCode and msg as "60003 支付密码错误". */
    public static String refused(Call call) {
        Result result = answer(call);
        if (result.isSuccess()) {
            throw new AssertionError("call accepted");
        }
        // Joins code and message with a single space.
        return result.getRetCode() + " " + result.getMsg();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}
