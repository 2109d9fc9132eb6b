/*
 * Robolectric tests of sign-in and of what Startup does with a stored token. Signing in through
 * Startup's form saves the token both in preferences and in the app's database, and the home
 * screen then sends that token as a Bearer header. An empty number is refused on the device
 * without any request. A stored token sends Startup straight to mainTabBar_home. A token the
 * backend doesn't know ends the home screen at Startup, with the saved token and name cleared.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;

import ir.zenmelio.fiberman.attr.database.StoreDataHelper;
import ir.zenmelio.fiberman.startup.Startup;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTest {

    @Test
    public void signInOpensHomeWhoseRequestsCarryTheToken() {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        ((EditText) startup.findViewById(R.id.startup_input_mobile)).setText("09121234567");
        startup.findViewById(R.id.startup_btn_signIn).performClick();
        await(startup::isFinishing);

        String token = context().getSharedPreferences("Auth_1", 0).getString("access_token", null);
        assertEquals("09121234567", context().getSharedPreferences("userDetails_1", 0).getString("user_loggedName", null));
        StoreDataHelper storeData = new StoreDataHelper(context());
        storeData.openDatabase();
        // The database row must hold the same token as the preferences, with the type Bearer that
        // the backend's sign-in reply gives.
        Cursor row = storeData.db.rawQuery("select acess_token, token_type from acessToken", null);
        assertTrue(row.moveToFirst());
        assertEquals(token, row.getString(0));
        assertEquals("Bearer", row.getString(1));
        row.close();
        storeData.close();

        next(startup, mainTabBar_home.class);
        // The backend logs each request as "METHOD path | Authorization | Firebase-Token", so this
        // matches a home-init call whose Authorization header is "Bearer " plus the token.
        await(() -> backend.requests.stream().anyMatch(r -> r.startsWith("GET /2.0/app/home-init | Bearer " + token + " |")));
    }

    @Test
    public void anEmptyNumberIsRefused() {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        startup.findViewById(R.id.startup_btn_signIn).performClick();
        await(() -> texts(startup).contains("شماره تلفن همراه را وارد کنید"));
        assertTrue(backend.requests.isEmpty());
        assertFalse(startup.isFinishing());
    }

    @Test
    public void aStoredTokenSkipsSignIn() throws Exception {
        signIn("09121234567");
        // Drops the requests made by signIn, so the check below shows that Startup itself made
        // none.
        backend.requests.clear();
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        assertTrue(startup.isFinishing());
        assertEquals(mainTabBar_home.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void anUnknownTokenEndsAtStartupWithTheDataCleared() throws Exception {
        signIn("09121234567");
        // Replaces the stored token with one the backend never issued. Its session lookup then
        // fails and every authorised call is answered with 401.
        context().getSharedPreferences("Auth_1", 0).edit().putString("access_token", "revoked").commit();
        Robolectric.buildActivity(Startup.class).setup();
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        // The 401 from home-init makes the home screen finish and start Startup, which the asserts
        // below check along with the cleared preferences.
        await(home::isFinishing);

        assertEquals(Startup.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(context().getSharedPreferences("Auth_1", 0).getString("access_token", null));
        assertNull(context().getSharedPreferences("userDetails_1", 0).getString("user_loggedName", null));
    }
}
