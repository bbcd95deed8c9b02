/*
 * Exercises the cart page against the stub cart. fill adds products, a suite and a binding product
 * through CartButtonOnClickListener, and each test opens the cart from the top bar and reads the
 * seller blocks. Sums, counts and the badge are read from the views. CartApi.seller shows what the
 * server holds for the same session, so each change is checked on both sides. Dialogs are answered
 * through ShadowAlertDialog, and messages are read from the latest toast.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyvovo.stub.CartApi;
import com.cyvovo.stub.ProductApi;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.util.video.NumberPickerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The cart: view, select, quantity, delete, clear and go to pay, from the top bar's cart buttons. */
public class CartTest extends AppTest {

    /** Adds to the cart as the app's buy buttons do, and waits for the badge to show the count. */
    static void add(final MainActivity main, String purType, String pids, int qty, final int badge) throws Exception {
        // The listener reads the product id from "pid" and the quantity from "QUANTITY". fill
        // passes purType "1" for single products and "2" for the suite and the binding product.
        Map<String, Object> product = new HashMap<String, Object>();
        product.put("pid", pids);
        Map<String, Integer> quantity = new HashMap<String, Integer>();
        quantity.put("QUANTITY", qty);
        // A null view is passed. The wait is on shoppingCardNum, a running total over all adds,
        // not the quantity of this one.
        new CartButtonOnClickListener(main, purType, product, quantity).onClick(null);
        waitFor(() -> main.shoppingCardNum == badge);
    }

    /** Opens the cart with the top bar's cart radio button and waits for its seller blocks. */
    static ViewGroup openCart(final MainActivity main) throws Exception {
        main.findViewById(R.id.fun_button06).performClick();
        // The null check covers the time before the cart layout is shown; the blocks appear once
        // the cart reply is handled.
        waitFor(() -> sellers(main) != null && sellers(main).getChildCount() > 0);
        return sellers(main);
    }

    static ViewGroup sellers(MainActivity main) {
        return (ViewGroup) main.findContentViewById(R.id.sellers);
    }

    /** The text of a view of seller block i. */
    static String text(MainActivity main, int seller, int id) {
        return ((TextView) sellers(main).getChildAt(seller).findViewById(id)).getText().toString();
    }

    /** Row r (1 = the first under the header) of a table of seller block i. */
    static View row(MainActivity main, int seller, int table, int r) {
        // Child 0 of each cart item table is its header, so r counts data rows from 1.
        return ((TableLayout) sellers(main).getChildAt(seller).findViewById(table)).getChildAt(r);
    }

    /** The seller's selected lines as the server holds them. */
    static JSONObject server(MainActivity main, String sellerId) throws Exception {
        // The lookup goes through the app's session cookie. A seller with nothing left yields
        // null, as clearOneSellersCart expects.
        return CartApi.seller(session(main), sellerId);
    }

    /** Confirms the latest alert dialog with its positive button. */
    static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing before its button is pressed.
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** s1: 1003 x2 (98), 1002 with its single price 699 and a gift, suite P201 (780); s2: binding product 1007 (1099). */
    static void fill(MainActivity main) throws Exception {
        // Badge targets are cumulative: 2, then 3, then 5 because the suite counts 2, then 8
        // because 1007 counts its 3 parts.
        add(main, "1", "1003", 2, 2);
        add(main, "1", "1002", 1, 3);      // s1 reaches 500: its full gift comes, counted and taken off again
        add(main, "2", "P201", 1, 5);
        add(main, "2", "1007", 1, 8);      // parts 2 x 1002 + 2001; s2 reaches 1000: its gift too
    }

