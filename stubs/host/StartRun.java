// Start command (README "Start"): plays the host's part for one start of the app under Robolectric. It brings
// up the backend stand-in and points the app at it, gives the device a "com.google" account, the permissions
// and a location, then starts the launcher pro.main.StartActivity and lets the app run on its own, following
// the activities it starts. Like a user it accepts the terms-of-use dialog when the app shows it. At the end it
// saves a screenshot of the screen reached (target/start-screen.png) and its visible texts plus the route
// (target/start-texts.txt).

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierpro.main.StartActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    private final List<String> route = new ArrayList<>();
    private ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start();
        server.pointAppAt(app);
        AccountManager.get(app).addAccountExplicitly(new Account("nutzer@example.com", "com.google"), null, null);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5413);
        here.setLongitude(9.9158);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class);
        Activity current = start(launch);
        Dialog lastDialog = null;
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            quiet++;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
                lastDialog = dialog;
                quiet = 0;
                route.add("Dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
                View accept = dialog.findViewById(R.id.dialogTermsofuseAccept);
                if (accept != null) {
                    route.add("(Nutzungsbedingungen angenommen)");
                    accept.performClick();
                }
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                quiet = 0;
                current = start(next);
            }
        }

        File out = new File(System.getProperty("start.out", "target"));
        out.mkdirs();
        Bitmap screen = draw(current.getWindow().getDecorView(), null);
        List<String> visible = texts(current.getWindow().getDecorView());
        if (lastDialog != null && lastDialog.isShowing()) {
            screen = draw(lastDialog.getWindow().getDecorView(), screen);
            visible.addAll(texts(lastDialog.getWindow().getDecorView()));
        }
        try (FileOutputStream png = new FileOutputStream(new File(out, "start-screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder report = new StringBuilder("Weg:\n");
        for (String step : route) report.append("  ").append(step).append('\n');
        report.append("Bildschirm: ").append(current.getClass().getName())
                .append(current.isFinishing() ? " (beendet)" : "").append('\n');
        for (String text : visible) report.append("  ").append(text).append('\n');
        Files.write(new File(out, "start-texts.txt").toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(report);
    }

    private Activity start(Intent intent) {
        route.add("Activity: " + intent.getComponent().getClassName());
        // As on a device, the screen left goes to the background before the next one comes up.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop();
        }
        controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        Activity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view drawn over the given picture (or alone), the same size as the picture when given. */
    private static Bitmap draw(View view, Bitmap under) {
        int width = under != null ? under.getWidth() : Math.max(view.getWidth(), 1);
        int height = under != null ? under.getHeight() : Math.max(view.getHeight(), 1);
        Bitmap bitmap = under != null ? under : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
        view.draw(canvas);
        return bitmap;
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (!view.isShown()) return result;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
