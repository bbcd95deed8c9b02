/*
 * Drives the settlement flow end to end against the stub store. A helper signs a test account in
 * with a known balance and gift card, fills the cart through the cart button's listener, opens
 * SettlementPage with the seller map, and waits until the page can be used. Each test then changes
 * shipping, invoice or payment through the page's own views and submits. It checks both the order
 * finish page and the records the stub store kept. Several steps edit the stub account and its
 * address in place, so later steps read those edited values.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.cyvovo.stub.CartApi;
import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Checkout: the settlement page, shipping, payment, invoice, submit, the order finish page and the pay step. */
public class CheckoutTest extends AppTest {

    static View view(MainActivity main, int id) {
        return main.findContentViewById(id);
    }

    /**
     * True while the most recent dialog is still open; ready() uses it to wait until no dialog is
     * left showing.
     */
    static boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** Waits for the home page that a login returns to, before the test leaves it. */
    static void bannerLoaded(final MainActivity main) throws Exception {
        // Waits for the adapter as well as the view, so the banner is filled and not only laid
        // out.
        waitFor(() -> main.findViewById(R.id.gallery_flow) != null
                && ((Gallery) main.findViewById(R.id.gallery_flow)).getAdapter() != null);
    }

    /**
     * Adds to the cart the same way a button press does, by calling the listener's onClick
     * directly.
     */
    static void add(final MainActivity main, String pid, int qty) throws Exception {
        Map<String, Object> product = new HashMap<String, Object>();
        product.put("pid", pid);
        Map<String, Integer> quantity = new HashMap<String, Integer>();
        quantity.put("QUANTITY", qty);
        // Joins both sellers' carts into one snapshot string. String concatenation turns a missing
        // cart into "null", so the first add to an empty cart still counts as a change.
        final String before = CartApi.seller(session(main), "s1") + "" + CartApi.seller(session(main), "s2");
        new CartButtonOnClickListener(main, "1", product, quantity).onClick(null);
        // Waits until the snapshot differs; an add that leaves both carts unchanged keeps this
        // condition false.
        waitFor(() -> !before.equals(CartApi.seller(session(main), "s1") + "" + CartApi.seller(session(main), "s2")));
    }

    /** zhangsan with a known balance and gift card, two bottles (3 kg, 196.00) of seller s1 and maybe a glass set of s2. */
    static MainActivity signedInWithCart(boolean otherSeller) throws Exception {
        // The account object is edited in place before login, so the page later reads a 500.00
        // balance and a 150.00 first gift card.
        JSONObject u = Store.get().account("zhangsan");
        u.put("VA_CASH", "500.00");
        u.getJSONArray("GIFT_CARDS").getJSONObject(0).put("BALANCE", "150.00");
        final MainActivity main = startMain();
        login(main, "zhangsan", "123456");
        bannerLoaded(main);
        // Two of product 1003 make the 196.00 goods total that every payment figure below starts
        // from.
        add(main, "1003", 2);
        if (otherSeller) {
            add(main, "2001", 1);
        }
        return main;
    }

    /** Opens the settlement page with the seller map CartPage's go-to-pay sends. */
    static void open(MainActivity main, String sellerId) throws Exception {
        // Passes the cart's own sumPrice and itemCount as strings. A seller with no cart makes
        // cart null, and this line then fails.
        JSONObject cart = CartApi.seller(session(main), sellerId);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SELLER_ID", sellerId);
        map.put("SUM_PRICE", cart.getString("sumPrice"));
        map.put("ITEM_COUNT", cart.getString("itemCount"));
        // SettlementPage is opened by name and reads these three keys; openingErrors shows the
        // message it gives when they are missing.
        PageController.getInstance().open("SettlementPage", main, map);
    }

    /**
     * Opens seller s1's settlement and blocks until it is ready, which is the starting point of
     * most payment tests.
     */
    static void settle(MainActivity main) throws Exception {
        open(main, "s1");
        ready(main);
    }

