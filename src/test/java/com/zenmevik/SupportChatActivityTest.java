package com.zenmevik;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import static com.zenmevik.SettingsFragmentTest.clip;
import static com.zenmevik.SettingsFragmentTest.press;
import static com.zenmevik.SettingsFragmentTest.waitFor;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SupportChatActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void clearServer() {
        System.clearProperty("zenmevik.server");
    }

    private static RecyclerView list(SupportChatActivity a) {
        return a.findViewById(R.id.recycler_messages);
    }

    /** Row pos of the chat, laid out tall enough to hold every row. */
    private static View row(SupportChatActivity a, int pos) {
        RecyclerView rv = list(a);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Sends a question and returns the reply's row. */
    private static View ask(SupportChatActivity a, String question) throws InterruptedException {
        int n = list(a).getAdapter().getItemCount();
        ((EditText) a.findViewById(R.id.input_message)).setText(question);
        a.findViewById(R.id.btn_send).performClick();
        waitFor(() -> list(a).getAdapter().getItemCount() == n + 2);
        assertEquals(question, text(row(a, n), R.id.text_user));
        return row(a, n + 1);
    }

    @Test
    public void askRateClearAndContactHuman() throws Exception {
        stub.StubServer server = stub.StubServer.start(0);
        System.setProperty("zenmevik.server", server.url());
        ActivityController<SupportChatActivity> c = Robolectric.buildActivity(SupportChatActivity.class).setup();
        SupportChatActivity act = c.get();
        assertEquals(1, list(act).getAdapter().getItemCount());
        assertTrue(text(row(act, 0), R.id.text_assistant).startsWith("您好，我是小i通知智能客服"));
        assertEquals(View.GONE, row(act, 0).findViewById(R.id.feedback_bar).getVisibility());

        View reply = ask(act, "怎么开权限");
        assertTrue(text(reply, R.id.text_assistant).startsWith("请在手机系统设置的「通知使用权」里打开小i通知"));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.feedback_bar).getVisibility());
        reply.findViewById(R.id.btn_thumbs_up).performClick();

        // The rating stays after the page is recreated.
        act = c.recreate().get();
        View rated = row(act, 2).findViewById(R.id.btn_thumbs_up);
        assertEquals("👍 已赞", ((TextView) rated).getText().toString());
        assertFalse(rated.isEnabled());

        // A reply that arrives after the page is recreated shows on the new page and is kept.
        CountDownLatch hold = new CountDownLatch(1);
        Field worker = SupportChatActivity.class.getDeclaredField("executor");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).execute(() -> {
            try { hold.await(); } catch (InterruptedException ignored) {}
        });
        ((EditText) act.findViewById(R.id.input_message)).setText("怎么加规则");
        act.findViewById(R.id.btn_send).performClick();
        SupportChatActivity reopened = c.recreate().get();
        hold.countDown();
        waitFor(() -> list(reopened).getAdapter().getItemCount() == 5);
        assertEquals(5, list(reopened).getAdapter().getItemCount());
        act = c.recreate().get();
        assertEquals(5, list(act).getAdapter().getItemCount());

        View human = ask(act, "转人工").findViewById(R.id.btn_contact_human);
        assertEquals(View.VISIBLE, human.getVisibility());
        human.performClick();
        assertEquals("demo_support_wx", clip(ctx));

        String session = ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).getString("support_session_id", "");
        act.findViewById(R.id.btn_clear_chat).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list(act).getAdapter().getItemCount());
        assertNotEquals(session, ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).getString("support_session_id", ""));
        server.stop();

        View failed = ask(act, "怎么开权限");
        assertEquals("网络异常，请稍后重试；紧急问题请添加客服微信 demo_support_wx", text(failed, R.id.text_assistant));
        assertEquals(View.GONE, failed.findViewById(R.id.feedback_bar).getVisibility());
    }
}
