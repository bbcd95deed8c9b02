/*
 * Drives the mall and wine-accessory channels of MainActivity under Robolectric and checks which
 * product tiles, pager labels and toasts appear after tab changes, sort buttons, paging, keyword
 * search, adding to the cart and opening a product. open starts the activity and taps a left-menu
 * child. The read-only helpers then inspect the content view: pids lists the tile tags in order,
 * and pager lists the four pager labels. shows and emptyAnswer poll until the screen matches. Two
 * tests hold the queued requests back and run them in a chosen order, or with the server
 * unreachable. They check that a stale reply never overwrites a newer list and that a failed step
 * is rolled back.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The mall and wine-accessory channels of the left menu against the stub's url_search. */
public class MallTest extends AppTest {

    /**
     * Toasts are compared to these with equals, so each must match the app's message character for
     * character. EMPTY is expected when a search finds nothing. LOAD_FAILED is expected when a
     * request fails or there is no network.
     */
    static final String EMPTY = "未搜索到任何信息！";
    static final String LOAD_FAILED = "数据加载失败，请重试！";

    /** Starts the app and opens left-menu channel i (1 mall, 3 wine), waiting for its first tiles. */
    static MainActivity open(int i) throws Exception {
        final MainActivity main = startMain();
        ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(i).performClick();
        // Waiting for the first tiles lets callers compare tile order at once instead of racing
        // the channel's first request.
        waitFor(() -> !pids(main).isEmpty());
        return main;
    }

    /** The pids of the tiles on screen, in order. */
    static List<String> pids(MainActivity main) {
        List<String> out = new ArrayList<String>();
        // Before the channel page is inflated this can be null. The c != null test in the loop
        // then yields an empty list instead of throwing, which is what lets open and shows poll
        // safely.
        ViewGroup c = (ViewGroup) main.findContentViewById(R.id.productContainer);
        for (int i = 0; c != null && i < c.getChildCount(); i++) {
            // A tile's pid is the tag on its linear_image child. String.valueOf turns a missing
            // tag into the text "null" rather than throwing.
            out.add(String.valueOf(c.getChildAt(i).findViewById(R.id.linear_image).getTag()));
        }
        return out;
    }

    static void shows(final MainActivity main, String... pids) throws Exception {
        // List equality means extra tiles or a different order keep the wait going, so this also
        // checks sort order, not just membership.
        waitFor(() -> pids(main).equals(Arrays.asList(pids)));
    }

    /** Current page, page count, total and per-page labels. */
    static List<String> pager(MainActivity main) {
        List<String> out = new ArrayList<String>();
        // The id order fixes the list order. For example, ["1","2","4","3"] reads as page 1 of 2,
        // 4 items in all, 3 per page.
        for (int id : new int[] {R.id.curPageNum, R.id.pageCount, R.id.totalCount, R.id.perPageCount}) {
            out.add(((TextView) main.findContentViewById(id)).getText().toString());
        }
        return out;
    }

    static void search(MainActivity main, String keyword) {
        ((EditText) main.findContentViewById(R.id.editTextSearch)).setText(keyword);
        // The keyword is set before the click so that the click searches for it. An empty keyword
        // is expected to get only the prompt toast.
        click(main, R.id.search);
    }

    static View tile(MainActivity main, int i, int id) {
        // getChildAt returns null for an index past the last tile, so a wrong index surfaces as a
        // NullPointerException here, not as a failed assert.
        return ((ViewGroup) main.findContentViewById(R.id.productContainer)).getChildAt(i).findViewById(id);
    }

    /** ProductDetail is open and has loaded (so none of its requests outlives the test). */
    static void opensDetail(final MainActivity main) throws Exception {
        assertEquals(R.layout.fragment_product_detail_main, main.currentPageId);
        // Checking only the page id would let the detail page's requests still be running when the
        // test ends. Waiting for the pager adapter makes sure they have completed.
        waitFor(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null);
    }