    @Test
    public void viewCartBySeller() throws Exception {
        MainActivity main = startMain();
        fill(main);
        ViewGroup sellers = openCart(main);
        // There is one block per seller, s1 first.
        assertEquals(2, sellers.getChildCount());
        // s1: products with subtotals (salePrice x qty - reduce x qty), the suite, the full gift
        List<String> r1 = texts(row(main, 0, R.id.cartItemTable, 1));
        // 1003 at 98 x 2 gives the subtotal 196.00.
        assertTrue(r1.toString(), r1.contains("长城干红葡萄酒") && r1.contains("2") && r1.contains("￥196.00"));
        List<String> r2 = texts(row(main, 0, R.id.cartItemTable, 2));
        // The 1002 row shows 768 less the reduction of 69, which is its subtotal 699, plus its
        // gift line.
        assertTrue(r2.toString(), r2.contains("￥768.00") && r2.contains("￥69.00") && r2.contains("￥699.00")
                && r2.contains("\t\t\t\t[赠品] 不锈钢海马刀开瓶器 X 1"));
        List<String> suite = texts(row(main, 0, R.id.bundleTable, 1));
        // The suite shows 817 and its price 780.
        assertTrue(suite.toString(), suite.contains("奔富开瓶套装") && suite.contains("￥817.00") && suite.contains("￥780.00"));
        assertTrue(texts(sellers.getChildAt(0).findViewById(R.id.fullGiftTable)).contains("满500元赠开瓶器"));
        assertEquals("1675.00", text(main, 0, R.id.tvSumPrice));   // 196 + 699 + 780
        assertEquals("87", text(main, 0, R.id.pointsSum));         // 9 x 2 + 69
        assertEquals("106.00", text(main, 0, R.id.reduceSum));     // 69 + 37
        assertEquals("5", text(main, 0, R.id.productCountSum));    // 2 + 1 + 2 + gift 1, less the chosen gift
        // s2: the binding product as a suite of its parts, its full gift; its own count, the badge all of them
        assertTrue(texts(row(main, 1, R.id.bundleTable, 1)).contains("奔富红酒礼盒双支装"));
        assertEquals("1099.00", text(main, 1, R.id.tvSumPrice));
        assertEquals("3", text(main, 1, R.id.productCountSum));
        // The badge counts both sellers: 5 + 3 = 8.
        assertEquals("8", ((TextView) main.findViewById(R.id.tv_count_shoppingcard)).getText().toString());
    }

    @Test
    public void emptyCartFromCartIcon() throws Exception {
        final MainActivity main = startMain();
        main.findViewById(R.id.fun_button02).performClick();
        waitFor(() -> sellers(main) != null && sellers(main).getChildCount() == 1);
        // An empty cart shows a single block with one text, and the badge is hidden.
        assertEquals("[购物车是空的]", texts(sellers(main)).toString());
        assertEquals(View.GONE, main.findViewById(R.id.tv_count_shoppingcard).getVisibility());
    }

    @Test
    public void selectRowUpdatesSums() throws Exception {
        final MainActivity main = startMain();
        fill(main);
        openCart(main);
        ((CheckBox) row(main, 0, R.id.bundleTable, 1).findViewById(R.id.checkBoxCartItem)).performClick();
        // without the suite s1 falls to 895, still above 500
        waitFor(() -> "895.00".equals(text(main, 0, R.id.tvSumPrice)));
        // Unchecking also deselects on the server, so s1's selected suites become empty.
        assertEquals(0, server(main, "s1").getJSONArray("suite").length());
        ((CheckBox) row(main, 0, R.id.cartItemTable, 2).findViewById(R.id.checkBoxCartItem)).performClick();
        // Unchecking 1002 leaves 895 - 699 = 196.
        waitFor(() -> "196.00".equals(text(main, 0, R.id.tvSumPrice)));
        // below 500: the full gift is gone, so the selected lines alone count
        assertEquals("2", server(main, "s1").getString("itemCount"));
        assertEquals(0, server(main, "s1").getJSONObject("ORDER_PROMOTION").getJSONArray("GIFT").length());
        ((CheckBox) row(main, 0, R.id.bundleTable, 1).findViewById(R.id.checkBoxCartItem)).performClick();
        // Checking the suite again adds 780: 196 + 780 = 976.
        waitFor(() -> "976.00".equals(text(main, 0, R.id.tvSumPrice)));
    }

