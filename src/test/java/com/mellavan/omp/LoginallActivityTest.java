package com.mellavan.omp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginallActivityTest {

    @Test
    public void launcherOffersBothLoginsAndStartsTheChosenOne() {
        assertChoiceStarts(R.id.goTY, "统一登录", LogintyActivity.class);
        assertChoiceStarts(R.id.goZH, "账号短信登录", LoginActivity.class);
    }

    private void assertChoiceStarts(int id, String label, Class<?> screen) {
        LoginallActivity activity = Robolectric.buildActivity(LoginallActivity.class).setup().get();
        CardView card = activity.findViewById(id);
        assertEquals(label, ((TextView) card.getChildAt(0)).getText().toString());
        card.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
