/*
 * One test that walks the sign-in flow on screen. It builds Startup and captures it, enters the
 * mobile number and presses sign in, then waits until Startup finishes itself. It then opens the
 * activity that Startup started and captures the home tab once its menus are visible. show prints
 * every visible text and writes a numbered PNG of the window.
 */
package ir.zenmelio.fiberman;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import ir.zenmelio.fiberman.startup.Startup;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the app at Startup against the backend stand-in, signs in with
 * the number given as -Dmobile, reaches the home tab, and for each screen prints its texts and
 * saves a screenshot under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTest {

    private int screens;

    private void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + " ==");
        for (String text : texts(activity))
            System.out.println("  " + text);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Transparent parts of the window come out white in the PNG rather than see-through.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // The counter is incremented before use, so files are numbered in call order, as
        // 1-startup.png and then 2-home.png.
        File file = new File("target/screens", ++screens + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }

    @Test
    public void run() throws Exception {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        show("startup", startup);
        ((EditText) startup.findViewById(R.id.startup_input_mobile)).setText(System.getProperty("mobile", "09121234567"));
        startup.findViewById(R.id.startup_btn_signIn).performClick();
        // Startup finishes only in openHome, after the sign-in response is stored, so this wait
        // also shows the sign-in worked.
        await(startup::isFinishing);

        mainTabBar_home home = next(startup, mainTabBar_home.class);
        await(() -> home.findViewById(R.id.menusContainer).getVisibility() == View.VISIBLE);
        show("home", home);
    }
}