    @Test
    public void changeQuantityWithPicker() throws Exception {
        final MainActivity main = startMain();
        fill(main);
        openCart(main);
        NumberPickerView picker = (NumberPickerView) row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.view_number_picker);
        // Child 2 of the picker raises the quantity by one, and child 1 shows it: 1003 goes from 2
        // to 3.
        picker.getChildAt(2).performClick();
        // The subtotal becomes 98 x 3 = 294, and s1 rises by 98 to 1773.
        waitFor(() -> "数量修改成功！".equals(toast()) && "1773.00".equals(text(main, 0, R.id.tvSumPrice)));
        assertTrue(texts(row(main, 0, R.id.cartItemTable, 1)).contains("￥294.00"));
        assertEquals("3", server(main, "s1").getJSONArray("products").getJSONObject(0).getString("purchaseQuantity"));
        // the suite's picker changes the suite
        ((NumberPickerView) row(main, 0, R.id.bundleTable, 1).findViewById(R.id.view_number_picker_bundle)).getChildAt(2).performClick();
        // One more suite adds 780: 1773 + 780 = 2553.
        waitFor(() -> "2553.00".equals(text(main, 0, R.id.tvSumPrice)));
        // an unchecked row is refused with its message and keeps its quantity
        ((CheckBox) row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.checkBoxCartItem)).performClick();
        // Unchecking the 294 row leaves 2553 - 294 = 2259.
        waitFor(() -> "2259.00".equals(text(main, 0, R.id.tvSumPrice)));
        final NumberPickerView p2 = (NumberPickerView) row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.view_number_picker);
        p2.getChildAt(0).performClick();
        waitFor(() -> "请先选中该商品！".equals(toast()));
        assertEquals("3", ((TextView) p2.getChildAt(1)).getText().toString());
        assertEquals("2259.00", text(main, 0, R.id.tvSumPrice));
    }

    @Test
    public void deleteRowAfterConfirm() throws Exception {
        final MainActivity main = startMain();
        fill(main);
        openCart(main);
        row(main, 0, R.id.bundleTable, 1).findViewById(R.id.btnDelete).performClick();
        // The negative button closes the dialog without deleting, so the suite stays on the
        // server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, server(main, "s1").getJSONArray("suite").length());
        row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.btnDelete).performClick();
        confirm();
        // Deleting 1003 x 2 takes off 196: 1675 - 196 = 1479, and the badge drops from 8 to 6.
        waitFor(() -> "删除商品成功！".equals(toast()) && "1479.00".equals(text(main, 0, R.id.tvSumPrice)));
        assertFalse(texts(sellers(main)).contains("长城干红葡萄酒"));
        assertEquals(1, server(main, "s1").getJSONArray("products").length());
        assertEquals(6, main.shoppingCardNum);
    }

    @Test
    public void deleteSelectedRowsOfSeller() throws Exception {
        final MainActivity main = startMain();
        fill(main);
        openCart(main);
        ((CheckBox) row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.checkBoxCartItem)).performClick();
        // With 1003 unchecked the sum is 1675 - 196 = 1479.
        waitFor(() -> "1479.00".equals(text(main, 0, R.id.tvSumPrice)));
        sellers(main).getChildAt(0).findViewById(R.id.btnDelSelectedItem).performClick();
        // only the unchecked 1003 is left in s1; s2 is untouched
        waitFor(() -> "删除商品成功！".equals(toast()) && "0.00".equals(text(main, 0, R.id.tvSumPrice)));
        // The header is not counted, so exactly one data row remains, and the suite table is left
        // with no children.
        assertEquals(1, ((TableLayout) sellers(main).getChildAt(0).findViewById(R.id.cartItemTable)).getChildCount() - 1);
        assertEquals(0, ((TableLayout) sellers(main).getChildAt(0).findViewById(R.id.bundleTable)).getChildCount());
        assertEquals("1099.00", text(main, 1, R.id.tvSumPrice));
    }

    @Test
    public void clearOneSellersCart() throws Exception {
        final MainActivity main = startMain();
        fill(main);
        openCart(main);
        sellers(main).getChildAt(1).findViewById(R.id.btnClearCart).performClick();
        confirm();
        // Clearing s2 removes its block, and the badge falls by its 3, to 5.
        waitFor(() -> "清空购物车成功！".equals(toast()) && sellers(main).getChildCount() == 1);
        assertEquals("1675.00", text(main, 0, R.id.tvSumPrice));
        // The server drops the seller entirely, so seller returns null.
        assertNull(server(main, "s2"));
        assertEquals(5, main.shoppingCardNum);
        sellers(main).getChildAt(0).findViewById(R.id.btnClearCart).performClick();
        confirm();
        waitFor(() -> texts(sellers(main)).contains("购物车是空的"));
        // Clearing the last seller shows the empty-cart text and brings the count to 0.
        assertEquals(0, main.shoppingCardNum);
    }

    @Test
    public void goToPay() throws Exception {
        final MainActivity main = startMain();
        add(main, "1", "1003", 1, 1);
        openCart(main);
        // nothing selected: its message, no request
        ((CheckBox) row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.checkBoxCartItem)).performClick();
        waitFor(() -> "0.00".equals(text(main, 0, R.id.tvSumPrice)));
        sellers(main).getChildAt(0).findViewById(R.id.btnGoToPay).performClick();
        // The toast is read without waiting, so it must be shown during the click itself.
        assertEquals("您还未选中任何商品！", toast());
        assertEquals(R.layout.cart, main.currentPageId);
        // selected, as a guest: the session check sends to LoginPage
        ((CheckBox) row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.checkBoxCartItem)).performClick();
        // 1003 x 1 costs 98.00.
        waitFor(() -> "98.00".equals(text(main, 0, R.id.tvSumPrice)));
        sellers(main).getChildAt(0).findViewById(R.id.btnGoToPay).performClick();
        // A guest session must be sent to the login layout.
        waitFor(() -> main.currentPageId == R.layout.login);
    }

    /** Refused by the server, an add or a quantity shows its message; the badge and the picker keep their values. */
    @Test
    public void refusalsShowTheServersMessage() throws Exception {
        final MainActivity main = startMain();
        // The stock of 1003 is read from the Store so that the first add takes all of it and the
        // badge equals the stock.
        int stock = ProductApi.product("1003").getInt("stock");
        add(main, "1", "1003", stock, stock);
        // The reset clears earlier toasts, so the wait sees only the refusal's message.
        ShadowToast.reset();
        Map<String, Object> product = new HashMap<String, Object>();
        product.put("pid", "1003");
        Map<String, Integer> one = new HashMap<String, Integer>();
        one.put("QUANTITY", 1);
        // One more unit goes over stock, and the refusal must leave the badge at the stock count.
        new CartButtonOnClickListener(main, "1", product, one).onClick(null);
        waitFor(() -> "库存不足：长城干红葡萄酒".equals(toast()));
        assertEquals(stock, main.shoppingCardNum);
        openCart(main);
        ShadowToast.reset();
        NumberPickerView all = (NumberPickerView) row(main, 0, R.id.cartItemTable, 1).findViewById(R.id.view_number_picker);
        // Raising the quantity by one in the cart is refused the same way, and the picker keeps
        // showing the stock count.
        all.getChildAt(2).performClick();
        waitFor(() -> "库存不足：长城干红葡萄酒".equals(toast()));
        assertEquals(String.valueOf(stock), ((TextView) all.getChildAt(1)).getText().toString());
    }
}
