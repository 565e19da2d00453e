/*
 * Builds MainActivity from the app's own launcher intent, follows the activity it starts next to
 * LoginActivity, and checks that the login screen has both buttons, an empty account field and a
 * password field.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher intent starts MainActivity, which sends a logged-out user to LoginActivity. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensLoginWhenLoggedOut() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks the manifest's launcher entry first, so a wrong launcher target fails here rather
        // than inside buildActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // A logged-out app is the precondition for the hand-off to LoginActivity that the next
        // line follows.
        assertFalse(app.boolLogin);
        LoginActivity login = startNext(main, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.btnLogin));
        assertNotNull(login.findViewById(R.id.btnRegister));
        assertEquals("", ((EditText) login.findViewById(R.id.edAccount)).getText().toString());
        assertNotNull((EditText) login.findViewById(R.id.edPWD));
    }
}