    static void ready(final MainActivity main) throws Exception {
        // Ready means four things: the settlement layout is current, submit is enabled, the
        // shipping options are filled and no dialog is open. Checking fewer lets a test act on a
        // page that is still being built.
        waitFor(() -> main.currentPageId == R.layout.settlement && view(main, R.id.submit_order).isEnabled()
                && ((RadioGroup) view(main, R.id.shipping_way)).getChildCount() > 0 && !loading());
    }

    /**
     * Searches the stub's orders for ORDER_ID one by one. With no match the index runs past the
     * end and getJSONObject throws, which fails the test.
     */
    static JSONObject order(String id) throws Exception {
        JSONArray all = Store.get().list("orders");
        int i = 0;
        while (!all.getJSONObject(i).getString("ORDER_ID").equals(id)) {
            i++;
        }
        return all.getJSONObject(i);
    }

    /** Submits and waits for the order finish page; the new order's id. */
    static String submitted(final MainActivity main) throws Exception {
        // The finish page prints the id after a label prefix; stripping it lets order() look the
        // record up.
        click(main, R.id.submit_order);
        waitFor(() -> main.currentPageId == R.layout.order_finish);
        return text(main, R.id.orderfinish_orderid).replace("订单号：", "");
    }

    /**
     * Every table row keeps its checkbox under the fixed id 10000; index 1 is the second row, the
     * one the tests tick.
     */
    static CheckBox box(MainActivity main, int table, int i) {
        return (CheckBox) ((TableRow) ((TableLayout) view(main, table)).getChildAt(i)).findViewById(10000);
    }

    @Test
    public void settlementFromTheCartsGoToPay() throws Exception {
        final MainActivity main = signedInWithCart(false);
        // The test expects this button to lead to the cart's seller list, whose first row holds
        // the go-to-pay button.
        main.findViewById(R.id.fun_button06).performClick();
        waitFor(() -> view(main, R.id.sellers) != null && ((ViewGroup) view(main, R.id.sellers)).getChildCount() > 0);
        ((ViewGroup) view(main, R.id.sellers)).getChildAt(0).findViewById(R.id.btnGoToPay).performClick();
        ready(main);
        // The expected line runs receiver, region, street, postcode, mobile. startsWith leaves
        // room for a phone after the mobile, which addressPhoneShownAndContactRequired checks.
        assertTrue(text(main, R.id.user_address_disp).startsWith("张三，北京 北京市 海淀区 中关村大街1号，100080，13800000001"));
        assertEquals("共 2 件商品", text(main, R.id.order_item_count));
        assertEquals("商品金额：￥196.00", text(main, R.id.order_order_amount));
        assertEquals("快递送货上门，工作日、双休日与节假日均可送货", text(main, R.id.shipping_textview_disp));
        assertEquals("货到付款现金支付", text(main, R.id.payment_textview_disp));
        // 3 kg by express, under the free-shipping amount
        assertEquals("运费￥：10", text(main, R.id.tv_yunfei));
        // The final price stays at the 196.00 goods total here, with the 10 freight shown on its
        // own line.
        assertEquals("¥196.00", text(main, R.id.tv_final_price));
        // zhangsan's coupons ask for bigger orders
        assertEquals(View.GONE, view(main, R.id.couponDataContainer).getVisibility());
    }

    @Test
    public void openingErrors() throws Exception {
        // This account gets one item, and per the comment below it has no default address.
        final MainActivity main = startMain();
        login(main, "lisi", "654321");
        bannerLoaded(main);
        add(main, "1003", 1);
        // An empty map leaves all three keys missing, so the page refuses to open and the toast
        // lists each key as null.
        PageController.getInstance().open("SettlementPage", main, new HashMap<String, Object>());
        assertEquals(main.getString(R.string.order_msg_badparam) + "SELLER_ID:null; SUM_PRICE:null; ITEM_COUNT:null", toast());
        assertFalse(main.currentPageId == R.layout.settlement);
        // lisi has no default address: the address page opens
        open(main, "s1");
        waitFor(() -> main.currentPageId == R.layout.address && ShadowToast.showedToast("请选择默认收货地址！"));
    }

