package pt.telnotec.accesscontrolapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.telnotec.accesscontrolapp.activities.LoginActivity;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(a.findViewById(R.id.username));
    }
}
