package com.cyvovo.tvclient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class AccountScratchTest extends AppTest {
    static Object timer(MainActivity main) throws Exception {
        java.lang.reflect.Field f = main.fragment.getClass().getDeclaredField("timer");
        f.setAccessible(true);
        return f.get(main.fragment);
    }
    @Test
    public void probe() throws Exception {
        MainActivity main = startMain();
        System.out.println("PROBE after start timer=" + timer(main) + " attached=" + main.findViewById(R.id.gallery_flow).isAttachedToWindow());
        ShadowLooper.idleMainLooper();
        System.out.println("PROBE after idle timer=" + timer(main));
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("PROBE after 20ms timer=" + timer(main));
        long t = System.currentTimeMillis();
        while (System.currentTimeMillis() - t < 7000) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        System.out.println("PROBE after 7s");
    }
}
