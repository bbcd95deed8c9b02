/*
 * Drives the app's account flows end to end through MainActivity and the Store. Each test starts
 * the activity, signs in through the login page, clicks through pages, and checks both the screen
 * and the account records the Store holds. Every wait goes through waitRunning, which moves
 * Robolectric's clock forward on a background thread while waitFor polls a condition. The accounts
 * in the Store are shared state: helpers reset one account's profile and addresses before the
 * tests that change them. The @After hook stops the banner timer so nothing ticks into the next
 * test.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.page.fragment.BannerFragment;
import com.cyvovo.tvclient.util.MyDialog;
import com.cyvovo.tvclient.util.SharedFileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.List;

/** Login, logout, the user centre, the profile and the addresses, against the stub. */
public class AccountTest extends AppTest {

    private MainActivity main;

    /** Starts the app; the test's waits keep the clock running (see waitRunning). */
    private MainActivity start() throws Exception {
        main = startMain();
        return main;
    }

    /** The banner's auto-scroll timer outlives the test otherwise, and ticks into the next one. */
    @After
    public void stopBanner() {
        // The activity may have moved on to another page; only a BannerFragment owns a timer to
        // close.
        if (main != null && main.fragment instanceof BannerFragment) {
            ((BannerFragment) main.fragment).closeTimer();
        }
    }

    /**
     * Like waitFor, while the clock runs on: a page left behind may scroll the banner's Gallery,
     * whose scroll posts itself again until its time is up, so under a stopped clock it never ends.
     */
    static void waitRunning(Callable<Boolean> condition) throws Exception {
        // Each tick moves the fake clock by 10 ms and then sleeps 10 ms of real time, so fake time
        // roughly keeps pace with waitFor's polling.
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt from the finally block lands here during the sleep, or is seen
                    // by the loop check, and ends the thread.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if it ever outlives the test.
        clock.setDaemon(true);
        clock.start();
        try {
            waitFor(condition);
        } finally {
            // join waits until the thread has stopped, so no clock advance runs into the test's
            // next steps.
            clock.interrupt();
            clock.join();
        }
    }

    /** Signs in through LoginPage, and lets the page it returns to finish loading. */
    private static void signIn(final MainActivity main, String user, String password) throws Exception {
        login(main, user, password);
        // Done when login returned to a page other than the banner, or to the banner once its
        // Gallery has an adapter, meaning its data has loaded.
        waitRunning(() -> main.currentPageId != R.layout.page_banner_frag
                || ((android.widget.Gallery) main.findViewById(R.id.gallery_flow)).getAdapter() != null);
    }

    /** wangwu (stubs/data/accounts.json) is this area's own account: its profile and addresses reset here. */
    private static JSONObject wangwu(JSONArray addresses) throws Exception {
        JSONObject u = Store.get().account("wangwu");
        // Synchronised on the Store object, so other code locking it sees either the old profile
        // or the fully reset one. The JSONObject returned is the live record, so tests can change
        // it before start and read it afterwards.
        synchronized (Store.get()) {
            u.put("NICKNAME", "王五").put("SEX", "").put("E_MAIL", "").put("MOBILE", "").put("BIRTHDAY", "")
                    .put("REALNAME", "").put("ADRESS_DETAIL", "").put("PROVINCE_ID", "-1").put("CITY_ID", "-1")
                    .put("DISTRICT_ID", "-1").put("ADDRESSES", addresses);
        }
        return u;
    }

