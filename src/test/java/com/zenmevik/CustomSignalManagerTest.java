package com.zenmevik;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.history.DelayedNotifyTask;
import app.history.ResourceIds;
import app.history.SpeechRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomSignalManagerTest {
    @ClassRule
    public static final StubServerRule stubServer = new StubServerRule();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts NotificationService as the system does: its AiFilterEngine syncs the custom types. */
    private AiFilterEngine startSynced() throws Exception {
        AiFilterEngine engine = Robolectric.buildService(NotificationService.class).create().get().aiEngine;
        for (int i = 0; i < 200 && engine.signalManager.getSignalTypes().isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        return engine;
    }

    @Test
    public void syncedCustomSignalMatchesAndIsOfferedInRules() throws Exception {
        SpeechRule rule = new SpeechRule("r-refund", "售后");
        rule.setUseSignal(true);
        rule.setSignals(Collections.singleton("custom_refund"));
        new RulesManager(ctx).addRule(rule);
        SpeechRule money = new SpeechRule("r-money", "金额");
        money.setUseSignal(true);
        money.setSignals(Collections.singleton("money"));
        new RulesManager(ctx).addRule(money);
        SpeechRule parcel = new SpeechRule("r-parcel", "快件");
        parcel.setUseSignal(true);
        parcel.setSignals(Collections.singleton("express"));
        new RulesManager(ctx).addRule(parcel);
        AiFilterEngine engine = startSynced();

        RulesManager rules = new RulesManager(ctx);
        assertEquals("r-refund", rules.findMatchingRules("客户申请退款，请尽快处理", engine).get(0).rule.getId());
        assertEquals("r-money", rules.findMatchingRules("收款到账100元", engine).get(0).rule.getId());
        assertTrue(rules.findMatchingRules("今天天气不错", engine).isEmpty());
        // Latin code words match in the case they are written.
        assertEquals("r-parcel", rules.findMatchingRules("您的SF1234567890已发出", engine).get(0).rule.getId());
        CustomSignalManager signals = new CustomSignalManager(ctx);
        assertTrue(Arrays.asList(SpeechRule.allKeywords(signals)).contains("custom_refund"));
        assertTrue(Arrays.asList(SpeechRule.allLabels(signals)).contains("🔖 退款售后"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_keywords).performClick();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = main.findViewById(ResourceIds.recyclerRules);
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(ResourceIds.ruleSummary)).getText().toString().contains("🔍退款售后"));
    }

    @Test
    public void secondSyncWithinIntervalAsksNothing() throws Exception {
        startSynced();
        new CustomSignalManager(ctx).syncIfStale();
        assertTrue(shadowOf(getMainLooper()).isIdle());
    }

    @Test
    public void delayedSyncReportsToItsListener() throws Exception {
        int[] types = {-2};
        new DelayedNotifyTask(new CustomSignalManager(ctx), (synced, code) -> types[0] = synced ? code : -1).run();
        for (int i = 0; i < 200 && types[0] == -2; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(new CustomSignalManager(ctx).getSignalTypes().size(), types[0]);
        assertTrue(types[0] > 0);
    }
}
