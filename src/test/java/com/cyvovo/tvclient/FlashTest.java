/*
 * Exercises the flash-sale pages against the stub's flash list. Each page shows products in a
 * Gallery whose adapter items are maps. A panel for the selected item shows prices, a tip, a badge
 * and a countdown. Helpers read the gallery's product ids, render single cells through the
 * adapter, and reach the pages' private myFlashTimer by reflection. That lets tests check that
 * switching tabs or leaving a page cancels the running countdown. Two tests change the stub's
 * flash array or the default time zone and undo both in finally blocks.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.page.FlashPage;
import com.cyvovo.tvclient.page.fragment.FlashFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/** The flash-sale screens: FlashFragPage from the menu, FlashPage from a banner, NewFlashPage, ShanGouPage. */
public class FlashTest extends AppTest {

    /**
     * Product ids of the common tab in gallery order; several tests wait for this list to know
     * that a page has filled.
     */
    static final List<String> COMMON = Arrays.asList("1003", "2001", "1004", "2002", "1005");

    static Gallery gallery(MainActivity main) {
        return (Gallery) main.findContentViewById(R.id.Gallery01);
    }

    /** The product ids the gallery shows, in order; empty while it has no adapter. */
    static List<String> pids(MainActivity main) {
        List<String> out = new ArrayList<String>();
        Gallery g = gallery(main);
        Adapter a = g == null ? null : g.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // String.valueOf turns a missing productId into "null", so an item without one still
            // takes its place in the list.
            out.add(String.valueOf(((Map<?, ?>) a.getItem(i)).get("productId")));
        }
        return out;
    }

    static void waitForList(MainActivity main, List<String> expected) throws Exception {
        waitFor(() -> pids(main).equals(expected));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int badge(View v) {
        // The badge is compared by the drawable resource it was created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) v.findViewById(R.id.iv_subscript)).getDrawable()).getCreatedFromResId();
    }

    /** Tip text and badge of the gallery cell at i, as FlashAdapter draws it. */
    static String cell(MainActivity main, int i) {
        // Renders the cell afresh with no view to recycle, so it reflects the adapter's current
        // data.
        View v = gallery(main).getAdapter().getView(i, null, gallery(main));
        // Tip text and badge id are joined so that one assertEquals checks both, e.g. the on-sale
        // tip followed by the id of flash_page_is_flashing.
        return text(v, R.id.flashTip) + badge(v);
    }

    static View panel(MainActivity main) {
        return main.findContentViewById(R.id.currentFlash);
    }

    static void back(MainActivity main) {
        // Sends only the key-down of BACK, straight to onKeyDown.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Whether the timer was cancelled: a cancelled Timer takes no more tasks. */
    static boolean cancelled(Timer timer) {
        // Scheduling on a cancelled Timer throws IllegalStateException, which is the test. A live
        // timer is cancelled by this probe as well, so the timer cannot be used afterwards either
        // way.
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            timer.cancel();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    static MainActivity openFromMenu() throws Exception {
        MainActivity main = startMain();
        ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(2).performClick();
        waitForList(main, COMMON);
        return main;
    }

    @Test
    public void menuTabsGalleryCountdownAndProduct() throws Exception {
        MainActivity main = openFromMenu();
        // Opened from the menu, the page uses the flash_page_new layout.
        assertEquals(R.layout.flash_page_new, main.currentPageId);
        // the common tab: on sale, on sale, sold out (nothing left), not started, ended
        String sale = "立即抢购！" + R.drawable.flash_page_is_flashing;
        String sold = "抢光了！" + R.drawable.flash_page_sell_out;
        String soon = "即将开始！" + R.drawable.flash_page_view_detail;
        assertEquals(Arrays.asList(sale, sale, sold, soon, sold),
                Arrays.asList(cell(main, 0), cell(main, 1), cell(main, 2), cell(main, 3), cell(main, 4)));
        // the panel shows the selected item 1 (2001: 198.00, flash 119.00) and counts down each second
        waitFor(() -> text(panel(main), R.id.flashPrice).equals("￥119.00"));
        assertEquals("198.00", text(panel(main), R.id.marketPrice));
        // 198.00 − 119.00 = 79.00 saved.
        assertEquals("79.00", text(panel(main), R.id.reduce));
        assertEquals(sale, text(panel(main), R.id.flashTip) + badge(panel(main)));
        // The digits read "--" until the first tick fills them.
        waitFor(() -> !text(panel(main), R.id.seconds).equals("--"));
        String first = text(panel(main), R.id.minute) + text(panel(main), R.id.seconds);
        assertEquals("01", text(panel(main), R.id.hour));
        // A later tick must change the minutes or the seconds.
        waitFor(() -> !(text(panel(main), R.id.minute) + text(panel(main), R.id.seconds)).equals(first));

        main.findContentViewById(R.id.vipMemberFlash).performClick();
        waitForList(main, Arrays.asList("1002", "1006", "1009"));
        // The VIP tab's button keeps its checked background.
        assertEquals(R.drawable.selector_bg_btn_vip_check,
                shadowOf(main.findContentViewById(R.id.vipMemberFlash).getBackground()).getCreatedFromResId());
        main.findContentViewById(R.id.past).performClick();
        waitForList(main, Arrays.asList("1001", "2003"));
        assertEquals(sold, cell(main, 0));
        assertEquals(sold, text(panel(main), R.id.flashTip) + badge(panel(main)));
        main.findContentViewById(R.id.future).performClick();
        waitForList(main, Arrays.asList("1007", "2004", "2005"));
        assertEquals(soon, cell(main, 2));
        assertEquals(soon, text(panel(main), R.id.flashTip) + badge(panel(main)));

        Gallery g = gallery(main);
        // Clicking item 1 opens its product detail.
        g.performItemClick(null, 1, 1);
        assertEquals(R.layout.fragment_product_detail_main, main.currentPageId);
        back(main);
        assertEquals(R.layout.flash_page_new, main.currentPageId);
        // Back rebuilds the page, giving a new Gallery object that is refilled with the common
        // list.
        waitFor(() -> gallery(main) != g && pids(main).equals(COMMON));
    }

    /** An item not on sale shows its own digits; the gallery's keys reach the page; a tab stops the timer of the last. */
    @Test
    public void digitsKeysAndTimerOfTheMenuPage() throws Exception {
        MainActivity main = openFromMenu();
        Gallery g = gallery(main);
        waitFor(() -> !text(panel(main), R.id.seconds).equals("--"));
        g.setSelection(3); // 2002, not started
        waitFor(() -> text(panel(main), R.id.flashTip).equals("即将开始！"));
        // An item that has not started shows "--" in place of its hour and seconds.
        assertEquals("----", text(panel(main), R.id.hour) + text(panel(main), R.id.seconds));
        g.setSelection(4); // 1005, ended
        waitFor(() -> text(panel(main), R.id.flashTip).equals("抢光了！"));
        // An ended item shows zeros.
        assertEquals("0000", text(panel(main), R.id.hour) + text(panel(main), R.id.seconds));

        // DPAD_DOWN on the gallery reaches the page, which switches the panel's background.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(R.drawable.flash_page_item_bg, shadowOf(panel(main).getBackground()).getCreatedFromResId());
        g.setSelection(0);
        waitFor(() -> text(panel(main), R.id.flashPrice).equals("￥69.00"));
        // LEFT from the first item moves focus out to the flash menu entry.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(2).isFocused());

        // The timer field is private, so reflection reads it from the fragment the activity holds.
        Field field = FlashFragment.class.getDeclaredField("myFlashTimer");
        field.setAccessible(true);
        Timer first = (Timer) field.get(main.fragment);
        main.findContentViewById(R.id.vipMemberFlash).performClick();
        waitForList(main, Arrays.asList("1002", "1006", "1009"));
        assertNotSame(first, field.get(main.fragment));
        // The new tab has its own timer, and the first one is cancelled.
        assertTrue(cancelled(first));
    }

    /** A list that comes after the menu page was left starts no countdown and fills no other page. */
    @Test
    public void menuPageLeftBeforeItsListComes() throws Exception {
        MainActivity main = openFromMenu();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.body_menu);
        Field field = FlashFragment.class.getDeclaredField("myFlashTimer");
        field.setAccessible(true);
        Object fragment = main.fragment;
        // Leaves for menu entry 3 right after choosing VIP, so the VIP list arrives after the page
        // was left.
        main.findContentViewById(R.id.vipMemberFlash).performClick();
        menu.getChildAt(3).performClick();
        settle();
        // The fragment's timer stays null, so the late list started no countdown.
        assertEquals(null, field.get(fragment));

        menu.getChildAt(2).performClick();
        waitForList(main, COMMON);
        main.findContentViewById(R.id.past).performClick();
        menu.getChildAt(3).performClick();
        settle();
        // The late list of past sales does not bring the flash page back, and the wine page stays
        // current.
        assertEquals(R.layout.wine_around, main.currentPageId);
    }

    /** FlashPage: the other today tab and another page stop the countdown; an item without productId gets a toast. */
    @Test
    public void flashPageTimerStopsWithThePage() throws Exception {
        MainActivity main = startMain();
        // FlashPage is built directly, with null as its second argument, and started by init()
        // without going through the menu.
        FlashPage page = new FlashPage(main, null);
        page.init();
        waitForList(main, COMMON);
        Field field = FlashPage.class.getDeclaredField("myFlashTimer");
        field.setAccessible(true);
        // The timer is set only after the list arrives, hence the wait.
        waitFor(() -> field.get(page) != null);
        // the other today tab cancels the countdown of the first
        Timer first = (Timer) field.get(page);
        main.findContentViewById(R.id.vipMemberFlash).performClick();
        waitForList(main, Arrays.asList("1002", "1006", "1009"));
        assertTrue(cancelled(first));
        // no productId in the answer: a toast, and the page stays
        ((Map<?, ?>) gallery(main).getAdapter().getItem(0)).remove("productId");
        gallery(main).performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.product_msg_empty), toast());
        assertEquals(R.layout.flash_page, main.currentPageId);
        ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(3).performClick();
        // Leaving by menu entry 3 clears the timer field.
        assertEquals(null, field.get(page));
    }

    @Test
    public void bannerOpensFlashPageAndBackRedrawsIt() throws Exception {
        MainActivity main = startMain();
        Gallery banner = (Gallery) main.findViewById(R.id.gallery_flow);
        int pos = -1;
        // Looks for the banner whose ad JSON has type "5" and a first param with channelType "2";
        // the last match wins.
        for (int i = 0; i < banner.getAdapter().getCount(); i++) {
            JSONObject ad = new JSONObject((String) ((Map<?, ?>) banner.getAdapter().getItem(i)).get("ad_source_url"));
            if ("5".equals(ad.getString("type"))
                    && "2".equals(ad.getJSONArray("param").getJSONObject(0).getString("channelType"))) {
                pos = i;
            }
        }
        banner.performItemClick(null, pos, pos);
        assertEquals(R.layout.flash_page, main.currentPageId);
        // Opening from the banner also checks the flash menu entry.
        assertTrue(((android.widget.RadioButton) ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(2)).isChecked());
        waitForList(main, COMMON);
        waitFor(() -> text(panel(main), R.id.flashPrice).equals("￥119.00"));

        Gallery g = gallery(main);
        g.performItemClick(null, 0, 0);
        assertEquals(R.layout.fragment_product_detail_main, main.currentPageId);
        back(main);
        assertEquals(R.layout.flash_page, main.currentPageId);
        // Back builds a new Gallery rather than reusing the old one.
        assertNotSame(g, gallery(main));
        waitForList(main, COMMON);
    }

    @Test
    public void newFlashPageByNameStopsItsTimerWhenLeft() throws Exception {
        MainActivity main = startMain();
        PageController.getInstance().open("NewFlashPage", main, new HashMap<String, Object>());
        assertEquals(R.layout.flash_page, main.currentPageId);
        waitForList(main, COMMON);
        // this copy shows the prices as the server sends them
        waitFor(() -> text(panel(main), R.id.flashPrice).equals("￥119.00"));
        main.findContentViewById(R.id.past).performClick();
        waitForList(main, Arrays.asList("1001", "2003"));
        assertEquals("抢光了！", text(panel(main), R.id.flashTip));

        // leaving by the menu stops the countdown: no tick closes the wine tab's loading dialog
        main.findContentViewById(R.id.commonMemberFlash).performClick();
        waitForList(main, COMMON);
        // nor does a tick of the common tab's countdown, which the VIP tab cancelled
        main.findContentViewById(R.id.vipMemberFlash).performClick();
        waitForList(main, Arrays.asList("1002", "1006", "1009"));
        // The click on menu entry 3 opens the wine tab with its loading dialog. The tasks the
        // click starts are held, so that dialog stays open.
        List<Runnable> held = holdingTasks(() -> ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(3).performClick());
        // 1.5 s is longer than one countdown tick, so a timer that was still running would have
        // fired by now.
        Thread.sleep(1500);
        // Runs what was posted to the main looper, where a tick would act on the views.
        ShadowLooper.idleMainLooper();
        // The dialog is still showing, so no stale tick dismissed it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Runs the held tasks once the check is done.
        held.forEach(Runnable::run);
    }

    @Test
    public void shanGouPageByName() throws Exception {
        MainActivity main = startMain();
        PageController.getInstance().open("ShanGouPage", main, null);
        assertEquals(R.layout.page_shangou, main.currentPageId);
        Gallery g = (Gallery) main.findContentViewById(R.id.view_shangou_gallery);
        // The ShanGou gallery is expected to hold six items.
        assertEquals(6, g.getAdapter().getCount());
        assertTrue(main.findContentViewById(R.id.btn_tomommow).isShown());
    }

    /** A sale ending in the 12 o'clock hour is on sale until then, read with HH (not hh, 12:30 as 00:30). */
    @Test
    public void saleEndingAtNoonHourIsOnSale() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        JSONArray flash = Store.get().list("flash");
        // A sale of 2005 at 299.00 that began 60 minutes ago and ends 150 minutes from now.
        JSONObject promo = new JSONObject().put("promotionId", "T1").put("flashType", "0").put("userLevel", "1")
                .put("pid", "2005").put("finalPrice", "299.00").put("startMin", -60).put("endMin", 150)
                .put("quantity", 5).put("sold", 1);
        try {
            // a zone where it is now 10:00, so the sale ends at 12:30 local time
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Minutes to add to UTC so that local time reads 10:00, in the range 0..1439. At 03:00
            // UTC this is 600 − 180 = 420, giving GMT+07:00.
            int minutes = (10 * 60 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 1440) % 1440;
            // Above 14 hours the offset is turned negative, which keeps it within −09:59..+14:00.
            // At 19:00 UTC, 900 becomes −540, giving GMT−09:00.
            if (minutes > 14 * 60) {
                minutes -= 1440;
            }
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                    minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
            // The shared array is changed only while holding its own lock.
            synchronized (flash) {
                flash.put(promo);
            }
            List<String> withIt = new ArrayList<String>(COMMON);
            // The added sale is expected after the five common items.
            withIt.add("2005");
            MainActivity main = startMain();
            ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(2).performClick();
            waitForList(main, withIt);
            // " 12:3" proves the end was formatted with the 24-hour hour: 10:00 plus 150 minutes
            // is 12:30.
            assertTrue(((String) ((Map<?, ?>) gallery(main).getAdapter().getItem(5)).get("endAt")).contains(" 12:3"));
            assertEquals("立即抢购！" + R.drawable.flash_page_is_flashing, cell(main, 5));
            gallery(main).setSelection(5);
            waitFor(() -> text(panel(main), R.id.flashPrice).equals("￥299.00"));
            assertEquals("立即抢购！", text(panel(main), R.id.flashTip));
            // 12:30 − 10:00 leaves two hours and some minutes, so the hour digits read 02.
            waitFor(() -> text(panel(main), R.id.hour).equals("02"));

            // NewFlashPage must reach the same on-sale verdict for the same item.
            PageController.getInstance().open("NewFlashPage", main, null);
            waitForList(main, withIt);
            gallery(main).setSelection(5);
            waitFor(() -> text(panel(main), R.id.flashPrice).equals("￥299.00"));
            assertEquals("立即抢购！", text(panel(main), R.id.flashTip));
        } finally {
            synchronized (flash) {
                // The promo was appended last, so removing the last element takes it out again.
                flash.remove(flash.length() - 1);
            }
            // Restores the saved zone even if an assertion failed.
            TimeZone.setDefault(zone);
        }
    }

    /** An empty list and an item without productId. */
    @Test
    public void emptyListAndMissingProductId() throws Exception {
        JSONArray flash = Store.get().list("flash");
        List<JSONObject> hidden = new ArrayList<JSONObject>();
        try {
            // the stub keeps no future sale
            synchronized (flash) {
                for (int i = 0; i < flash.length(); i++) {
                    JSONObject f = flash.getJSONObject(i);
                    // Renames every future sale's flashType "1" with a prefix, so none has type 1
                    // while the test runs.
                    if ("1".equals(f.getString("flashType"))) {
                        f.put("flashType", "hidden-" + f.getString("flashType"));
                        hidden.add(f);
                    }
                }
            }
            MainActivity main = openFromMenu();
            main.findContentViewById(R.id.past).performClick();
            waitForList(main, Arrays.asList("1001", "2003"));

            // no productId in the answer: a toast, and the page stays
            ((Map<?, ?>) gallery(main).getAdapter().getItem(0)).remove("productId");
            gallery(main).performItemClick(null, 0, 0);
            assertEquals(main.getString(R.string.product_msg_empty), ShadowToast.getTextOfLatestToast());
            assertEquals(R.layout.flash_page_new, main.currentPageId);

            main.findContentViewById(R.id.future).performClick();
            // An empty future list shows the empty alert and hides the gallery and the panel,
            // which both keep their layout space as INVISIBLE.
            waitFor(() -> main.findContentViewById(R.id.emptyDataAlert).getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, gallery(main).getVisibility());
            assertEquals(View.INVISIBLE, panel(main).getVisibility());
        } finally {
            synchronized (flash) {
                for (JSONObject f : hidden) {
                    // Strips the prefix again, giving back the original type.
                    f.put("flashType", f.getString("flashType").substring("hidden-".length()));
                }
            }
        }
    }
}
