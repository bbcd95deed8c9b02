/*
 * Drives the home banner and the pages its pictures open, and checks the app's views against the
 * data that Store serves. Each test starts MainActivity through AppTest, presses a picture by its
 * key in space 113, and waits for the page id and the loaded views. Some tests stall
 * ThreadPoolManager with tasks that block on a semaphore. This orders the replies, or lets a page
 * be left before its data arrives. Others change Store's carousels and restore them in finally,
 * and Timer threads are tracked by name to show that pages which are left stop their autoplay.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvovo.stub.ProductApi;
import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.page.CarouselRecommendationPage;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.util.ThreadPoolManager;
import com.cyvovo.tvclient.widget.GalleryFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The home banner (space 113), the pages its pictures open by ad type, BannerPage and HomePage. */
public class BannerTest extends AppTest {

    static GalleryFlow gallery(MainActivity main) {
        return (GalleryFlow) main.findViewById(R.id.gallery_flow);
    }

    /** OK on banner picture n (its key in space 113). */
    static void clickBanner(MainActivity main, int n) {
        GalleryFlow g = gallery(main);
        // Keys in space 113 start at 1 while adapter positions start at 0, so picture n sits at
        // position n - 1.
        g.performItemClick(g.getSelectedView(), n - 1, n - 1);
    }

    static void key(View v, int code) {
        // Both a down and an up event are sent, as a remote sends them, for views that act on
        // either one.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static void back(MainActivity main) {
        // Back goes through the activity's onKeyDown, where page navigation is handled, not
        // through a focused view.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static ViewGroup tiles(MainActivity main) {
        return (ViewGroup) main.findContentViewById(R.id.productContainer);
    }

    @Test
    public void homeBannerShowsSpace113WithItsSession() throws Exception {
        MainActivity main = startMain();
        SharedFileUtil cookies = SharedFileUtil.getInstance(main);
        // The CPS id cookie is set once the banner request has run, so the prefix check waits for
        // that request.
        waitFor(() -> cookies.getCookie("COOKIE_CPS_ID").startsWith("C_TV_"));
        String link = cookies.getCookie("COOKIE_LINKDATA");
        // The link cookie ends with "=" and a session id. Everything after the first '=' must name
        // a session that the Store knows.
        assertNotNull(Store.get().session(link.substring(link.indexOf('=') + 1)));
        JSONObject space = Store.get().map("carousels").getJSONObject("113");
        GalleryFlow g = gallery(main);
        // The adapter holds one entry per key of space 113: adapter item i must carry the same
        // resource as key i + 1.
        assertEquals(space.length(), g.getAdapter().getCount());
        for (int i = 0; i < space.length(); i++) {
            assertEquals(space.getJSONObject(String.valueOf(i + 1)).get("ad_source_resource"),
                    ((Map<?, ?>) g.getAdapter().getItem(i)).get("ad_source_resource"));
        }
        // There must be one dot per picture.
        assertEquals(space.length(), ((ViewGroup) main.findViewById(R.id.banner_tip_linearlayout)).getChildCount());
    }

