/*
 * Tests the product pages opened through PageController: ProductDetail with its ViewPager tabs,
 * and the two tab-host pages ProductPage and NewProductPage. They check prices, gifts, sets,
 * comments, replies, buy-level checks and adding to the cart against the stub classes. open passes
 * the product id in a map and waits for the title; for ProductDetail it also waits for the pager
 * adapter. page returns the view of the fragment shown now. loading and answered read private
 * MainActivity fields by reflection. Cart contents are read back through CartApi.seller, and tests
 * that edit stub products restore them in finally.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvovo.stub.CartApi;
import com.cyvovo.stub.ProductApi;
import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The product detail: ProductDetail and its tabs, comment mode, adding to the cart, the tabhost pages. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProductTest extends AppTest {

    /** ProductDetail opened as the mall, flash and banner pages open it. */
    static void open(final MainActivity main, String page, String pid) throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("productId", pid);
        PageController.getInstance().open(page, main, m);
        // Only ProductDetail has the ViewPager. The tab-host pages are treated as ready once the
        // title text is set.
        if (page.equals("ProductDetail")) {
            waitFor(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null && textOf(main, R.id.title).length() > 0);
        } else {
            waitFor(() -> textOf(main, R.id.title).length() > 0);
        }
    }

    static String textOf(MainActivity main, int id) {
        // A missing view gives "" instead of throwing, so wait conditions can run before the page
        // is inflated.
        View v = main.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    static void waitToast(final String text) throws Exception {
        waitFor(() -> text.equals(toast()));
    }

    static boolean loading(MainActivity main) throws Exception {
        // loadDialog is private and is read by reflection. A dialog never created counts as not
        // loading. If the field is renamed, NoSuchFieldException is thrown.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("loadDialog");
        f.setAccessible(true);
        Dialog d = (Dialog) f.get(main);
        return d != null && d.isShowing();
    }

    /** Signs in and waits for the page that asked to finish loading. */
    static void signIn(final MainActivity main, String user, String password) throws Exception {
        login(main, user, password);
        waitFor(() -> !loading(main));
    }

    static void tab(MainActivity main, int id) {
        ((RadioButton) main.findViewById(id)).setChecked(true);
    }

    /** The view of the ProductDetail page shown now. */
    static View page(MainActivity main) {
        ViewPager vp = (ViewPager) main.findViewById(R.id.viewpager);
        // This returns null while the current fragment has no view yet, which is why several tests
        // wait for page(main) != null before using it.
        return ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(vp.getCurrentItem()).getView();
    }

    @Test
    public void buyTabShowsPromotionGiftsAndAddsPickedQuantity() throws Exception {
        final MainActivity main = startMain();
        open(main, "ProductDetail", "1002");
        // The buy tab shows name, list price, promotion label and price, the saving and the gift,
        // all from one screen's text list.
        List<String> t = texts(main.findViewById(R.id.productDetail));
        assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("Penfolds Bin 389", "奔富Bin389赤霞珠设拉子",
                "899.00", "促销价：", "699.00", "200.00", "不锈钢海马刀开瓶器")));
        Gallery g = (Gallery) main.findViewById(R.id.gallery);
        assertEquals(3, g.getAdapter().getCount());
        // button2 moves the photo gallery to position 1. btn_up raises the quantity from 1 to 2,
        // which the cart line then carries as purchaseQuantity "2" and the badge shows as 2.
        main.findViewById(R.id.button2).performClick();
        assertEquals(1, g.getSelectedItemPosition());
        main.findViewById(R.id.btn_up).performClick();
        page(main).findViewById(R.id.buy).performClick();
        waitToast("加入购物车成功.");
        assertFalse(loading(main));
        JSONObject line = CartApi.seller(session(main), "s1").getJSONArray("products").getJSONObject(0);
        assertEquals("1002", line.getString("productId"));
        assertEquals("2", line.getString("purchaseQuantity"));
        assertEquals("2", textOf(main, R.id.tv_count_shoppingcard));
    }

    /** A flash sale of at most two: the picker steps up to 2. */
    @Test
    public void buyTabStepsUpToALimitOfTwo() throws Exception {
        final MainActivity main = startMain();
        open(main, "ProductDetail", "1003");
        // One step up already reaches the limit of 2. Each tab-host page is then checked the same
        // way, with the page name as the assert message.
        main.findViewById(R.id.btn_up).performClick();
        assertEquals("2", textOf(main, R.id.et_num));
        page(main).findViewById(R.id.buy).performClick();
        waitToast("加入购物车成功.");
        assertEquals("2", CartApi.seller(session(main), "s1").getJSONArray("products").getJSONObject(0).getString("purchaseQuantity"));
        for (String page : new String[] {"ProductPage", "NewProductPage"}) {
            open(main, page, "1003");
            // settle lets the freshly opened page finish loading before the quantity is stepped.
            settle();
            main.findViewById(R.id.btn_up).performClick();
            assertEquals(page, "2", textOf(main, R.id.et_num));
        }
    }

    @Test
    public void suiteTabTotalsAndBuysTheCheckedSetAndTheChosenBinding() throws Exception {
        final MainActivity main = startMain();
        open(main, "ProductDetail", "1002");
        // The suite tab lists the recommended items with their prices and each set with its total,
        // price and saving.
        tab(main, R.id.rb_product_suite_buy);
        final View p = page(main);
        List<String> t = texts(p);
        assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("木桐嘉棣波尔多干白", "516.00", "118.00",
                "奔富开瓶套装", "817.00", "780.00", "37.00", "奔富闻香套装", "1050.00")));
        ViewGroup items = (ViewGroup) p.findViewById(R.id.products);
        ((CheckBox) items.getChildAt(0).findViewById(R.id.checkBoxItem)).setChecked(false);
        assertEquals("317.00", ((TextView) p.findViewById(R.id.suitePrice)).getText().toString());
        p.findViewById(R.id.buy).performClick();
        waitToast("加入购物车成功！");
        JSONArray lines = CartApi.seller(session(main), "s1").getJSONArray("products");
        assertEquals(2, lines.length());
        // Both purchases show the same toast, so it is reset; otherwise the second wait would pass
        // on the first toast.
        ShadowToast.reset();
        ViewGroup bindings = (ViewGroup) p.findViewById(R.id.linear_bingding);
        // Buying set 0 adds one entry to the cart's suite array, carrying that set's promotion id
        // P201.
        bindings.getChildAt(0).findViewById(R.id.bingbuy).performClick();
        waitToast("加入购物车成功！");
        JSONArray suites = CartApi.seller(session(main), "s1").getJSONArray("suite");
        assertEquals(1, suites.length());
        assertEquals("P201", suites.getJSONObject(0).getString("promotionId"));
        assertFalse(loading(main));
    }

    /** A product with recommendations but no set: the suite tab, shown again, still has no "no data" line. */
    @Test
    public void suiteTabOfARecommendationOnlyProductShownAgain() throws Exception {
        final MainActivity main = startMain();
        open(main, "ProductDetail", "1001");
        tab(main, R.id.rb_product_suite_buy);
        assertEquals(View.GONE, page(main).findViewById(R.id.notExistsRecommendationOrBundle).getVisibility());
        // Switching to another tab and back re-shows the suite page. The "no data" view must stay
        // gone after re-showing too, not only on first show.
        tab(main, R.id.rb_product_peisong);
        ShadowLooper.idleMainLooper();
        tab(main, R.id.rb_product_suite_buy);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, page(main).findViewById(R.id.notExistsRecommendationOrBundle).getVisibility());
    }

    @Test
    public void detailAndShippingTabsAndBindingProduct() throws Exception {
        final MainActivity main = startMain();
        open(main, "ProductDetail", "1002");
        tab(main, R.id.rb_product_detail);
        waitFor(() -> page(main) != null);
        // The detail tab loads the product HTML with loadDataWithBaseURL. The WebView shadow
        // records the last such call, so its data can be searched.
        WebView wv = (WebView) page(main).findViewById(R.id.web);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Penfolds Bin 389"));
        tab(main, R.id.rb_product_peisong);
        waitFor(() -> page(main) != null);
        assertEquals(main.getString(R.string.about_send_content), texts(page(main)).get(0));

        // Product 1007 is made of parts: the buy tab shows each part with its quantity, and the
        // detail tab labels each part "name  X quantity".
        open(main, "ProductDetail", "1007");
        List<String> t = texts(main.findViewById(R.id.productDetail));
        assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("奔富红酒礼盒双支装", "网酒价", "1099.00",
                "1299.00", "200.00", "奔富Bin389赤霞珠设拉子", "2", "水晶红酒杯两只装")));
        tab(main, R.id.rb_product_detail);
        waitFor(() -> page(main) != null);
        RadioGroup parts = (RadioGroup) page(main).findViewById(R.id.rg_product_detail);
        assertEquals("奔富Bin389赤霞珠设拉子  X 2", ((RadioButton) parts.getChildAt(0)).getText().toString());
        wv = (WebView) page(main).findViewById(R.id.web);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Penfolds Bin 389"));
        // Picking the second part reloads the same WebView with that part's description.
        parts.getChildAt(1).performClick();
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Crystal Wine Glass"));
        tab(main, R.id.rb_product_buy);
        // Buying it adds one suite entry under seller s2, whose productInfo lists the parts in
        // their order.
        page(main).findViewById(R.id.buy).performClick();
        waitToast("加入购物车成功.");
        JSONArray parts2 = CartApi.seller(session(main), "s2").getJSONArray("suite").getJSONObject(0).getJSONArray("productInfo");
        assertEquals("1002", parts2.getJSONObject(0).getString("productId"));
        assertEquals("2001", parts2.getJSONObject(1).getString("productId"));
    }

    /** The comment list of the page shown now, rows without the footer. */
    static int rows(MainActivity main) {
        // Any comment list shown before comment mode has begun would be a stale one, so -1 is
        // returned until the back label appears. A missing view, list or adapter also gives -1, so
        // waits such as rows == 10 can't pass early. The footer (the show-more row) is left out of
        // the count.
        if (!texts(main.findViewById(R.id.rg_product_detail)).contains("返回")) {
            return -1;  // the comment pages are not in the pager before the comment head has come
        }
        View v = page(main);
        ListView lv = v == null ? null : (ListView) v.findViewById(R.id.list_comment);
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    @Test
    public void commentModePagesByTypeAndGoesBack() throws Exception {
        final MainActivity main = startMain();
        open(main, "ProductDetail", "1004");
        tab(main, R.id.rb_product_comment);
        // The first comment page shows 10 of 12. Show more loads the last 2 and removes the
        // footer.
        waitFor(() -> rows(main) == 10);
        assertEquals(java.util.Arrays.asList("返回", "全部(12)", "好评(8)", "中评(2)", "差评(2)"),
                texts(main.findViewById(R.id.rg_product_detail)));
        page(main).findViewById(R.id.btn_show_more).performClick();
        waitFor(() -> rows(main) == 12);
        assertEquals(0, ((ListView) page(main).findViewById(R.id.list_comment)).getFooterViewsCount());
        // Pressing the comment tab again while in comment mode moves to a comment type with 2
        // comments.
        tab(main, R.id.rb_product_comment);
        waitFor(() -> rows(main) == 2);
        // Leaving comment mode restores the buy tab's label and the pager's four pages.
        tab(main, R.id.rb_product_buy);
        assertEquals("商品购买", textOf(main, R.id.rb_product_buy));
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        // back into comment mode: the comments already read show once
        tab(main, R.id.rb_product_comment);
        waitFor(() -> rows(main) > 0);
        assertEquals(12, rows(main));
    }

    /** 全部 and 好评 left for 差评 before their first page came: back on 全部, its comments come. */
    @Test
    public void commentTabLeftBeforeItsCommentsCome() throws Exception {
        final MainActivity main = startMain();
        open(main, "ProductDetail", "1004");
        JSONArray replies = Store.get().list("replies");
        synchronized (replies) {  // the stub, counting replies, answers no comment page meanwhile
            // Both tab presses happen while the stub is held, so the first two comment types are
            // left before their first pages arrive.
            tab(main, R.id.rb_product_comment);
            waitFor(() -> texts(main.findViewById(R.id.rg_product_detail)).contains("返回") && page(main) != null);
            tab(main, R.id.rb_product_comment);
        }
        waitFor(() -> rows(main) == 2);
        settle();
        // In comment mode this radio button sits at the 全部 position. Its first page of 10 must
        // arrive even though the tab was left before its reply came.
        tab(main, R.id.rb_product_suite_buy);
        waitFor(() -> rows(main) == 10);
        settle();
        assertEquals(10, rows(main));
    }

    @Test
    public void levelCheckAsksSessionAuthForBuyLevelAboveOne() throws Exception {
        MainActivity main = startMain();
        // Product 1006 requires a buy level above one. A guest is sent to login with a toast, and
        // the loading dialog must be closed afterwards.
        open(main, "ProductDetail", "1006");
        page(main).findViewById(R.id.buy).performClick();
        waitToast("请重新登录！");
        assertEquals(R.layout.login, main.currentPageId);
        assertFalse(loading(main));

        main = startMain();
        signIn(main, "zhangsan", "123456");
        open(main, "ProductDetail", "1006");
        assertEquals("网酒价：", textOf(main, R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label));
        // The first user's level is too low: a toast, no dialog left open, and no cart at all for
        // seller s1.
        page(main).findViewById(R.id.buy).performClick();
        waitToast("等级不足无法购买！");
        assertFalse(loading(main));
        assertEquals(null, CartApi.seller(session(main), "s1"));

        main = startMain();
        signIn(main, "lisi", "654321");
        open(main, "ProductDetail", "1006");
        assertEquals("闪购价：", textOf(main, R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label));
        // The second user sees the flash-sale label and the purchase succeeds.
        page(main).findViewById(R.id.buy).performClick();
        waitToast("加入购物车成功.");
        assertEquals("1006", CartApi.seller(session(main), "s1").getJSONArray("products").getJSONObject(0).getString("productId"));
    }

    @Test
    public void missingPidAndUnknownProductAnswer() throws Exception {
        final MainActivity main = startMain();
        // A listener given an empty map answers the click with the no-set-chosen toast. onClick is
        // passed null, so the click path does not touch the view.
        new CartButtonOnClickListener(main, "1", new HashMap<String, Object>(), null).onClick(null);
        assertEquals("您还未选中的任何套装产品！", toast());

        // Opening ProductDetail with no productId must end in the product-not-found toast.
        PageController.getInstance().open("ProductDetail", main, new HashMap<String, Object>());
        waitToast("商品不存在");
    }

    /** Waits until the stub has answered every request sent, leaving the answers unhandled. */
    static void answered(MainActivity main) throws Exception {
        // record is MainActivity's private list, which this helper reads as the requests still
        // waiting. It polls every 20 ms up to 1000 times (about 20 s) and then returns either way.
        // It only sleeps and never runs the looper, so the answers stay unhandled.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("record");
        f.setAccessible(true);
        List<?> record = (List<?>) f.get(main);
        for (int i = 0; !record.isEmpty() && i < 1000; i++) {
            Thread.sleep(20);
        }
    }

    /** A product taken off the catalogue after its details came, then while its page shows. */
    @Test
    public void productGoneWhileItsPageLoadsOrShows() throws Exception {
        final MainActivity main = startMain();
        JSONObject p = ProductApi.product("1005");
        try {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("productId", "1005");
            PageController.getInstance().open("ProductDetail", main, m);
            // The details have already been answered when the stub's pid changes, so only later
            // requests for this product find nothing.
            answered(main);
            p.put("pid", "gone");
            waitToast("商品不存在");
            settle();
            assertFalse(loading(main));

            p.put("pid", "1005");
            open(main, "ProductDetail", "1005");
            // This time the product goes while its page shows. The comment tab keeps its plain
            // label, because comment mode never starts, and pager item 3 still shows the shipping
            // text.
            p.put("pid", "gone");
            tab(main, R.id.rb_product_comment);
            waitFor(() -> !loading(main));
            assertEquals("评论", textOf(main, R.id.rb_product_comment));
            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
            waitFor(() -> page(main) != null);
            assertEquals(main.getString(R.string.about_send_content), texts(page(main)).get(0));
        } finally {
            p.put("pid", "1005");
        }
    }

    static int replies(String commentId) throws Exception {
        // Counts the stored replies for one comment id over the stub's whole replies list, so a
        // test can compare before and after.
        JSONArray all = Store.get().list("replies");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            n += all.getJSONObject(i).getString("commentId").equals(commentId) ? 1 : 0;
        }
        return n;
    }

    /** Replies to the first comment of the "all" tab through its dialog. */
    static void reply(MainActivity main, String text) {
        // The first child of the scroll container is the all-comments list. Its first row's reply
        // button opens the dialog, and the positive button submits the text.
        ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabpage_2_root_roll_container)).getChildAt(0);
        list.getChildAt(0).findViewById(R.id.reply).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("回复评论", shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.content)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void productPageTabsAndReplyToAComment() throws Exception {
        final MainActivity main = startMain();
        signIn(main, "zhangsan", "123456");
        open(main, "ProductPage", "1002");
        waitFor(() -> textOf(main, R.id.cyvovoPrice_or_flashPrice_or_promotionPrice).equals("699.00")
                && ((Gallery) main.findViewById(R.id.gallery)).getAdapter() != null);
        assertTrue(texts(main.findViewById(R.id.giftGroup)).contains("不锈钢海马刀开瓶器"));
        tab(main, R.id.rb_product_02);
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.linear_bingding)).getChildCount() == 2
                && texts(main.findViewById(R.id.recommendation)).contains("516.00"));
        tab(main, R.id.rb_product_03);
        waitFor(() -> shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadDataWithBaseURL() != null);
        tab(main, R.id.rb_product_05);
        // The comment counts on the tab labels prove that comment mode has loaded. The first tab
        // then reads as the back button.
        waitFor(() -> textOf(main, R.id.rb_product_05).equals("差评 ( 1 )") && textOf(main, R.id.rb_product_03).equals("好评 ( 5 )"));
        assertEquals("返回", textOf(main, R.id.rb_product_01));
        waitFor(() -> main.findViewById(R.id.tabpage_2_root_roll_container).findViewById(R.id.reply) != null);
        // The reply count is taken first so a successful reply must add exactly one. A blank reply
        // is rejected and leaves the count unchanged.
        int before = replies("C1");
        reply(main, "同意，值得买。");
        waitToast("回复成功！");
        assertEquals(before + 1, replies("C1"));
        reply(main, "  ");
        waitToast("回复内容不能为空！");
        assertEquals(before + 1, replies("C1"));
    }

    @Test
    public void newProductPageTabsGuestReplyAndBackToProductDetail() throws Exception {
        final MainActivity main = startMain();
        open(main, "NewProductPage", "1003");
        waitFor(() -> textOf(main, R.id.cyvovoPrice_or_flashPrice_or_promotionPrice).equals("69.00"));
        assertEquals("闪购价：", textOf(main, R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label));
        tab(main, R.id.rb_product_05);
        waitFor(() -> textOf(main, R.id.rb_product_04).equals("中评 ( 0 )") && textOf(main, R.id.rb_product_03).equals("好评 ( 3 )")
                && main.findViewById(R.id.tabpage_2_root_roll_container).findViewById(R.id.reply) != null);
        // A guest reply is refused with a sign-in prompt. The back tab then returns to
        // ProductDetail for the same product.
        reply(main, "好酒");
        waitToast("请先登录！");
        tab(main, R.id.rb_product_01);
        waitFor(() -> main.currentPageId == R.layout.fragment_product_detail_main && textOf(main, R.id.title).length() > 0);
        assertEquals("长城干红葡萄酒", textOf(main, R.id.title));
    }

    /**
     * The tabhost pages: a product without photos opens; the detail tab of a binding product and
     * the suite tab, each shown a second time, still list their items once.
     */
    @Test
    public void tabhostPagesOpenWithoutPhotosAndListTabItemsOnceWhenShownAgain() throws Exception {
        final MainActivity main = startMain();
        JSONObject bindingProduct = ProductApi.product("1007");
        // The photos are removed from the live stub product so both pages open with an empty
        // gallery. They are put back in finally.
        Object photos = bindingProduct.remove("photos");
        try {
            List<Integer> counts = new ArrayList<Integer>();
            for (String page : new String[] {"ProductPage", "NewProductPage"}) {
                open(main, page, "1007");
                settle();
                assertEquals(0, ((Gallery) main.findViewById(R.id.gallery)).getAdapter().getCount());
                tab(main, R.id.rb_product_03);
                settle();
                // Each tab is shown, left and shown again before its items are counted, so items
                // added twice would raise the count.
                tab(main, R.id.rb_product_01);
                tab(main, R.id.rb_product_03);
                settle();
                counts.add(((ViewGroup) main.findViewById(R.id.rg_product_detail)).getChildCount());

                open(main, page, "1002");
                tab(main, R.id.rb_product_02);
                settle();
                tab(main, R.id.rb_product_01);
                tab(main, R.id.rb_product_02);
                settle();
                counts.add(((ViewGroup) main.findViewById(R.id.recommendation).findViewById(R.id.products)).getChildCount());
                counts.add(((ViewGroup) main.findViewById(R.id.linear_bingding)).getChildCount());
            }
            // per page: the 2 parts; the 3 recommended products with 2 "+" between them; the 2 sets
            assertEquals(java.util.Arrays.asList(2, 5, 2, 2, 5, 2), counts);
        } finally {
            bindingProduct.put("photos", photos);
        }
    }
}