    static void emptyAnswer(final MainActivity main) throws Exception {
        // Both conditions are polled together, because the list can clear before the toast is
        // shown.
        waitFor(() -> pids(main).isEmpty() && EMPTY.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("0", "0", "0", "0"), pager(main));
    }

    @Test
    public void mallListsFirstTabAndPages() throws Exception {
        MainActivity main = open(1);
        assertEquals(R.layout.activity_mall, main.currentPageId);
        // With 4 items at 3 per page, page 1 holds three tiles and page 2 holds the fourth, so
        // Prev starts disabled and Next enabled.
        shows(main, "1001", "1003", "1004");
        assertEquals(Arrays.asList("1", "2", "4", "3"), pager(main));
        assertFalse(main.findContentViewById(R.id.btnPrev).isEnabled());
        assertTrue(main.findContentViewById(R.id.btnNext).isEnabled());

        click(main, R.id.btnNext);
        shows(main, "1005");
        assertEquals(Arrays.asList("2", "2", "4", "3"), pager(main));
        assertTrue(main.findContentViewById(R.id.btnPrev).isEnabled());
        assertFalse(main.findContentViewById(R.id.btnNext).isEnabled());

        click(main, R.id.btnPrev);
        shows(main, "1001", "1003", "1004");
    }

    @Test
    public void mallTabsAndSortOrders() throws Exception {
        MainActivity main = open(1);
        RadioGroup tabs = (RadioGroup) main.findContentViewById(R.id.top_menu_mall);
        tabs.getChildAt(3).performClick(); // 送礼
        shows(main, "1007");
        tabs.getChildAt(0).performClick(); // 日常
        shows(main, "1001", "1003", "1004");
        // The first press of button12 sorts by ascending price and a second press reverses it. The
        // reversed order must survive paging, and pressing another sort button returns to page 1.
        click(main, R.id.button12); // price ascending
        shows(main, "1003", "1004", "1005");
        click(main, R.id.button12); // price descending, kept when paging
        shows(main, "1001", "1005", "1004");
        click(main, R.id.btnNext);
        shows(main, "1003");
        click(main, R.id.button14); // comments ascending, back to page 1
        shows(main, "1001", "1003", "1005");
        assertEquals("1", pager(main).get(0));
    }