    @Test
    public void galleryMovesByItselfAndByDpad() throws Exception {
        MainActivity main = startMain();
        GalleryFlow g = gallery(main);
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.banner_tip_linearlayout);
        View frame = main.findViewById(R.id.imageview);
        assertEquals(0, g.getSelectedItemPosition());
        // Selection starts at 0 and must reach 1 with no key pressed.
        waitFor(() -> g.getSelectedItemPosition() == 1);
        // The selected dot shows tip02 and the others show tip01.
        assertEquals(R.drawable.tip02, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.tip01, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        key(g, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The check uses >= 2 because autoplay may also step between the key and the check.
        waitFor(() -> g.getSelectedItemPosition() >= 2);
        assertEquals(View.VISIBLE, frame.getVisibility());
        key(g, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // UP gets only a down event, and the frame must already be hidden by the time the
        // assertion runs.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(View.GONE, frame.getVisibility());

        g.setSelection(0);
        // The check waits until dot 0 is marked selected, which shows the gallery has handled the
        // move back to 0.
        waitFor(() -> shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.tip02);
        // LEFT at position 0 leaves the gallery, and focus must land on the first menu entry.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(0).isFocused());
    }

    @Test
    public void mallBannersPageAddToCartAndBadge() throws Exception {
        MainActivity main = startMain();
        clickBanner(main, 2);
        // Picture 2 opens the mall layout, and its tiles appear once the product reply is handled.
        waitFor(() -> main.currentPageId == R.layout.carousel_mall && tiles(main).getChildCount() > 0);
        assertEquals("酒", text(main, R.id.windowTitle));
        int total = Integer.parseInt(text(main, R.id.totalCount));
        assertTrue(total > 3);
        // Three tiles per page, so the page count is total divided by three, rounded up: 7
        // products give (7 - 1) / 3 + 1 = 3.
        assertEquals(String.valueOf((total - 1) / 3 + 1), text(main, R.id.pageCount));
        assertEquals(3, tiles(main).getChildCount());
        View prev = main.findContentViewById(R.id.btnPrev);
        View next = main.findContentViewById(R.id.btnNext);
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        waitFor(() -> prev.isEnabled());
        assertEquals("2", text(main, R.id.curPageNum));
        // Page 2 shows the rest, at most three: 7 products give min(3, 4) = 3. Next stays enabled
        // only when there are more than six products.
        assertEquals(Math.min(3, total - 3), tiles(main).getChildCount());
        assertEquals(total <= 6, !next.isEnabled());

        tiles(main).getChildAt(0).findViewById(R.id.buy).performClick();
        TextView badge = (TextView) main.findViewById(R.id.tv_count_shoppingcard);
        // The badge becomes visible once the add-to-cart reply is handled.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("加入购物车成功.", ShadowToast.getTextOfLatestToast());
        String count = badge.getText().toString();

        // the next start keeps the stored session and shows its cart in the badge
        MainActivity again = startMain();
        TextView badge2 = (TextView) again.findViewById(R.id.tv_count_shoppingcard);
        waitFor(() -> badge2.getVisibility() == View.VISIBLE);
        assertEquals(count, badge2.getText().toString());

        // type 4 posts its own key/value pairs: the wine accessories
        clickBanner(again, 8);
        waitFor(() -> again.currentPageId == R.layout.carousel_mall && tiles(again).getChildCount() > 0);
        assertEquals("Wine", text(again, R.id.windowTitle));
        for (int i = 0; i < tiles(again).getChildCount(); i++) {
            // Each tile's image view carries its product id as its tag. Every one must be in
            // category 2 in the Store.
            String pid = (String) tiles(again).getChildAt(i).findViewById(R.id.linear_image).getTag();
            assertEquals("2", ProductApi.product(pid).getString("category"));
        }
    }

    @Test
    public void productBannerOpensProductDetail() throws Exception {
        MainActivity main = startMain();
        clickBanner(main, 1);
        waitFor(() -> main.currentPageId == R.layout.fragment_product_detail_main);
        // The detail title fills in after its own request, so the wait compares it with product
        // 1001's name, read through ProductTest.textOf.
        waitFor(() -> ProductApi.product("1001").getString("productName").equals(ProductTest.textOf(main, R.id.title)));
        settle();
    }

    @Test
    public void activityBannerLoadsItsWebPage() throws Exception {
        MainActivity main = startMain();
        clickBanner(main, 3);
        // Picture 3 switches the page at once, so the layout is checked without waiting.
        assertEquals(R.layout.carousel_activity, main.currentPageId);
        assertEquals("活动专题", text(main, R.id.windowTitle));
        String url = shadowOf((WebView) main.findContentViewById(R.id.myBrowser)).getLastLoadedUrl();
        assertEquals("http://api.shop.example/activity/a1.html", url);
        // The loaded URL is fetched from the running server directly, to show that it serves an
        // HTML page.
        InputStream in = new URL(url).openStream();
        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html>"));
        in.close();
    }

    @Test
    public void channelBannersOpenMallAndVideoList() throws Exception {
        MainActivity main = startMain();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.body_menu);
        clickBanner(main, 4);
        assertEquals(R.layout.activity_mall, main.currentPageId);
        // Picture 4 must also check the menu's second radio button, so the menu and the page stay
        // in step.
        assertTrue(((RadioButton) menu.getChildAt(1)).isChecked());
        back(main);
        // Back rebuilds the banner, whose gallery must load again before the next press.
        waitFor(() -> gallery(main) != null && gallery(main).getAdapter() != null);
        clickBanner(main, 7);
        assertEquals(R.layout.fragment_video_page, main.currentPageId);
        assertTrue(((RadioButton) menu.getChildAt(4)).isChecked());
        // Waiting for the fragment to resume lets its setup finish before the menu switches away.
        waitFor(() -> main.fragment.isResumed());
        // the menu's first channel ("BannerPage") opens the home banner again
        menu.getChildAt(0).performClick();
        assertEquals(R.layout.page_banner_frag, main.currentPageId);
        waitFor(() -> gallery(main) != null && gallery(main).getAdapter() != null);
        settle();
    }

    @Test
    public void recommendationPagesBuysAndGoesBackToBannerPage() throws Exception {
        MainActivity main = startMain();
        clickBanner(main, 6);
        waitFor(() -> main.currentPageId == R.layout.carousel_recommandation
                && ((GridView) main.findContentViewById(R.id.gridview)).getAdapter() != null);
        JSONArray group = Store.get().map("groups").getJSONArray("7");
        // Three products per page, rounded up: 7 products give (7 + 2) / 3 = 3 pages.
        int pages = (group.length() + 2) / 3;
        GridView grid = (GridView) main.findContentViewById(R.id.gridview);
        assertEquals("为你推荐", text(main, R.id.windowTitle));
        assertEquals("1/" + pages + "(总数：" + group.length() + ")", text(main, R.id.curPageNum));
        // Prev on page 1 must leave the page at 1.
        main.findContentViewById(R.id.btnPrev).performClick();
        assertTrue(text(main, R.id.curPageNum).startsWith("1/"));
        main.findContentViewById(R.id.btnNext).performClick();
        assertTrue(text(main, R.id.curPageNum).startsWith("2/"));
        // Page 2 starts at the fourth id of group 7, which is index 3.
        assertEquals(group.getString(3), ((Map<?, ?>) grid.getAdapter().getItem(0)).get("pid"));
        // the first row showed the promotion (1008); the plain product on it now has the plain title
        waitFor(() -> group.getString(3).equals(grid.getChildAt(0).findViewById(R.id.photo).getTag()));
        assertEquals("网酒价：¥", ((TextView) grid.getChildAt(0).findViewById(R.id.cyvovoPriceTitle)).getText().toString());
        // From page 2 this clicks Next pages times, more than the pages - 2 needed, so Next must
        // stop at the last page.
        for (int i = 2; i < pages + 2; i++) {
            main.findContentViewById(R.id.btnNext).performClick();
        }
        assertEquals(pages + "/" + pages + "(总数：" + group.length() + ")", text(main, R.id.curPageNum));
        // The last page holds the remainder: 7 products over 3 pages leave 7 - 3 x 2 = 1.
        assertEquals(group.length() - 3 * (pages - 1), grid.getAdapter().getCount());

        // The row is built through the adapter, separate from the grid's laid-out children.
        View row = grid.getAdapter().getView(0, null, grid);
        row.findViewById(R.id.buy).performClick();
        waitFor(() -> "加入购物车成功.".equals(ShadowToast.getTextOfLatestToast()));
        row.findViewById(R.id.linear_image).performClick();
        waitFor(() -> main.currentPageId == R.layout.fragment_product_detail_main);
        back(main);
        waitFor(() -> main.currentPageId == R.layout.carousel_recommandation
                && ((GridView) main.findContentViewById(R.id.gridview)).getAdapter() != null);

        // Back leads to BannerPage, which loads the banner itself
        main.findContentViewById(R.id.btn_back).performClick();
        // This back button leads to the view_gallery1 layout, not to the home banner's
        // page_banner_frag.
        assertEquals(R.layout.view_gallery1, main.currentPageId);
        waitFor(() -> gallery(main).getAdapter() != null);
        assertEquals(Store.get().map("carousels").getJSONObject("113").length(), gallery(main).getAdapter().getCount());
        clickBanner(main, 3);
        assertEquals(R.layout.carousel_activity, main.currentPageId);
        // Back from the activity page returns to this gallery page, not to the home banner.
        back(main);
        assertEquals(R.layout.view_gallery1, main.currentPageId);
        waitFor(() -> gallery(main).getAdapter() != null);
    }

    @Test
    public void groupWithoutProductsAlerts() throws Exception {
        MainActivity main = startMain();
        Map<String, Object> pic = new HashMap<String, Object>();
        // The picture's ad_source_url is a JSON string of type 6 with recommendId 404, a group the
        // Store is expected to have no products for.
        pic.put("ad_source_url", "{\"type\":\"6\",\"param\":[{\"recommend\":\"x\",\"recommendId\":\"404\"}]}");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ONE_PIC_DATA_MAP", pic);
        // The page is built and initialised by hand, outside PageController, with the picture
        // under ONE_PIC_DATA_MAP.
        new CarouselRecommendationPage(main, param).init();
        waitFor(() -> "无搜索结果！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homePageRoutesTheCentrePicture() throws Exception {
        MainActivity main = startMain();
        PageController.getInstance().open("HomePage", main, new HashMap<String, Object>());
        assertEquals(R.layout.homepage, main.currentPageId);
        View left = main.findContentViewById(R.id.left);
        // HomePage starts at picture 3 and steps at once to picture 4 (a video channel); its next
        // step comes 1.5 s later
        waitFor(() -> left.getAlpha() == 0.2f);
        key(main.findContentViewById(R.id.hiddenCarouselImageView), KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(R.layout.video_page, main.currentPageId);
        settle();
    }

    /**
     * HomePage whose carousel fails to load shows why and leaves the keys alone; with three
     * pictures it starts on the last and the left key walks back to the first.
     */
    @Test
    public void homePageWithoutCarouselOrWithThreePictures() throws Exception {
        MainActivity main = startMain();
        JSONObject carousels = Store.get().map("carousels");
        // Space 4 is taken out for the first half and is always put back in finally, because Store
        // is shared by every test class in the JVM.
        JSONObject five = carousels.getJSONObject("4");
        carousels.remove("4");
        try {
            PageController.getInstance().open("HomePage", main, new HashMap<String, Object>());
            waitFor(() -> "没有该广告位".equals(ShadowToast.getTextOfLatestToast()));
            View hidden = main.findContentViewById(R.id.hiddenCarouselImageView);
            // With no carousel loaded, neither key may change the page.
            key(hidden, KeyEvent.KEYCODE_DPAD_CENTER);
            key(hidden, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(R.layout.homepage, main.currentPageId);

            // Space 4 is rebuilt with only keys 1 to 3 of the saved space.
            carousels.put("4", new JSONObject().put("1", five.get("1")).put("2", five.get("2")).put("3", five.get("3")));
            PageController.getInstance().open("HomePage", main, new HashMap<String, Object>());
            View hidden3 = main.findContentViewById(R.id.hiddenCarouselImageView);
            View left = main.findContentViewById(R.id.left);
            waitFor(() -> left.getAlpha() == 0.2f);
            // Each poll sends another LEFT down event, and the wait ends once the view stops
            // consuming it. More than one LEFT may therefore be sent.
            waitFor(() -> !hidden3.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
            key(hidden3, KeyEvent.KEYCODE_DPAD_CENTER);
        } finally {
            carousels.put("4", five);
        }
        // This check runs after finally, so the space is restored even if a check inside fails.
        // The centre key on the first picture must open product 1002.
        assertEquals(R.layout.fragment_product_detail_main, main.currentPageId);
        waitFor(() -> ProductApi.product("1002").getString("productName").equals(ProductTest.textOf(main, R.id.title)));
        settle();
    }

    /** A reply to a search the page has left (page 2 by sales) arrives while the sort by price runs. */
    @Test
    public void staleMallReplyKeepsTheShownProducts() throws Exception {
        MainActivity main = startMain();
        clickBanner(main, 2);
        waitFor(() -> tiles(main).getChildCount() == 3);
        // The gate starts with no permits, so every blocking task waits until it is released.
        Semaphore gate = new Semaphore(0);
        CountDownLatch held = new CountDownLatch(4);
        CountDownLatch afterStale = new CountDownLatch(1);
        ThreadPoolManager pool = ThreadPoolManager.getInstance();
        // Four tasks that block in the pool occupy threads, so the app's next requests queue
        // behind them. held reaching zero shows all four have started.
        for (int i = 0; i < 4; i++) {
            pool.addTask(() -> {
                held.countDown();
                gate.acquireUninterruptibly();
            });
        }
        try {
            assertTrue(held.await(10, TimeUnit.SECONDS));
            // Next queues the page-2 search, and the marker task is queued behind it before the
            // sort queues its own search.
            main.findContentViewById(R.id.btnNext).performClick();
            pool.addTask(() -> {
                afterStale.countDown();
                gate.acquireUninterruptibly();
            });
            main.findContentViewById(R.id.button12).performClick();
            // One permit frees one thread. That thread takes the page-2 search and then the
            // marker, so afterStale reaching zero shows the stale search was taken first.
            gate.release();
            assertTrue(afterStale.await(10, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            // The stale reply, delivered by idling the looper, must leave three tiles showing.
            assertEquals(3, tiles(main).getChildCount());
        } finally {
            // Ten permits free the remaining blocked tasks and the marker even if an assertion
            // failed, so later tests get a working pool.
            gate.release(10);
        }
        List<String> byPrice = new ArrayList<String>();
        // The sort's reply brings the page back to 1 with Prev disabled.
        waitFor(() -> "1".equals(text(main, R.id.curPageNum)) && tiles(main).getChildCount() == 3
                && !main.findContentViewById(R.id.btnPrev).isEnabled());
        for (int i = 0; i < 3; i++) {
            String pid = (String) tiles(main).getChildAt(i).findViewById(R.id.linear_image).getTag();
            byPrice.add(ProductApi.product(pid).getString("salePrice"));
        }
        List<String> sorted = new ArrayList<String>(byPrice);
        // Prices are compared as numbers, so the tiles' order must already be ascending.
        sorted.sort((a, b) -> Double.compare(Double.parseDouble(a), Double.parseDouble(b)));
        assertEquals(sorted, byPrice);
    }

    /** The app sent to the background and back: the banner still answers the remote. */
    @Test
    public void bannerAnswersTheRemoteAfterTheBackground() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // The wait includes the dots, so the banner is fully built before the activity is paused.
        waitFor(() -> gallery(main) != null && gallery(main).getAdapter() != null
                && ((ViewGroup) main.findViewById(R.id.banner_tip_linearlayout)).getChildCount() > 0);
        // After pause, stop, restart and resume, autoplay must run again and the DPAD must still
        // reach the gallery.
        c.pause().stop();
        c.restart().start().resume();
        waitFor(() -> gallery(main).getSelectedItemPosition() == 1);
        key(gallery(main), KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> gallery(main).getSelectedItemPosition() >= 2);
        clickBanner(main, 3);
        assertEquals(R.layout.carousel_activity, main.currentPageId);
    }

    /** The banner is left (for the cart) before its pictures come. */
    @Test
    public void bannerLeftBeforeItsPicturesCome() throws Exception {
        Semaphore gate = new Semaphore(0);
        CountDownLatch held = new CountDownLatch(4);
        ThreadPoolManager pool = ThreadPoolManager.getInstance();
        // As in staleMallReplyKeepsTheShownProducts, the tasks held in the pool keep the banner's
        // requests from running until the gate opens.
        for (int i = 0; i < 4; i++) {
            pool.addTask(() -> {
                held.countDown();
                gate.acquireUninterruptibly();
            });
        }
        MainActivity main;
        try {
            assertTrue(held.await(10, TimeUnit.SECONDS));
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The cart button is pressed while the banner's replies are still held back.
            main.findViewById(R.id.fun_button06).performClick();
        } finally {
            gate.release(10);
        }
        // Once released, the late banner replies are handled, and the page must still be the cart.
        settle();
        assertEquals(R.layout.cart, main.currentPageId);
    }

    /** Live Timer threads. */
    static List<Thread> timers() {
        List<Thread> out = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number, so this collects
            // every live Timer, the app's and any others.
            if (t.isAlive() && t.getName().startsWith("Timer-")) {
                out.add(t);
            }
        }
        return out;
    }

    /** The Timer threads started by the action, once there are any. */
    static List<Thread> timersStartedBy(Runnable action) throws Exception {
        List<Thread> before = timers();
        action.run();
        List<Thread> started = new ArrayList<Thread>();
        waitFor(() -> {
            started.clear();
            started.addAll(timers());
            // Threads alive before the action are removed, leaving those it started; the wait ends
            // as soon as at least one appears.
            started.removeAll(before);
            return !started.isEmpty();
        });
        return started;
    }

    /** HomePage and BannerPage, left by the menu, stop their autoplay. */
    @Test
    public void carouselPagesLeftStopTheirAutoplay() throws Exception {
        MainActivity main = startMain();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.body_menu);
        List<Thread> home = timersStartedBy(
                () -> PageController.getInstance().open("HomePage", main, new HashMap<String, Object>()));
        menu.getChildAt(1).performClick();
        // Switching channel through the menu must end every timer that HomePage started.
        waitFor(() -> home.stream().noneMatch(Thread::isAlive));

        menu.getChildAt(0).performClick();
        waitFor(() -> gallery(main) != null && gallery(main).getAdapter() != null);
        clickBanner(main, 6);
        waitFor(() -> main.currentPageId == R.layout.carousel_recommandation
                && ((GridView) main.findContentViewById(R.id.gridview)).getAdapter() != null);
        // The timers counted here are those started by going back from the recommendation page to
        // the gallery page.
        List<Thread> banner = timersStartedBy(() -> main.findContentViewById(R.id.btn_back).performClick());
        assertEquals(R.layout.view_gallery1, main.currentPageId);
        menu.getChildAt(1).performClick();
        waitFor(() -> banner.stream().noneMatch(Thread::isAlive));
        settle();
    }
}
