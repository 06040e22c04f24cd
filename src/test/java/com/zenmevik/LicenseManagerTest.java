package com.zenmevik;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void clearServer() {
        System.clearProperty("zenmevik.server");
    }

    private Boolean check(LicenseManager lm) throws Exception {
        Boolean[] valid = new Boolean[1];
        lm.checkLicense((v, expire) -> valid[0] = v);
        for (int i = 0; i < 200 && valid[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return valid[0];
    }

    @Test
    public void refusalIsCachedFiveMinutesThenAskedAgain() throws Exception {
        stub.StubServer s = stub.StubServer.start(0);
        System.setProperty("zenmevik.server", s.url());
        LicenseManager lm = new LicenseManager(ctx);
        assertFalse(check(lm));
        assertEquals("not_found", lm.getReason());
        s.stop();
        // Server gone: within five minutes the cached refusal answers without asking.
        System.setProperty("zenmevik.server", "http://127.0.0.1:1");
        assertFalse(check(lm));
        assertEquals("", lm.getLastError());
        ctx.getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE).edit()
                .putLong("last_check_ts", System.currentTimeMillis() - 301000).apply();
        assertFalse(check(lm));
        assertTrue(lm.getLastError().contains("ConnectException"));
    }
}