    @Test
    public void shippingInvoiceAndSubmit() throws Exception {
        final MainActivity main = signedInWithCart(true);
        // Seller s2's glass set stays in the cart so that the end of the test can check that only
        // s1's cart is cleared.
        open(main, "s1");
        ready(main);

        click(main, R.id.modify_shipping);
        ((RadioButton) ((RadioGroup) view(main, R.id.shipping_way)).getChildAt(2)).setChecked(true);
        // picking up at the store has no delivery time
        assertEquals(View.GONE, view(main, R.id.shipping_date).getVisibility());
        ((RadioButton) ((RadioGroup) view(main, R.id.shipping_date)).getChildAt(1)).setChecked(true);
        click(main, R.id.confirm_modify_shipping);
        assertEquals("设置配送方式成功", toast());
        // The hidden parameter that submit sends now holds the new shipping choice.
        assertEquals("3@@@@2", text(main, R.id.submit_shipping_param));

        click(main, R.id.invoice_button);
        ((Spinner) view(main, R.id.invoice_type)).setSelection(1);
        // The title field appears only after the second invoice type is chosen, so the test waits
        // before pressing confirm.
        waitFor(() -> view(main, R.id.invoice_title).getVisibility() == View.VISIBLE);
        click(main, R.id.invoice_confirm);
        // An empty title is refused with a toast, and the invoice panel stays open.
        assertEquals("请填写发票抬头！", toast());
        ((EditText) view(main, R.id.invoice_title)).setText("某某公司");
        click(main, R.id.invoice_confirm);
        assertEquals("设置发票信息成功", toast());
        click(main, R.id.modify_payment);
        ((RadioButton) view(main, R.id.payment_codpos)).setChecked(true);
        click(main, R.id.confirm_modify_payment);
        assertEquals("货到付款POS支付", text(main, R.id.payment_textview_disp));

        // Submits, then reads the stored order by the id that the finish page printed.
        JSONObject o = order(submitted(main));
        assertEquals("门店自提", o.getString("SHIPPING_NAME"));
        assertEquals("普通发票", o.getString("INVOICE_TYPE_NAME"));
        assertEquals("某某公司", o.getString("INVOICE_TITLE"));
        // POS on delivery, no freight when picking up
        assertEquals("应付金额：￥196.00", text(main, R.id.orderfinish_payamount));
        assertEquals("支付方式：POS支付", text(main, R.id.orderfinish_paymethod));
        // the seller's cart is cleared, the badge counts the other seller's
        waitFor(() -> CartApi.seller(session(main), "s1") == null && main.shoppingCardNum == 1);
    }

