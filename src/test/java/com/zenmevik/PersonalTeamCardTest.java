package com.zenmevik;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PersonalTeamCardTest {

    @Test
    public void teamCardStaysUntouchedInPersonalEdition() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.findViewById(R.id.tab_settings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, act.findViewById(R.id.card_team).getVisibility());
        assertEquals("", ((TextView) act.findViewById(R.id.tv_team_status)).getText().toString());
        assertFalse(act.findViewById(R.id.btn_team_create).performClick());
    }
}
