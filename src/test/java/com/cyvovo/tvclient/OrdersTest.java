/*
 * Tests the "my orders" page reached from the user centre after signing in. It checks the
 * statistics labels, the order list, the date, status and type filters, keyword search, paging,
 * the order detail and cancelling. Most view and state helpers come from CheckoutTest. ids reads
 * ORDER_ID from the list adapter's maps. choose and find change a filter as a user would and poll
 * until the list has the expected size and no request is loading. row and cancel read the laid-out
 * row views and the separate per-row button container. Tests that edit the stub's order data
 * restore it in a finally block.
 */
package com.cyvovo.tvclient;

import static com.cyvovo.tvclient.CheckoutTest.click;
import static com.cyvovo.tvclient.CheckoutTest.loading;
import static com.cyvovo.tvclient.CheckoutTest.text;
import static com.cyvovo.tvclient.CheckoutTest.toast;
import static com.cyvovo.tvclient.CheckoutTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** My orders: list, filters, search, pages, detail and cancel. lisi's history is only read; zhangsan's is cancelled from. */
public class OrdersTest extends AppTest {

    /** Signs in and opens "my orders" from the user centre. */
    static MainActivity orders(String user, String password) throws Exception {
        final MainActivity main = startMain();
        login(main, user, password);
        CheckoutTest.bannerLoaded(main);
        main.findViewById(R.id.fun_button05).performClick();
        // The user centre must be showing, with its trade entry visible and nothing loading,
        // before that entry is pressed.
        waitFor(() -> main.currentPageId == R.layout.usercenter && view(main, R.id.user_trade).isShown() && !loading());
        click(main, R.id.user_trade);
        // The page counts as ready only once the order count is filled in and the type spinner has
        // a selected view, since find reads and changes that spinner.
        waitFor(() -> main.currentPageId == R.layout.user_trade && text(main, R.id.order_count).length() > 0
                && ((Spinner) view(main, R.id.search_order_type)).getSelectedView() != null);
        return main;
    }

