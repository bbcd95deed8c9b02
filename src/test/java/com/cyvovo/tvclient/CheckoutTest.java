package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvovo.stub.CartApi;
import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.util.SharedFileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Checkout: the settlement page from the cart, shipping, payment, invoice, submit, order finish, pay. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CheckoutTest extends AppTest {

    static Store.Session session(MainActivity main) {
        return Store.get().session(SharedFileUtil.getInstance(main).getCookie("COOKIE_SESSION_ID"));
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findContentViewById(id)).getText().toString();
    }

    static View view(MainActivity main, int id) {
        return main.findContentViewById(id);
    }

    /** Puts products into the session's cart as the app's buy button does. */
    static void add(final MainActivity main, String pid, int qty) throws Exception {
        Map<String, Object> product = new HashMap<String, Object>();
        product.put("pid", pid);
        Map<String, Integer> quantity = new HashMap<String, Integer>();
        quantity.put("QUANTITY", qty);
        final String before = String.valueOf(CartApi.seller(session(main), "s1")) + CartApi.seller(session(main), "s2");
        new CartButtonOnClickListener(main, "1", product, quantity).onClick(null);
        waitFor(() -> !before.equals(String.valueOf(CartApi.seller(session(main), "s1")) + CartApi.seller(session(main), "s2")));
    }

    /** zhangsan signed in with a known balance and gift card, and cheap goods of seller s1 (and s2) in the cart. */
    static MainActivity signedInWithCart(boolean otherSeller) throws Exception {
        synchronized (Store.get()) {
            JSONObject u = Store.get().account("zhangsan");
            u.put("VA_CASH", "500.00");
            u.getJSONArray("GIFT_CARDS").getJSONObject(0).put("BALANCE", "150.00");
        }
        MainActivity main = startMain();
        login(main, "zhangsan", "123456");
        add(main, "1003", 2);
        if (otherSeller) {
            add(main, "2001", 1);
        }
        return main;
    }

    /** Opens the settlement page as CartPage's go-to-pay does, and waits until the freight has come. */
    static void settle(final MainActivity main, String sellerId) throws Exception {
        JSONObject cart = CartApi.seller(session(main), sellerId);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SELLER_ID", sellerId);
        map.put("SUM_PRICE", cart.getString("sumPrice"));
        map.put("ITEM_COUNT", cart.getString("itemCount"));
        PageController.getInstance().open("SettlementPage", main, map);
        waitForSettlement(main);
    }

    static void waitForSettlement(final MainActivity main) throws Exception {
        waitFor(() -> main.currentPageId == R.layout.settlement && view(main, R.id.submit_order).isEnabled()
                && ((RadioGroup) view(main, R.id.shipping_way)).getChildCount() > 0
                && text(main, R.id.tv_final_price).length() > 0 && !loading());
    }

    /** The app's loading dialog is up (the settlement closes it when the freight has come). */
    static boolean loading() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    static void submit(final MainActivity main) throws Exception {
        view(main, R.id.submit_order).performClick();
    }

    /** The order of that id as the server keeps it. */
    static JSONObject order(String id) throws Exception {
        JSONArray all = Store.get().list("orders");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("ORDER_ID").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    static String finishedOrderId(MainActivity main) {
        return text(main, R.id.orderfinish_orderid).replace("订单号：", "");
    }

    static TableRow row(MainActivity main, int table, int i) {
        return (TableRow) ((TableLayout) view(main, table)).getChildAt(i);
    }

    // ---- jobs ----

    @Test
    public void settlementFromTheCartsGoToPay() throws Exception {
        final MainActivity main = signedInWithCart(false);
        main.findViewById(R.id.fun_button06).performClick();
        waitFor(() -> main.findContentViewById(R.id.sellers) != null
                && ((ViewGroup) main.findContentViewById(R.id.sellers)).getChildCount() > 0);
        ((ViewGroup) main.findContentViewById(R.id.sellers)).getChildAt(0).findViewById(R.id.btnGoToPay).performClick();
        waitForSettlement(main);

        String address = text(main, R.id.user_address_disp);
        assertTrue(address, address.startsWith("张三，北京 北京市 海淀区 中关村大街1号，100080，13800000001"));
        assertEquals("共 2 件商品", text(main, R.id.order_item_count));
        assertEquals("商品金额：￥196.00", text(main, R.id.order_order_amount));
        assertEquals(1, ((ListView) view(main, R.id.productlist)).getAdapter().getCount());
        assertEquals("1003__1_2", text(main, R.id.submit_product_param));
        assertEquals("快递送货上门，工作日、双休日与节假日均可送货", text(main, R.id.shipping_textview_disp));
        assertEquals(3, ((RadioGroup) view(main, R.id.shipping_way)).getChildCount());
        assertEquals("货到付款现金支付", text(main, R.id.payment_textview_disp));
        // 3 kg by express, under the free amount: the first kilos' fee
        assertEquals("运费￥：10", text(main, R.id.tv_yunfei));
        assertEquals("¥196.00", text(main, R.id.tv_final_price));
        assertEquals("500.00", text(main, R.id.balance));
        assertEquals("GC2001", ((TextView) row(main, R.id.giftCardTable, 1).findViewById(10001)).getText().toString());
        // the coupons of zhangsan ask for more than 196
        assertEquals(View.GONE, view(main, R.id.couponDataContainer).getVisibility());
    }

    @Test
    public void openingErrors() throws Exception {
        final MainActivity main = startMain();
        login(main, "lisi", "654321");
        add(main, "1003", 1);
        PageController.getInstance().open("SettlementPage", main, new HashMap<String, Object>());
        assertEquals(main.getString(R.string.order_msg_badparam) + "SELLER_ID:null; SUM_PRICE:null; ITEM_COUNT:null", toast());
        assertFalse(main.currentPageId == R.layout.settlement);

        // lisi has no default address: the address page opens to set one
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SELLER_ID", "s1");
        map.put("SUM_PRICE", "98.00");
        map.put("ITEM_COUNT", "1");
        PageController.getInstance().open("SettlementPage", main, map);
        waitFor(() -> main.currentPageId == R.layout.address);
        assertEquals("请选择默认收货地址！", toast());
    }

    @Test
    public void shippingInvoiceAndSubmit() throws Exception {
        final MainActivity main = signedInWithCart(true);
        settle(main, "s1");

        view(main, R.id.modify_shipping).performClick();
        assertEquals(View.VISIBLE, view(main, R.id.shipping_method).getVisibility());
        RadioGroup ways = (RadioGroup) view(main, R.id.shipping_way);
        ((RadioButton) ways.getChildAt(2)).setChecked(true);
        // picking up at the store has no delivery time
        assertEquals(View.GONE, view(main, R.id.shipping_date).getVisibility());
        ((RadioButton) ((RadioGroup) view(main, R.id.shipping_date)).getChildAt(1)).setChecked(true);
        view(main, R.id.confirm_modify_shipping).performClick();
        assertEquals("设置配送方式成功", toast());
        assertEquals("3@@@@2", text(main, R.id.submit_shipping_param));
        assertEquals(View.GONE, view(main, R.id.shipping_method).getVisibility());

        view(main, R.id.invoice_button).performClick();
        assertEquals(View.VISIBLE, view(main, R.id.bottom_layout).getVisibility());
        ((Spinner) view(main, R.id.invoice_type)).setSelection(1);
        waitFor(() -> view(main, R.id.invoice_title).getVisibility() == View.VISIBLE);
        view(main, R.id.invoice_confirm).performClick();
        assertEquals("请填写发票抬头！", toast());
        assertEquals(View.VISIBLE, view(main, R.id.bottom_layout).getVisibility());
        ((EditText) view(main, R.id.invoice_title)).setText("某某公司");
        view(main, R.id.invoice_confirm).performClick();
        assertEquals("设置发票信息成功", toast());
        assertEquals("2@@@@1@@@@某某公司", text(main, R.id.submit_invoice_param));

        submit(main);
        waitFor(() -> main.currentPageId == R.layout.order_finish);
        JSONObject o = order(finishedOrderId(main));
        assertEquals("门店自提", o.getString("SHIPPING_NAME"));
        assertEquals("普通发票", o.getString("INVOICE_TYPE_NAME"));
        assertEquals("某某公司", o.getString("INVOICE_TITLE"));
        // cash on delivery of the goods, no freight when picking up
        assertEquals("应付金额：￥196.00", text(main, R.id.orderfinish_payamount));
        assertEquals("支付方式：现金支付", text(main, R.id.orderfinish_paymethod));
        // the seller's cart is cleared, the badge counts what the other seller holds
        waitFor(() -> CartApi.seller(session(main), "s1") == null && main.shoppingCardNum == 1);
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_count_shoppingcard)).getText().toString());
    }

    @Test
    public void payWithGiftCardsAndABoundCoupon() throws Exception {
        final MainActivity main = signedInWithCart(false);
        settle(main, "s1");
        view(main, R.id.modify_payment).performClick();
        assertEquals(View.VISIBLE, view(main, R.id.payment_layout).getVisibility());

        // a listed gift card pays up to its balance
        ((CheckBox) row(main, R.id.giftCardTable, 1).findViewById(10000)).setChecked(true);
        assertEquals("礼品卡冲抵：-¥150.0", text(main, R.id.tv_lipinka));
        assertEquals("¥46.00", text(main, R.id.tv_final_price));
        assertEquals("1", text(main, R.id.gift_card_piece_count));

        // binding: a wrong password, then a coupon from the shop's pool
        ViewGroup gift = (ViewGroup) view(main, R.id.giftCardContainer);
        ((EditText) gift.findViewById(R.id.cardNo)).setText("GC9001");
        ((EditText) gift.findViewById(R.id.cardPwd)).setText("000000");
        view(main, R.id.activateGiftCard).performClick();
        waitFor(() -> "礼品卡号或密码错误".equals(toast()));
        assertEquals(2, ((TableLayout) view(main, R.id.giftCardTable)).getChildCount());
        ((EditText) ((ViewGroup) view(main, R.id.couponContainer)).findViewById(R.id.cardNo)).setText("CP9001");
        view(main, R.id.activateCoupon).performClick();
        waitFor(() -> "优惠券绑定成功".equals(toast()));
        assertEquals(View.VISIBLE, view(main, R.id.couponDataContainer).getVisibility());
        ((CheckBox) row(main, R.id.couponTable, 1).findViewById(10000)).setChecked(true);
        assertEquals("优惠劵冲抵：-¥20.0", text(main, R.id.tv_youhuijuan));
        assertEquals("¥26.00", text(main, R.id.tv_final_price));

        view(main, R.id.confirm_modify_payment).performClick();
        assertEquals("设置支付方式成功", toast());
        assertEquals("COD-CASH@@@@ACC-GC_GC2001_0_150.0^ACC-COUPON_CP9001_0_20.0^COD-CASH_0_0_26.0",
                text(main, R.id.submit_payment_param));
        submit(main);
        waitFor(() -> main.currentPageId == R.layout.order_finish);
        // the rest and the freight on delivery; the card and the coupon are used up
        assertEquals("应付金额：￥36.00", text(main, R.id.orderfinish_payamount));
        JSONObject u = Store.get().account("zhangsan");
        assertEquals("0.00", u.getJSONArray("GIFT_CARDS").getJSONObject(0).getString("BALANCE"));
        assertFalse(u.getJSONArray("COUPONS").toString().contains("CP9001"));
        assertEquals("ACC-GC_GC2001_0_150.00", pay(order(finishedOrderId(main)), 0));
    }

    static String pay(JSONObject o, int i) throws Exception {
        JSONObject p = o.getJSONArray("PAYMENTS").getJSONObject(i);
        return p.getString("METHOD") + "_" + p.getString("NO") + "_0_" + p.getString("AMOUNT");
    }

    @Test
    public void onlinePaymentStaysUnpaid() throws Exception {
        final MainActivity main = signedInWithCart(false);
        settle(main, "s1");
        view(main, R.id.modify_payment).performClick();
        // the virtual account pays the whole goods: no cash on delivery, the freight is paid online
        ((EditText) view(main, R.id.edit_discount)).setText("196");
        assertFalse(view(main, R.id.payment_codcash).isEnabled());
        view(main, R.id.confirm_modify_payment).performClick();
        assertEquals("虚拟账户", text(main, R.id.payment_textview_disp));
        submit(main);
        waitFor(() -> main.currentPageId == R.layout.order_finish);
        assertEquals(View.GONE, view(main, R.id.orderfinish_payamount).getVisibility());
        String id = finishedOrderId(main);
        assertEquals("10.00", order(id).getString("ON_AMOUNT"));
        assertEquals("304.00", Store.get().account("zhangsan").getString("VA_CASH"));

        view(main, R.id.orderfinish_paylayout).performClick();
        Intent pay = waitForStarted(main);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        String tn = pay.getStringExtra("tn");
        assertTrue(tn, tn.startsWith("TN" + id));
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("订单未支付", toast());
        assertEquals("5", order(id).getString("ORDER_STATUS_ID"));
        assertEquals(tn, order(id).getString("TN"));
    }

    static Intent waitForStarted(final MainActivity main) throws Exception {
        final Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = shadowOf(main).getNextStartedActivity()) != null);
        return got[0];
    }
}
