/*
 * Base class for the Robolectric tests. Each test gets its own Backend, started before it and
 * stopped after it, and the after step also clears two process-wide singletons. Subclasses drive
 * screens by pumping the main looper until a condition holds, following started intents into new
 * activities, and reading visible texts; they can also sign in directly over HTTP.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import example.backend.Backend;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against the backend stand-in, which each test starts with a fresh state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        // Glide and the snackbar queue are one per process: they would keep this test's
        // unfinished loads and its snackbar, whose timeout the next test's looper never runs.
        forget(Glide.class, "glide");
        forget(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager");
    }

    private static void forget(Class<?> owner, String singleton) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, so the name must match
        // the private static field exactly, or the call fails with NoSuchFieldException.
        Field field = owner.getDeclaredField(singleton);
        field.setAccessible(true);
        // A static field is set with a null receiver.
        field.set(null, null);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one, until done holds while the
     * app's requests go and come back.
     */
    protected static void await(BooleanSupplier done) {
        // Fifteen seconds of real time, not looper time, bound the wait; past that the test fails
        // with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advancing the looper by 10 ms runs posted tasks and due timers, while the real sleep
            // below gives network threads time to deliver their responses to it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in at the backend as the sign-in screen does and keeps the token; returns it. */
    protected String signIn(String mobile) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://core.isp.example/access/token").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("mobile", mobile).toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter matches only the start of input, so next returns the whole body as one
        // token.
        String token = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("access_token");
        // commit writes synchronously, so the token is in place before the test builds any
        // activity.
        context().getSharedPreferences("Auth_1", 0).edit().putString("access_token", token).commit();
        context().getSharedPreferences("userDetails_1", 0).edit().putString("user_loggedName", mobile).commit();
        return token;
    }

    /** Opens the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building with the same intent passes its extras on, so the new screen gets what the old
        // one put in it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Every text that the view and its children show, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty texts are skipped, and the walk is depth-first, with a parent's text before its
        // children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