    @Test
    public void giftCardsAndABoundCoupon() throws Exception {
        final MainActivity main = signedInWithCart(false);
        settle(main);
        click(main, R.id.modify_payment);
        // Ticking the gift card row: 196.00 − 150.0 leaves 46.00 to pay.
        box(main, R.id.giftCardTable, 1).setChecked(true);
        assertEquals("礼品卡冲抵：-¥150.0", text(main, R.id.tv_lipinka));
        assertEquals("¥46.00", text(main, R.id.tv_final_price));

        ViewGroup gift = (ViewGroup) view(main, R.id.giftCardContainer);
        ((EditText) gift.findViewById(R.id.cardNo)).setText("GC9001");
        ((EditText) gift.findViewById(R.id.cardPwd)).setText("000000");
        // A wrong card number or password is refused. The answer arrives later, hence the wait for
        // the toast.
        click(main, R.id.activateGiftCard);
        waitFor(() -> ShadowToast.showedToast("礼品卡号或密码错误"));
        ((EditText) view(main, R.id.couponContainer).findViewById(R.id.cardNo)).setText("CP9001");
        // Binding CP9001 is expected to succeed and add the coupon row that is ticked next.
        click(main, R.id.activateCoupon);
        waitFor(() -> ShadowToast.showedToast("优惠券绑定成功"));
        box(main, R.id.couponTable, 1).setChecked(true);
        assertEquals("优惠劵冲抵：-¥20.0", text(main, R.id.tv_youhuijuan));
        // 46.00 − 20.0 coupon leaves 26.00.
        assertEquals("¥26.00", text(main, R.id.tv_final_price));

        click(main, R.id.confirm_modify_payment);
        // The parameter lists the gift card's 150.0, the coupon's 20.0 and the 26.0 left over for
        // cash on delivery.
        assertEquals("COD-CASH@@@@ACC-GC_GC2001_0_150.0^ACC-COUPON_CP9001_0_20.0^COD-CASH_0_0_26.0",
                text(main, R.id.submit_payment_param));
        submitted(main);
        // the rest and the freight in cash on delivery; the card and the coupon are used up
        assertEquals("应付金额：￥36.00", text(main, R.id.orderfinish_payamount));
        assertEquals("支付方式：现金支付", text(main, R.id.orderfinish_paymethod));
        JSONObject u = Store.get().account("zhangsan");
        // The card's whole 150.00 was spent, leaving 0.00.
        assertEquals("0.00", u.getJSONArray("GIFT_CARDS").getJSONObject(0).getString("BALANCE"));
        assertFalse(u.getJSONArray("COUPONS").toString().contains("CP9001"));
    }

    /** The invoice button before the dictionaries came: a message; once they came, the invoice panel. */
    @Test
    public void invoiceButtonBeforeTheDictionariesCame() throws Exception {
        final MainActivity main = signedInWithCart(false);
        open(main, "s1");
        // Before the invoice dictionaries arrive the button only shows a toast. After ready() the
        // same button opens the panel.
        click(main, R.id.invoice_button);
        assertEquals("发票信息尚未加载完成，请稍候", toast());
        ready(main);
        click(main, R.id.invoice_button);
        assertEquals(View.VISIBLE, view(main, R.id.bottom_layout).getVisibility());
    }