    @Test
    public void mallKeywordSearchAndEmptyAnswer() throws Exception {
        MainActivity main = open(1);
        // An empty keyword is rejected with a prompt toast before any list change is checked.
        search(main, "");
        assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());
        search(main, "penfolds");
        shows(main, "1002", "1007");
        // Two matches fit on one page, so the page count is 1 while the per-page label stays 3.
        assertEquals(Arrays.asList("1", "1", "2", "3"), pager(main));
        search(main, "no such wine");
        emptyAnswer(main);
    }

    @Test
    public void mallBuysAndOpensProduct() throws Exception {
        final MainActivity main = open(1);
        final TextView badge = (TextView) main.findViewById(R.id.tv_count_shoppingcard);
        // The badge is expected to go from hidden to "1", which assumes the cart is empty when
        // this test starts.
        tile(main, 1, R.id.buy).performClick();
        waitFor(() -> "加入购物车成功.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        tile(main, 1, R.id.linear_image).performClick();
        opensDetail(main);
    }

    @Test
    public void wineTabsKeywordPagingSortBuyAndOpen() throws Exception {
        final MainActivity main = open(3);
        assertEquals(R.layout.wine_around, main.currentPageId);
        shows(main, "2004"); // cabinets
        main.findContentViewById(R.id.rb_wine_r_03).performClick(); // glasses
        shows(main, "2001");
        // A keyword search inside the wine channel spans its tabs: 4 results in all, 3 on page 1
        // and 1005's counterpart 2005 alone on page 2.
        search(main, "酒");
        shows(main, "2001", "2003", "2004");
        assertEquals(Arrays.asList("1", "2", "4", "3"), pager(main));
        click(main, R.id.btnNext);
        shows(main, "2005");
        // Sorting by comments orders the whole keyword result, so tiles from page 1 and page 2
        // both appear in the new first page.
        click(main, R.id.button14); // comments ascending
        shows(main, "2003", "2005", "2004");

        tile(main, 0, R.id.buy).performClick();
        waitFor(() -> "加入购物车成功.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_count_shoppingcard)).getText().toString());
        // After an empty answer, switching tab must still load normally, so the empty state does
        // not stick.
        search(main, "no such glass");
        emptyAnswer(main);
        main.findContentViewById(R.id.rb_wine_r_04).performClick(); // decanters
        shows(main, "2003");
        tile(main, 0, R.id.linear_image).performClick();
        opensDetail(main);
    }

    /**
     * A reply for a tab the mall page has left is dropped, even when its sort index equals the
     * tab's; so is one for a tab the wine page has left.
     */
    @Test
    public void mallAndWineDropReplyOfLeftTab() throws Exception {
        final MainActivity main = open(1);
        click(main, R.id.button12); // price ascending
        shows(main, "1003", "1004", "1005");
        RadioGroup tabs = (RadioGroup) main.findContentViewById(R.id.top_menu_mall);
        tabs.getChildAt(1).performClick();
        shows(main, "1002");

        // Both taps send requests that are captured without running: first the return to the
        // price-sorted first tab, then sales ascending. Running index 1 before index 0 delivers
        // the newer reply first and the older one last.
        List<Runnable> queued = holdingTasks(() -> {
            tabs.getChildAt(0).performClick(); // 日常 by price
            click(main, R.id.button11); // then at once sales ascending
        });
        assertEquals(2, queued.size());
        queued.get(1).run(); // the newer reply comes first, the older one after it
        queued.get(0).run();
        // idleMainLooper runs whatever the replies posted to the UI thread. The plain assertEquals
        // then fails if the older, price-ordered reply (1003, 1004, 1005) overwrote the list.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("1001", "1003", "1004"), pids(main));

        ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(3).performClick();
        shows(main, "2004"); // cabinets
        // The same race on the wine page: the openers reply arrives after the glasses reply and
        // must be dropped, leaving only 2001.
        List<Runnable> wine = holdingTasks(() -> {
            main.findContentViewById(R.id.rb_wine_r_02).performClick(); // openers
            main.findContentViewById(R.id.rb_wine_r_03).performClick(); // then at once glasses
        });
        assertEquals(2, wine.size());
        wine.get(1).run();
        wine.get(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("2001"), pids(main));
    }

    /** A failed page step is undone, shows its message and closes the loading dialog; so does no network. */
    @Test
    public void failedPageStepAndNoNetwork() throws Exception {
        final MainActivity main = open(1);
        click(main, R.id.btnNext);
        shows(main, "1005");

        // the server can't be reached while the page-1 request runs
        List<Runnable> queued = holdingTasks(() -> click(main, R.id.btnPrev));
        ShadowToast.reset();
        unreachable(() -> {
            queued.get(0).run();
            return null;
        });
        ShadowLooper.idleMainLooper();
        // The list stays on page 2's single tile, the failure message is shown and the loading
        // dialog is closed. A retry once the server is reachable again then succeeds.
        assertEquals(Arrays.asList("1005"), pids(main));
        assertEquals(LOAD_FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(main, R.id.btnPrev);
        shows(main, "1001", "1003", "1004");

        // no network at all: both pages answer with the message
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored later. Passing null makes
        // ConnectivityManager report no active network.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        click(main, R.id.btnNext);
        // This is asserted straight after the click without waiting, so with no network the
        // message is expected at once.
        assertEquals(LOAD_FAILED, ShadowToast.getTextOfLatestToast());
        ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(3).performClick();
        assertEquals(R.layout.wine_around, main.currentPageId);
        ShadowToast.reset();
        main.findContentViewById(R.id.rb_wine_r_02).performClick();
        assertEquals(LOAD_FAILED, ShadowToast.getTextOfLatestToast());
        // With the network restored, the same openers tab loads its tile 2002.
        shadowOf(cm).setActiveNetworkInfo(net);
        main.findContentViewById(R.id.rb_wine_r_02).performClick();
        shows(main, "2002");
    }
}
