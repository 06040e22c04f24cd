package com.zenmevik;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part when the app is started from README: starts MainActivity, delivers each
 * notification of -Dnotifications ("pkg|title|text;pkg|title|text") to NotificationService as the
 * system would, prints what was spoken, and saves a PNG of each tab under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        stub.StubServer server = null;
        if (System.getProperty("zenmevik.server") == null) {
            server = stub.StubServer.start(8765);
            System.setProperty("zenmevik.server", server.url());
        }
        // A device has an ANDROID_ID; Robolectric's has none until the host gives it one.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "start0device0id1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        String list = System.getProperty("notifications", "");
        int id = 1;
        for (String entry : list.split(";")) {
            String[] f = entry.split("\\|", 3);
            if (f.length < 3) continue;
            Notification n = new Notification.Builder(activity, "start")
                    .setContentTitle(f[1]).setContentText(f[2]).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
            service.onNotificationPosted(new StatusBarNotification(f[0], f[0], id++, null, Process.myUid(), 0, n,
                    Process.myUserHandle(), null, System.currentTimeMillis()));
            waitForIdle();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            String spoken = tts == null ? null : shadowOf(tts).getLastSpokenText();
            System.out.println("通知 " + f[0] + " 「" + f[1] + " " + f[2] + "」 → "
                    + (spoken == null ? "未播报" : "播报：" + spoken));
            if (tts != null) shadowOf(tts).clearLastSpokenText();
        }
        String[] tabs = {"history", "keywords", "settings"};
        int[] ids = {R.id.tab_history, R.id.tab_keywords, R.id.tab_settings};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(ids[i]).performClick();
            waitForIdle();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/start-" + tabs[i] + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("截图：" + file);
        }
        controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    private static void waitForIdle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