    @Test
    public void onlinePaymentOpensThePayScreenWithTheOrdersTn() throws Exception {
        final MainActivity main = signedInWithCart(false);
        settle(main);
        click(main, R.id.modify_payment);
        // the virtual account pays the goods: no cash on delivery, the freight is paid online
        ((EditText) view(main, R.id.edit_discount)).setText("196");
        click(main, R.id.confirm_modify_payment);
        assertEquals("虚拟账户", text(main, R.id.payment_textview_disp));
        String id = submitted(main);
        assertEquals(View.GONE, view(main, R.id.orderfinish_payamount).getVisibility());
        // ON_AMOUNT is the 10 freight, which is still to be paid online.
        assertEquals("10.00", order(id).getString("ON_AMOUNT"));
        // 500.00 − 196 = 304.00, taken from the balance at submit.
        assertEquals("304.00", Store.get().account("zhangsan").getString("VA_CASH"));

        click(main, R.id.orderfinish_paylayout);
        final Intent[] pay = new Intent[1];
        // The one-element array lets the lambda store the intent it finds; the loop waits for the
        // pay step to start an activity.
        waitFor(() -> (pay[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(PayActivity.class.getName(), pay[0].getComponent().getClassName());
        // The transaction number is expected to start with "TN" followed by the order id.
        assertTrue(pay[0].getStringExtra("tn").startsWith("TN" + id));
    }

    @Test
    public void virtualAccountAndSubmitChecks() throws Exception {
        final MainActivity main = signedInWithCart(false);
        settle(main);
        click(main, R.id.modify_payment);
        EditText amount = (EditText) view(main, R.id.edit_discount);
        View error = view(main, R.id.error_input_virtual_account);
        // An amount of 0 uses nothing from the account, so its deduction row stays hidden.
        amount.setText("0");
        assertEquals(View.GONE, view(main, R.id.tv_xunizhanghu).getVisibility());
        // 600 is above the 500.00 balance.
        amount.setText("600");
        assertEquals("超出虚拟账户余额", text(main, R.id.error_input_virtual_account));
        // within the balance, over the order
        amount.setText("300");
        // 300 is under the balance but over the 196.00 order, so the error stays visible.
        assertEquals(View.VISIBLE, error.getVisibility());
        amount.setText("196");
        // 196 fits both limits. INVISIBLE, unlike GONE, keeps the error's layout space.
        assertEquals(View.INVISIBLE, error.getVisibility());
        // With the goods fully paid, nothing is left for POS on delivery, so that option is
        // disabled.
        assertFalse(view(main, R.id.payment_codpos).isEnabled());
        amount.setText("50");
        assertTrue(view(main, R.id.payment_codpos).isEnabled());
        assertEquals("虚拟账户冲抵：-¥50", text(main, R.id.tv_xunizhanghu));
        // a gift card pays what is left, up to its balance
        box(main, R.id.giftCardTable, 1).setChecked(true);
        // 196 − 50 = 146, which is under the card's 150 balance, so the card covers 146.0.
        assertEquals("礼品卡冲抵：-¥146.0", text(main, R.id.tv_lipinka));
        // The card pays everything left, so cash on delivery is disabled too.
        assertFalse(view(main, R.id.payment_codcash).isEnabled());
        click(main, R.id.submit_order);
        // Submitting is refused until the payment panel has been confirmed.
        assertEquals("请确认支付方式后，方才能提交订单！！", toast());
        click(main, R.id.confirm_modify_payment);
        assertEquals("ACC-VA@@@@ACC-VA_0_0_50^ACC-GC_GC2001_0_146.0", text(main, R.id.submit_payment_param));

        // changed since the page was built: the balance spent, the cart, the session signed out
        JSONObject u = Store.get().account("zhangsan");
        // 20.00 is less than the 50 this payment takes from the account.
        u.put("VA_CASH", "20.00");
        click(main, R.id.submit_order);
        waitFor(() -> ShadowToast.showedToast("虚拟账户余额不足"));
        u.put("VA_CASH", "500.00");
        // Restores the balance, then changes the cart after the page was built.
        add(main, "1005", 1);
        click(main, R.id.submit_order);
        waitFor(() -> ShadowToast.showedToast("购物车已变化，请返回购物车重新结算"));
        // Clearing the session's user makes the next submit lead to the login page.
        session(main).user = null;
        click(main, R.id.submit_order);
        waitFor(() -> main.currentPageId == R.layout.login);
        // None of the failed submits took the cart or any of the gift card balance.
        assertNotNull(CartApi.seller(session(main), "s1"));
        assertEquals("150.00", u.getJSONArray("GIFT_CARDS").getJSONObject(0).getString("BALANCE"));
    }

    @Test
    public void addressPhoneShownAndContactRequired() throws Exception {
        final MainActivity main = signedInWithCart(false);
        JSONObject address = Store.get().account("zhangsan").getJSONArray("ADDRESSES").getJSONObject(0);
        String mobile = address.getString("MOBILE");
        try {
            address.put("PHONE", "010-62000000");
            settle(main);
            // A phone that is set is shown after the mobile.
            assertTrue(text(main, R.id.user_address_disp).endsWith("13800000001，010-62000000"));
            // With both phone and mobile blank, submit is refused with the contact message.
            address.put("PHONE", "").put("MOBILE", "");
            settle(main);
            click(main, R.id.submit_order);
            assertEquals(main.getString(R.string.order_msg_conect), toast());
        } finally {
            // Restores the mobile and clears the phone even when an assertion fails.
            address.put("PHONE", "").put("MOBILE", mobile);
        }
    }
}
