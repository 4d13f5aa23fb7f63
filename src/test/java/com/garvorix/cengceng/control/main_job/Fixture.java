/*
 * Builds the shared scene for the anchor-side tests: begin starts the backend, grants fine
 * location and puts the device at a random place, and the helpers then create clients, anchors and
 * orders at that same place through the Bo calls each device would make. lat, lon and client are
 * static state written by begin and clientOrder and read by the later helpers and tests, so begin
 * must run first in every test. The view helpers find a list page's ListView to bind, compare,
 * count and tap its rows.
 */
package com.garvorix.cengceng.control.main_job;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.entity.User;

import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Clients' orders and anchors for the anchor-side tests, made through the Bo calls each device would make. */
final class Fixture {
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final Random RANDOM = new Random();
    /** This test's place (others' are > 50 km away with high odds, so their open orders stay apart). */
    static double lat, lon;
    /** The client of the last clientOrder. */
    static User client;

    private Fixture() {
    }

    /** Starts the server, grants the location and puts the device at a new place (located false: nowhere). */
    static void begin(boolean located) {
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Steps of 0.5 degrees over 40 values give latitudes 20.0 to 39.5 and longitudes 100.0 to
        // 119.5; nextInt returning 7, for example, gives latitude 23.5. Half a degree of latitude
        // is about 55 km, which is where the distance in the field comment comes from.
        lat = 20 + 0.5 * RANDOM.nextInt(40);
        lon = 100 + 0.5 * RANDOM.nextInt(40);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        // With located false the last known fix is null, so the app finds no location even though
        // the permission is granted.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, located ? here : null);
    }

    static String inDays(int days) {
        // The long literal makes the product long, so a large days value cannot overflow int;
        // inDays(7) lies 604,800,000 ms ahead of now.
        return TIME.format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** A new client pays its deposit and asks for a two-hour meal date here at begin; returns the order number. */
    static String clientOrder(Date begin) {
        // signIn leaves this new client as the session, so a caller that acts as an anchor
        // afterwards must switch back, as agreed does.
        client = TestSupport.signIn("user", TestSupport.newMobile());
        TestSupport.payDeposit();
        // Longitude is passed before latitude, and the end is begin plus 7,200,000 ms, two hours;
        // the first callback result's data is the new order number.
        return TestSupport.call(cb -> OrderBo.createOrder(null, null, null, "all", String.valueOf(lon), String.valueOf(lat),
                "湖滨银泰", TIME.format(begin), TIME.format(new Date(begin.getTime() + 7200000)), "aboumeal", cb))[0].getData();
    }

    /** Signs a new anchor in; with takes, it takes orders here for a week. */
    static User anchor(boolean takes) {
        User anchor = TestSupport.signIn("anchor", TestSupport.newMobile());
        if (takes) {
            // The window runs from now to seven days on at the same lon and lat as clientOrder
            // uses, so orders made here fall inside it.
            TestSupport.call(cb -> OrderBo.orderSetting("y", inDays(0), inDays(7), String.valueOf(lon), String.valueOf(lat), "西湖", cb));
        }
        return anchor;
    }

    /** A client's order, answered by the anchor and confirmed by the client (hasorder); the anchor is signed in after. */
    static String agreed(User anchor, Date begin) {
        String orderNo = clientOrder(begin);
        // Runs while the client from clientOrder is still signed in, which is why the anchor has
        // to be signed back in afterwards.
        TestSupport.advance(orderNo, anchor, "hasorder");
        TestSupport.as("anchor", anchor);
        return orderNo;
    }

    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
        // get throws NoSuchElementException when no fragment of cls has been added, so a missing
        // page fails the test at once.
        return fm.getFragments().stream().filter(cls::isInstance).map(cls::cast).findFirst().get();
    }

    /** Four tags an anchor may give a client (set on one of its orders, they show on all its rows). */
    static final String TAGS = "准时守约;绅士;大方;健谈";

    /** Row position of a list page bound into row (null: a new row). */
    static View bind(Fragment page, int position, View row) {
        ListView list = (ListView) page.getView().findViewById(R.id.listview);
        // Calls the adapter directly instead of reading laid-out children, so any position can be
        // bound and row is passed as the recycled convertView.
        return list.getAdapter().getView(position, row, list);
    }

    /** Each tag slot's and the price's text as a row shows it, "-" where hidden. */
    static String shown(View row) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.eva_1, R.id.eva_2, R.id.eva_3, R.id.eva_4, R.id.price}) {
            TextView v = (TextView) row.findViewById(id);
            // INVISIBLE and GONE both count as hidden; two tags shown, two hidden and a price read
            // as tag|tag|-|-|price|.
            s.append(v == null || v.getVisibility() != View.VISIBLE ? "-" : v.getText()).append('|');
        }
        return s.toString();
    }

    /** Row position bound into row, which shows another order, shows what a new row for it shows. */
    static void rebinds(Fragment page, int position, View row) {
        // Makes sure the two rows really render differently, otherwise the recycling check below
        // would pass without proving anything.
        assertNotEquals(shown(row), shown(bind(page, position, null)));
        // A recycled row must overwrite every tag slot and the price, including hiding slots, so
        // nothing from the order it showed before survives.
        assertEquals(shown(bind(page, position, null)), shown(bind(page, position, row)));
    }

    /** Order rows a list page shows (its load-more footer aside). */
    static int rows(Fragment page) {
        return TestSupport.rows((ListView) page.getView().findViewById(R.id.listview));
    }

    static View row(Fragment page) {
        // Child 0 is the first laid-out row, which is position 0 only while the list is scrolled
        // to the top.
        return ((ListView) page.getView().findViewById(R.id.listview)).getChildAt(0);
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** Taps the first row's button, checks the question asked and agrees. */
    static void confirm(Fragment page, int button, String question) {
        row(page).findViewById(button).performClick();
        // Taken straight after the click, so it is the dialog that click opened.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) tip.findViewById(R.id.title)).getText().toString());
        tip.findViewById(R.id.confirm).performClick();
    }
}
