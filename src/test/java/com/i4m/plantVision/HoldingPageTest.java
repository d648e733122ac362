package com.i4m.plantVision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoldingPageTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void userButtonSavesUserDetails() {
        holdingPage page = Robolectric.setupActivity(holdingPage.class);
        page.findViewById(R.id.userButton).performClick();
        userPage user = Robolectric.buildActivity(userPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) user.findViewById(R.id.usernameEditText)).setText("grower");
        ((EditText) user.findViewById(R.id.passwordEditText)).setText("secret");
        user.findViewById(R.id.saveButton).performClick();
        assertEquals("grower", prefs().getString("user", ""));
        assertEquals("secret", prefs().getString("pass", ""));
        assertTrue(user.isFinishing());
    }
}
