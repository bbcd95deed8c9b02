/*
 * Gives every test class a shared harness: a Robolectric runner that keeps the stub server's
 * classes outside the sandboxes, a server start before each class, and helpers that drive
 * MainActivity through its pages. Background work is tracked in three places: the app's
 * ThreadPoolManager executor, AsyncTask's pool and the main looper. waitFor polls a condition
 * while idling the looper, and settle waits until all three are quiet, so each test ends with no
 * reply in flight. The other helpers read views and toasts, hold back AsyncTasks, or reroute
 * connections for the length of one action.
 */
package com.cyvovo.tvclient;

import android.view.View;
import android.view.ViewGroup;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.util.ThreadPoolManager;

import com.cyvovo.stub.Store;
import com.cyvovo.stub.StubServer;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the tests: starts the stub server once per JVM and the app as a device would, and
 * waits on the main looper for what the background requests bring.
 */
@RunWith(AppTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    /**
     * Loads the stub server (and the org.json it shares with the tests) outside Robolectric's
     * sandboxes, so every test class, whatever its sandbox, reaches the one running stub.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Unacquired packages are loaded by the runner's own class loader, not by each
            // sandbox. The server's static state is then one copy for all test classes, and the
            // org.json objects read from Store are the same classes on both sides.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("com.cyvovo.stub").doNotAcquirePackage("org.json").build();
        }
    }

    @BeforeClass
    public static void stub() throws Exception {
        StubServer.startOnce();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that comes true on the
        // last pass still returns; a slow one fails after about 20 s instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first delivers the replies that background threads have posted, so the
            // condition sees their effect on the views.
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting");
            }
            // The pause lets background requests make progress between polls.
            Thread.sleep(20);
        }
    }

    /**
     * Waits until every request the app sent has been answered and the answers handled, so
     * that no late answer reaches the next step, or the next test.
     */
    public static void settle() throws Exception {
        // The private field "executor" is read by reflection, because settle needs the pool's
        // active count and queue. Renaming that field breaks every test through drain.
        Field field = ThreadPoolManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(ThreadPoolManager.getInstance());
        final ThreadPoolExecutor async = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All must hold at once. A reply posted just after the pools empty keeps the looper busy,
        // so the loop goes round again until it is handled.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && async.getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    @After
    public void drain() throws Exception {
        settle();
    }

    /** MainActivity with its left menu and first page loaded from the stub. */
    public static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu needs children and the gallery an adapter, which shows that both the menu reply
        // and the first-page reply have been handled.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.body_menu)).getChildCount() > 0
                && main.findViewById(R.id.gallery_flow) != null
                && ((android.widget.Gallery) main.findViewById(R.id.gallery_flow)).getAdapter() != null);
        settle();
        return main;
    }

    /** Signs in through the app's LoginPage as the given user, and waits for the page that asked. */
    public static void login(final MainActivity main, String user, String password) throws Exception {
        PageController.getInstance().open("LoginPage", main, null);
        ((EditText) main.findContentViewById(R.id.username)).setText(user);
        ((EditText) main.findContentViewById(R.id.password)).setText(password);
        main.findContentViewById(R.id.login).performClick();
        // Success means the stored user-name cookie is non-empty and the page has moved off the
        // login layout.
        waitFor(() -> !SharedFileUtil.getInstance(main).getCookie("COOKIE_USER_NAME").isEmpty()
                && main.currentPageId != R.layout.login);
        settle();
    }

    /** The stub's session of the app, named by its session cookie. */
    public static Store.Session session(MainActivity main) {
        return Store.get().session(SharedFileUtil.getInstance(main).getCookie("COOKIE_SESSION_ID"));
    }

    /** The text of a view of the page shown now. */
    public static String text(MainActivity main, int id) {
        return ((TextView) main.findContentViewById(id)).getText().toString();
    }

    public static void click(MainActivity main, int id) {
        main.findContentViewById(id).performClick();
    }

    /** Runs the action with the AsyncTasks it starts held back, and returns them to be run by hand. */
    public static List<Runnable> holdingTasks(Runnable action) {
        List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask that would be executed is appended to held instead, in start order.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            action.run();
        } finally {
            // Resetting in finally brings the normal executor back even if the action throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return held;
    }

    /** Runs the action with every connection sent to a closed port: the server can't be reached. */
    public static void unreachable(Callable<?> action) throws Exception {
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI is sent through an HTTP proxy on port 1 of the loopback address, which
                // normally has no listener, so each connection attempt fails.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            action.call();
        } finally {
            // The saved selector is put back even when the action throws.
            ProxySelector.setDefault(saved);
        }
    }

    /** The text of the latest toast. */
    public static String toast() {
        // String.valueOf turns a missing toast into "null", so comparisons with expected text fail
        // instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // EditTexts and buttons count as TextViews too. Hidden views and empty texts are skipped,
        // and the depth-first walk keeps layout order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