    static List<String> ids(MainActivity main) {
        ListView list = (ListView) view(main, R.id.order_list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a Map. String.valueOf makes a missing ORDER_ID show up as
            // "null" instead of throwing.
            out.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("ORDER_ID")));
        }
        return out;
    }

    /** Changes a filter as the user does and waits for its list. */
    static void choose(final MainActivity main, int spinner, int position, final int rows) throws Exception {
        ((Spinner) view(main, spinner)).setSelection(position);
        // The row count alone can already hold before the new list arrives, for example when
        // moving between two filters that both show 5 rows. So the loading dialog must also be
        // gone.
        waitFor(() -> ids(main).size() == rows && !loading());
    }

    /** Finds one order by its id, as the user searches. */
    static void find(final MainActivity main, final String id) throws Exception {
        Spinner type = (Spinner) view(main, R.id.search_order_type);
        // Type position 1 searches by order id, as the order id search in
        // dateStatusAndSearchFilters shows. The type is only changed when needed, so repeated
        // calls don't fire the spinner's callback again.
        if (type.getSelectedItemPosition() != 1) {
            type.setSelection(1);
            settle();  // the type's own callback (which may search) runs before the search below
        }
        ((EditText) view(main, R.id.search_order_text)).setText(id);
        click(main, R.id.order_search);
        // Comparing the list's string to "[id]" requires exactly one row, and that row must be
        // this order.
        waitFor(() -> ids(main).toString().equals("[" + id + "]") && !loading());
    }

    /** The texts of list row i as laid out. */
    static List<String> row(MainActivity main, final int i) throws Exception {
        final ListView list = (ListView) view(main, R.id.order_list);
        // The adapter can hold the row before the ListView has laid out a child for it, so the
        // child count is awaited.
        waitFor(() -> list.getChildCount() > i);
        return texts(list.getChildAt(i));
    }

    /** The Cancel button beside the order's row. */
    static View cancel(MainActivity main, int row) {
        // Cancel buttons sit in their own container, one child per list row in the same order. A
        // missing row gives null, so callers can poll on it.
        View buttons = ((ViewGroup) view(main, R.id.order_item_operate_content_row_container)).getChildAt(row);
        return buttons == null ? null : buttons.findViewById(R.id.order_cancel);
    }

    @Test
    public void listWithStatisticsAndPages() throws Exception {
        final MainActivity main = orders("lisi", "654321");
        assertEquals("[待付款（1）, 未完成（6）, 已完成（2）, 已取消（1）, 全部订单（9）]", texts(view(main, R.id.order_info)).toString());
        // this week's, newest first, five a page
        assertEquals("[20250208, 20250201, 20250202, 20250209, 20250203]", ids(main).toString());
        // The regex strips the ", digits-digits digits:digits" time field of the row, so the
        // assert does not depend on when the order was placed.
        assertEquals("[20250208, 李四, ￥399.00, 待审核]", row(main, 0).toString().replaceAll(", [\\d-]+ [\\d:]+", ""));
        assertEquals("6", text(main, R.id.totalCount));
        assertFalse(view(main, R.id.btnPrev).isEnabled());
        click(main, R.id.btnNext);
        waitFor(() -> ids(main).size() == 1 && "2".equals(text(main, R.id.curPageNum)));
        // a cancelled order can't be cancelled again
        assertEquals(View.GONE, cancel(main, 0).getVisibility());
        assertFalse(view(main, R.id.btnNext).isEnabled());
        click(main, R.id.btnPrev);
        waitFor(() -> ids(main).size() == 5 && "1".equals(text(main, R.id.curPageNum)));
        // two presses before the answer still go one page on
        click(main, R.id.btnNext);
        click(main, R.id.btnNext);
        settle();
        assertEquals("2|1", text(main, R.id.curPageNum) + "|" + ids(main).size());
        assertFalse(view(main, R.id.btnNext).isEnabled());
    }

    @Test
    public void dateStatusAndSearchFilters() throws Exception {
        final MainActivity main = orders("lisi", "654321");
        // Date position 2 narrows the list to two orders. Position 0 brings back the full first
        // range, with a total of 6.
        choose(main, R.id.search_order_date, 2, 2);
        assertEquals("[20250206, 20250207]", ids(main).toString());
        // back to this week, up to today again
        choose(main, R.id.search_order_date, 0, 5);
        assertEquals("6", text(main, R.id.totalCount));
        choose(main, R.id.search_order_date, 1, 5);
        choose(main, R.id.search_order_status, 5, 2);
        assertEquals("[20250201, 20250209]", ids(main).toString());
        choose(main, R.id.search_order_status, 0, 5);
        // by product name, then by order id
        ((EditText) view(main, R.id.search_order_text)).setText("奔富");
        click(main, R.id.order_search);
        waitFor(() -> "[20250203, 20250205]".equals(ids(main).toString()));
        choose(main, R.id.search_order_type, 1, 0);
        ((EditText) view(main, R.id.search_order_text)).setText("0203");
        click(main, R.id.order_search);
        waitFor(() -> "[20250203]".equals(ids(main).toString()));
    }

    @Test
    public void detailFromARow() throws Exception {
        final MainActivity main = orders("zhangsan", "123456");
        find(main, "20250102");
        // The order's second item has its PRODUCT_ID removed in the stub, so its row stands for a
        // product no longer available. The finally block puts the id back so later tests see the
        // original data.
        JSONObject gift = CheckoutTest.order("20250102").getJSONArray("ITEMS").getJSONObject(1);
        String pid = gift.getString("PRODUCT_ID");
        try {
            // a product that has left the catalogue
            gift.remove("PRODUCT_ID");
            ((ViewGroup) view(main, R.id.order_item_operate_content_row_container)).getChildAt(0)
                    .findViewById(R.id.order_view).performClick();
            // The detail page is ready once it shows the order's two item rows.
            waitFor(() -> main.currentPageId == R.layout.order_detail
                    && ((ViewGroup) view(main, R.id.linear_order_detail)).getChildCount() == 2);
            // The whole root view's texts are searched, and each string is the assert message, so
            // a failure names the missing value.
            for (String s : new String[] {"20250102", "等待收货", "北京北京市海淀区中关村大街1号", "快递送货上门(只工作日送货)",
                    "货到付款POS支付", "普通发票", "请工作日送达", "木桐嘉棣波尔多干白"}) {
                assertTrue(s, texts(view(main, R.id.linear_order_detail).getRootView()).contains(s));
            }
            ViewGroup items = (ViewGroup) view(main, R.id.linear_order_detail);
            // The item without a product id answers with the empty-product message. The other item
            // opens the product detail page.
            items.getChildAt(1).findViewById(R.id.btn_order_search).performClick();
            assertEquals(main.getString(R.string.product_msg_empty), toast());
            items.getChildAt(0).findViewById(R.id.btn_order_search).performClick();
            waitFor(() -> main.currentPageId == R.layout.fragment_product_detail_main);
        } finally {
            gift.put("PRODUCT_ID", pid);
        }
    }

    @Test
    public void cancelAnOrder() throws Exception {
        final MainActivity main = orders("zhangsan", "123456");
        find(main, "20250102");
        // The first order is in a state that can't be cancelled and gets a toast saying so. The
        // second is cancelled: a toast, a hidden cancel button, a cancelled row and status id "2"
        // in the stub.
        cancel(main, 0).performClick();
        waitFor(() -> ShadowToast.showedToast("订单等待收货，不能取消"));
        find(main, "20250103");
        cancel(main, 0).performClick();
        waitFor(() -> ShadowToast.showedToast("订单取消请求已提交，请稍后查看！") && !loading()
                && cancel(main, 0) != null && cancel(main, 0).getVisibility() == View.GONE);
        assertTrue(row(main, 0).contains("已取消订单"));
        assertEquals("2", CheckoutTest.order("20250103").getString("ORDER_STATUS_ID"));
        // signed out meanwhile
        find(main, "20250102");
        // Clearing the session's user stands for being signed out. The cancel press must then lead
        // to the login page with the timeout toast.
        CheckoutTest.session(main).user = null;
        cancel(main, 0).performClick();
        waitFor(() -> main.currentPageId == R.layout.login);
        assertEquals("登录超时,请重新登录!", toast());
    }
}