    private static View view(MainActivity main, int id) {
        return main.findContentViewById(id);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the toast. */
    private static void clickFor(final View button, final String toast) throws Exception {
        // Reset first, so a toast with the same text left over from an earlier click cannot
        // satisfy the wait at once.
        ShadowToast.reset();
        button.performClick();
        waitRunning(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean loaded(Spinner s) {
        // A selected position of -1 means nothing is chosen yet, so such a spinner still counts as
        // loading.
        return s.getAdapter() != null && s.getAdapter().getCount() > 0 && s.getSelectedItemPosition() >= 0;
    }

    /** The province, city and district spinners under root, once the chain has loaded all three. */
    private static void waitAreas(MainActivity main, View root) throws Exception {
        // All three levels must be loaded and no loading dialog showing, since one level can look
        // filled while the request for the next is still out.
        waitRunning(() -> loaded((Spinner) root.findViewById(R.id.address_province))
                && loaded((Spinner) root.findViewById(R.id.address_city))
                && loaded((Spinner) root.findViewById(R.id.address_area)) && !loading(main));
    }

    private static boolean loading(MainActivity main) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Any shown dialog that is neither the MyDialog form nor an AlertDialog is taken to be
            // the loading dialog.
            if (!(d instanceof MyDialog) && !(d instanceof AlertDialog) && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Selects an area and waits for the spinners below it to reload, and for the choice to land. */
    private static void choose(MainActivity main, View root, int id, int position) throws Exception {
        // Spinner ids from top to bottom; the position of an id here is its level's index.
        final int[] levels = {R.id.address_province, R.id.address_city, R.id.address_area};
        final List<Object> below = new java.util.ArrayList<Object>();
        // Starts at the level below the chosen one: province gives 1, city gives 2 and district
        // gives 3, so a district choice leaves below empty.
        for (int i = id == levels[0] ? 1 : id == levels[1] ? 2 : 3; i < 3; i++) {
            // Remembers each lower spinner's current adapter; a different adapter object later
            // shows that the level was reloaded.
            below.add(((Spinner) root.findViewById(levels[i])).getAdapter());
        }
        ((Spinner) root.findViewById(id)).setSelection(position);
        // The deadline is 100 ms of clock time ahead, so even a district choice, with nothing
        // below it, waits a little for the choice to land.
        final long frames = android.os.SystemClock.uptimeMillis() + 100;
        waitRunning(() -> {
            for (int i = 0; i < below.size(); i++) {
                // below holds the last below.size() levels, so index i maps to levels[3 - size +
                // i]. After a province choice, size 2 and i 0 give the city spinner.
                if (((Spinner) root.findViewById(levels[3 - below.size() + i])).getAdapter() == below.get(i)) {
                    return false;
                }
            }
            // Even once every lower level has reloaded, the wait also needs the deadline to pass.
            return android.os.SystemClock.uptimeMillis() > frames;
        });
        waitAreas(main, root);
    }

    private static MyDialog form() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Walks backwards so the most recently shown MyDialog is returned; returns null when none
        // was shown.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) instanceof MyDialog) {
                return (MyDialog) all.get(i);
            }
        }
        return null;
    }

    private static String onScreen(MainActivity main) {
        // All the texts under the main frame, joined into one string for contains checks.
        return texts(main.findViewById(R.id.main_frame)).toString();
    }

    private static String cookie(MainActivity main, String name) {
        return SharedFileUtil.getInstance(main).getCookie(name);
    }

    /** Two of product 1001 into the guest's own cart, through the stub's add-to-cart call. */
    private static void addToCart(MainActivity main) throws Exception {
        // Sends the guest's link data cookie so the add lands in this guest's cart; the stream is
        // opened only to make the request happen.
        InputStream in = new URL("http://api.shop.example/api/web/addCart.json?cartType=0&purType=1&pids=1001"
                + "&purQuantity=2&needCartDetail=true&" + cookie(main, "COOKIE_LINKDATA")).openStream();
        in.close();
    }

    @Test
    public void loginRefusesThenSignsInAndReturnsToTheAskingPage() throws Exception {
        final MainActivity main = start();
        // Items go into the cart before login, so the badge after signing in shows whether the
        // guest cart was kept.
        addToCart(main);
        main.findViewById(R.id.fun_button01).performClick();
        waitRunning(() -> main.currentPageId == R.layout.login);

        View page = main.findViewById(R.id.main_frame);
        type(page, R.id.username, "zhangsan");
        // Only the user name has been typed, so the empty-field message is expected.
        clickFor(view(main, R.id.login), main.getString(R.string.login_empty_msg));
        type(page, R.id.password, "654321");
        clickFor(view(main, R.id.login), main.getString(R.string.login_fail_msg));
        // The refused login must not store a user name cookie.
        assertEquals("", cookie(main, "COOKIE_USER_NAME"));

        type(page, R.id.password, "123456");
        // the server can't be reached: the network message, and the loading dialog goes
        unreachable(() -> {
            view(main, R.id.login).performClick();
            waitRunning(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            return null;
        });
        // The failed request must not leave the loading dialog showing.
        assertFalse(loading(main));
        view(main, R.id.login).performClick();
        // Login returns to the user centre, the page that fun_button01 asked for before it was
        // sent to login.
        waitRunning(() -> main.currentPageId == R.layout.usercenter && onScreen(main).contains("您好，zhangsan"));
        assertEquals("1", cookie(main, "COOKIE_USER_LEVEL_ID"));
        // After login, the link data cookie and its S_ copy must match, and the Store's session
        // for the saved session id must belong to the user.
        assertEquals(cookie(main, "COOKIE_LINKDATA"), cookie(main, "COOKIE_S_LINKDATA"));
        assertEquals("zhangsan", Store.get().session(cookie(main, "COOKIE_SESSION_ID")).user.getString("USER_NAME"));
        final TextView badge = (TextView) main.findViewById(R.id.tv_count_shoppingcard);
        // A count of 2, the quantity added as a guest, shows the guest's cart is now counted for
        // the signed-in user.
        waitRunning(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
    }

    @Test
    public void logoutEndsTheSessionAndTellsAGuest() throws Exception {
        final MainActivity main = start();
        addToCart(main);
        signIn(main, "zhangsan", "123456");
        // Kept to prove that logout issues a new session id rather than clearing the user on the
        // old one.
        final String old = cookie(main, "COOKIE_SESSION_ID");
        waitRunning(() -> main.findViewById(R.id.tv_count_shoppingcard).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fun_button03).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In this dialog the negative button is the one that confirms logout, as the wait below
        // shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitRunning(() -> cookie(main, "COOKIE_USER_NAME").isEmpty() && main.currentPageId == R.layout.page_banner_frag);
        assertNotEquals(old, cookie(main, "COOKIE_SESSION_ID"));
        assertEquals(null, Store.get().session(cookie(main, "COOKIE_SESSION_ID")).user);
        assertEquals(View.GONE, main.findViewById(R.id.tv_count_shoppingcard).getVisibility());

        // A second logout with no one signed in opens the same dialog, but the app answers with
        // the not-signed-in toast.
        main.findViewById(R.id.fun_button03).performClick();
        // Reset between opening the dialog and clicking, so only the toast from the click counts.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitRunning(() -> "您尚未登录或账号已过期！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void userCenterShowsTheAccountAndOpensItsPages() throws Exception {
        // The profile and an empty address list are reset before the activity starts, so the first
        // load sees them.
        wangwu(new JSONArray());
        final MainActivity main = start();
        signIn(main, "wangwu", "111111");
        main.findViewById(R.id.fun_button05).performClick();
        waitRunning(() -> onScreen(main).contains("您好，wangwu"));
        String shown = onScreen(main);
        // Each expected line is checked on its own, so a failure names the missing text along with
        // everything on screen.
        for (String s : new String[] {"会员等级：白银会员", "再消费 3500 元可升级为黄金会员", "账户余额：88.50 元", "积分：300",
                "优惠券：1 张", "礼品卡：0 张"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        final ImageView avatar = (ImageView) view(main, R.id.touxiang);
        // Done once the avatar has a drawable that did not come from the default head resource,
        // meaning the user's image has loaded.
        waitRunning(() -> avatar.getDrawable() != null
                && Shadows.shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_head);

        view(main, R.id.user_required).performClick();
        assertEquals(R.layout.userrequired, main.currentPageId);
        assertTrue(onScreen(main).contains(main.getString(R.string.about_send)));
        main.showPreView();
        // A click before the button has a listener would do nothing, so the test waits for
        // hasOnClickListeners first.
        waitRunning(() -> view(main, R.id.user_setting) != null && view(main, R.id.user_setting).hasOnClickListeners());
        view(main, R.id.user_setting).performClick();
        assertEquals(R.layout.personal_set, main.currentPageId);
        // Waiting for the area chain lets the settings page's requests finish before the test
        // moves on.
        waitAreas(main, main.findViewById(R.id.main_frame));
        main.showPreView();
        waitRunning(() -> view(main, R.id.user_trade) != null && view(main, R.id.user_trade).hasOnClickListeners());
        view(main, R.id.user_trade).performClick();
        assertEquals(R.layout.user_trade, main.currentPageId);
    }

    @Test
    public void personalPageLoadsTheProfileAndSavesIt() throws Exception {
        JSONObject u = wangwu(new JSONArray());
        // These values are set before start: SEX 1 should show as the man radio, the stored
        // birthday should appear without its time part, and the district id should select the
        // expected area name.
        u.put("SEX", "1").put("MOBILE", "13600000003").put("PROVINCE_ID", "1").put("CITY_ID", "101")
                .put("DISTRICT_ID", "10102").put("BIRTHDAY", "1988-08-08 00:00:00");
        final MainActivity main = start();
        signIn(main, "wangwu", "111111");
        PageController.getInstance().open("UserCenterPage", main, null);
        waitRunning(() -> view(main, R.id.user_setting).hasOnClickListeners());
        view(main, R.id.user_setting).performClick();
        final View page = main.findViewById(R.id.main_frame);
        waitAreas(main, page);
        assertEquals("wangwu", ((TextView) view(main, R.id.set_username)).getText().toString());
        assertEquals("王五", ((TextView) view(main, R.id.set_nickname)).getText().toString());
        assertEquals("1988-08-08", ((TextView) view(main, R.id.set_birth)).getText().toString());
        assertEquals(R.id.set_gender_man, ((android.widget.RadioGroup) view(main, R.id.set_gender)).getCheckedRadioButtonId());
        // A profile that already has a mobile number shows it read-only, while the email stays
        // editable.
        assertFalse(view(main, R.id.set_mobile).isEnabled());
        assertTrue(view(main, R.id.set_email).isEnabled());
        assertEquals("西城区", ((java.util.Map<?, ?>) ((Spinner) view(main, R.id.address_area)).getSelectedItem()).get("AREA_NAME"));

        choose(main, page, R.id.address_province, 2);   // 广东: its first city and district follow
        choose(main, page, R.id.address_city, 1);       // 深圳市
        choose(main, page, R.id.address_area, 1);       // 南山区
        type(page, R.id.set_nickname, "老王");
        view(main, R.id.set_gender_woman).performClick();
        type(page, R.id.set_email, "ww@example.com");
        type(page, R.id.set_birth, "2000-02-29");
        clickFor(view(main, R.id.set_submit_whole), "修改成功!");
        // The stored record after saving, joined with |: the woman radio sends SEX 0, and the area
        // ids are those of the chosen province, city and district.
        assertEquals("老王|0|ww@example.com|13600000003|2000-02-29|3|302|30202", String.join("|", u.getString("NICKNAME"),
                u.getString("SEX"), u.getString("E_MAIL"), u.getString("MOBILE"), u.getString("BIRTHDAY"),
                u.getString("PROVINCE_ID"), u.getString("CITY_ID"), u.getString("DISTRICT_ID")));
    }

    @Test
    public void personalPageChecksEachFieldInTurn() throws Exception {
        JSONObject u = wangwu(new JSONArray());
        // the server sends no email and no mobile at all
        u.put("E_MAIL", JSONObject.NULL).put("MOBILE", JSONObject.NULL);
        final MainActivity main = start();
        // Opened before signing in, the page cannot load the profile and shows the load-failure
        // toast.
        PageController.getInstance().open("PersonalPage", main, null);
        waitRunning(() -> main.getString(R.string.load_data_fail).equals(ShadowToast.getTextOfLatestToast()));

        signIn(main, "wangwu", "111111");
        PageController.getInstance().open("PersonalPage", main, null);
        final View page = main.findViewById(R.id.main_frame);
        waitAreas(main, page);
        // With JSON null values both fields must show empty and editable, unlike a stored mobile
        // number, which locks its field.
        for (int id : new int[] {R.id.set_email, R.id.set_mobile}) {
            assertTrue(view(main, id).isEnabled() && ((TextView) view(main, id)).length() == 0);
        }
        // Each click below corrects the field that failed before and expects the next check to
        // fail, so the order of the page's checks is asserted too.
        View save = view(main, R.id.set_submit_whole);
        type(page, R.id.set_nickname, "");
        clickFor(save, "昵称不能为空!");
        type(page, R.id.set_nickname, "小王");
        clickFor(save, "请选择性别!");
        view(main, R.id.set_gender_man).performClick();
        type(page, R.id.set_email, "ww@example");
        clickFor(save, "请正确填写邮箱!");
        type(page, R.id.set_email, "ww@example.com");
        // Ten digits fails the first mobile check, and eleven digits starting with 12 fails the
        // format check.
        type(page, R.id.set_mobile, "1360000000");
        clickFor(save, "请填写手机号!");
        type(page, R.id.set_mobile, "12600000003");
        clickFor(save, "请填写正确的手机号!");
        type(page, R.id.set_mobile, "13600000003");
        // The birthday cases are a wrong separator, trailing text, a year before 1900, month 13
        // and 31 February, each with its own message; the year-range message includes the current
        // year.
        String[][] birthdays = {{"1990/05/07", "请按正确格式填写日期!"}, {"1985-11-30x", "请按正确格式填写日期!"},
                {"1899-12-31", "生日年限1900--" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + "!"},
                {"1990-13-01", "请填写正确的生日月份！"},
                {"1990-02-31", "请填写正确的日期！"}};
        for (String[] b : birthdays) {
            type(page, R.id.set_birth, b[0]);
            clickFor(save, b[1]);
        }
        // None of the refused saves reached the stored record.
        assertEquals("", u.getString("BIRTHDAY"));
        // An empty birthday passes the checks and is saved as empty.
        type(page, R.id.set_birth, "");
        clickFor(save, "修改成功!");
        assertEquals("小王|1|", u.getString("NICKNAME") + "|" + u.getString("SEX") + "|" + u.getString("BIRTHDAY"));
    }

    /** Opens AddressPage the way a user does: from the personal settings, its address button. */
    private MainActivity addressPage(String who, String password) throws Exception {
        final MainActivity main = start();
        signIn(main, who, password);
        PageController.getInstance().open("PersonalPage", main, null);
        waitAreas(main, main.findViewById(R.id.main_frame));
        view(main, R.id.personal_address).performClick();
        // The tip text is filled only once the address list has come back, so a non-empty tip
        // marks the page as loaded.
        waitRunning(() -> main.currentPageId == R.layout.address && !loading(main)
                && ((TextView) view(main, R.id.address_tip)).length() > 0);
        return main;
    }

    private static View row(MainActivity main, int i) {
        return ((ViewGroup) view(main, R.id.address_list)).getChildAt(i);
    }

    private static void fill(MyDialog form, String receiver, String detail, String post, String mobile) {
        // getRootView reaches the dialog window's root, so fields anywhere in the form can be
        // found.
        View v = form.findViewById(R.id.btn_confirm).getRootView();
        type(v, R.id.address_add_recevier, receiver);
        type(v, R.id.address_add_detail, detail);
        type(v, R.id.address_add_post, post);
        type(v, R.id.address_add_mobile, mobile);
    }

    @Test
    public void addressPageAddsEditsSetsDefaultAndDeletes() throws Exception {
        JSONObject u = wangwu(new JSONArray());
        final MainActivity main = addressPage("wangwu", "111111");
        // With no addresses saved, all five places are still free.
        assertEquals("已保存 0 个收货地址，还可以添加 5 个", ((TextView) view(main, R.id.address_tip)).getText().toString());

        view(main, R.id.address_add).performClick();
        MyDialog form = form();
        waitAreas(main, form.findViewById(R.id.btn_confirm).getRootView());
        choose(main, form.findViewById(R.id.btn_confirm).getRootView(), R.id.address_province, 1);   // 上海
        fill(form, "王五", "南京路1号", "200001", "13600000003");
        clickFor(form.findViewById(R.id.btn_confirm), "添加成功");
        // A successful save closes the form.
        assertFalse(form.isShowing());
        waitRunning(() -> ((ViewGroup) view(main, R.id.address_list)).getChildCount() == 1);
        assertTrue(texts(row(main, 0)).toString().contains("地址：上海上海市黄浦区南京路1号"));
        JSONObject saved = u.getJSONArray("ADDRESSES").getJSONObject(0);
        // The first address becomes the default, and the province choice brings along its first
        // city and that city's first district, 20101.
        assertEquals("1|20101", saved.getString("IS_DEFAULT") + "|" + saved.getString("DISTRICT_ID"));

        row(main, 0).findViewById(R.id.btn_edit).performClick();
        // Edit opens a new form, which form() then returns as the latest MyDialog.
        waitRunning(() -> form() != null && form().isShowing() && !loading(main));
        form = form();
        View v = form.findViewById(R.id.btn_confirm).getRootView();
        waitAreas(main, v);
        assertEquals("王五", ((EditText) v.findViewById(R.id.address_add_recevier)).getText().toString());
        assertEquals("黄浦区", ((java.util.Map<?, ?>) ((Spinner) v.findViewById(R.id.address_area)).getSelectedItem()).get("AREA_NAME"));
        choose(main, v, R.id.address_area, 1);   // 浦东新区
        type(v, R.id.address_add_detail, "世纪大道2号");
        clickFor(form.findViewById(R.id.btn_confirm), "编辑成功");
        waitRunning(() -> texts(row(main, 0)).toString().contains("上海市浦东新区世纪大道2号"));

        // Clicking default on the address that is already default clears it (IS_DEFAULT 0); a
        // second click sets it back.
        clickFor(row(main, 0).findViewById(R.id.btn_default), "设置成功.");
        assertEquals("0", u.getJSONArray("ADDRESSES").getJSONObject(0).getString("IS_DEFAULT"));
        // The list reloads after each change, so the row is looked up again before the next click.
        waitRunning(() -> !loading(main) && row(main, 0) != null);
        clickFor(row(main, 0).findViewById(R.id.btn_default), "设置成功.");
        assertEquals("1", u.getJSONArray("ADDRESSES").getJSONObject(0).getString("IS_DEFAULT"));
        waitRunning(() -> !loading(main) && row(main, 0) != null);

        row(main, 0).findViewById(R.id.btn_delete).performClick();
        // The wait is on the list emptying and the loading dialog closing, not on a toast.
        waitRunning(() -> ((ViewGroup) view(main, R.id.address_list)).getChildCount() == 0 && !loading(main));
        assertEquals(0, u.getJSONArray("ADDRESSES").length());
    }

    @Test
    public void addressFormChecksTheFiveLimitAndTheWayBackToSettlement() throws Exception {
        JSONArray five = new JSONArray();
        for (int i = 1; i <= 5; i++) {
            // Five addresses, the first one default, all in the same district, so the limit is
            // full.
            five.put(new JSONObject().put("ADDRESS_ID", "90" + i).put("IS_DEFAULT", i == 1 ? "1" : "0")
                    .put("RECEIVER", "R" + i).put("PROVINCE_ID", "2").put("CITY_ID", "201").put("DISTRICT_ID", "20101")
                    .put("ADDRESS_DETAIL", "南京东路" + i + "号").put("POSTCODE", "200001").put("MOBILE", "13700000000"));
        }
        JSONObject u = wangwu(five);
        final MainActivity main = addressPage("wangwu", "111111");
        assertEquals("已保存 5 个收货地址，还可以添加 0 个", ((TextView) view(main, R.id.address_tip)).getText().toString());
        assertFalse(view(main, R.id.address_add).isEnabled());

        // the form's checks, first failure first; nothing reaches the server
        u.getJSONArray("ADDRESSES").remove(4);
        // One address is removed from the Store and the page reopened, so the add button becomes
        // enabled again.
        PageController.getInstance().open("AddressPage", main, null);
        waitRunning(() -> view(main, R.id.address_add).isEnabled() && !loading(main));
        view(main, R.id.address_add).performClick();
        MyDialog form = form();
        waitAreas(main, form.findViewById(R.id.btn_confirm).getRootView());
        View ok = form.findViewById(R.id.btn_confirm);
        String[][] cases = {{"", "路1号", "200001", "13600000003", "请填写收货人!"},
                {"王五", "", "200001", "13600000003", "请填写详细地址!"},
                {"王五", "路1号", "020001", "13600000003", "请正确填写邮编!"},
                {"王五", "路1号", "200001", "", "请填写手机号!"},
                {"王五", "路1号", "200001", "23600000003", "请正确填写手机号!"}};
        // Each row breaks exactly one field, with the fields before it valid: an empty receiver,
        // an empty detail, a postcode starting with 0, an empty mobile, and a mobile starting with
        // 2.
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            clickFor(ok, c[4]);
            assertTrue(form.isShowing());
        }
        assertEquals(4, u.getJSONArray("ADDRESSES").length());
        form.findViewById(R.id.btn_cancle).performClick();
        assertFalse(form.isShowing());

        // sent back from settlement (no default address): setting one returns there, and only once
        main.isHasDefaultAddress = false;
        // Row 1 is the second address. With isHasDefaultAddress false, setting a default sends the
        // user back to the personal settings page and sets the flag again.
        clickFor(row(main, 1).findViewById(R.id.btn_default), "设置成功.");
        waitRunning(() -> main.currentPageId == R.layout.personal_set);
        assertTrue(main.isHasDefaultAddress);
        assertEquals("1", u.getJSONArray("ADDRESSES").getJSONObject(1).getString("IS_DEFAULT"));
        waitAreas(main, main.findViewById(R.id.main_frame));
        // Back on the address list the flag is now true, so setting another default stays on this
        // page and moves the default from row 1 to row 2.
        view(main, R.id.personal_address).performClick();
        waitRunning(() -> main.currentPageId == R.layout.address && !loading(main) && row(main, 2) != null);
        clickFor(row(main, 2).findViewById(R.id.btn_default), "设置成功.");
        waitRunning(() -> !loading(main) && row(main, 2) != null);
        assertEquals(R.layout.address, main.currentPageId);
        assertEquals("0|1", u.getJSONArray("ADDRESSES").getJSONObject(1).getString("IS_DEFAULT") + "|"
                + u.getJSONArray("ADDRESSES").getJSONObject(2).getString("IS_DEFAULT"));
    }

    @Test
    public void accountPageOpensByClassName() throws Exception {
        final MainActivity main = start();
        // Opened by its class name with null as the third argument; the page shows only its
        // heading and the no-information text.
        PageController.getInstance().open("AccountPage", main, null);
        assertEquals(R.layout.account, main.currentPageId);
        assertEquals(java.util.Arrays.asList(main.getString(R.string.account_info), main.getString(R.string.no_information)),
                texts(main.findViewById(R.id.main_frame)));
    }
}
