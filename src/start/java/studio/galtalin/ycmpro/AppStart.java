/*
 * Runs the app once under Robolectric to capture its first screen. It starts YouTubeStandIn with
 * the sample JSON, points the app at it through two system properties, builds
 * ChannelManagerActivity and lets its work settle. It then prints every visible text and saves the
 * drawn window as a PNG. YouTubeStandIn is stopped in finally even when a step fails.
 */
package studio.galtalin.ycmpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import studio.galtalin.ycmpro.stubs.YouTubeStandIn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches ChannelManagerActivity under Robolectric (the app's host here)
 * against the YouTube stand-in of stubs/ serving stubs/sample-data.json, prints the texts on
 * screen and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so this must run from the folder that
        // holds stubs/.
        YouTubeStandIn standIn = YouTubeStandIn.start(new String(
                Files.readAllBytes(Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8));
        // Set before the activity is built, because setup may already start requests.
        System.setProperty("ycm.api_root_url", standIn.rootUrl());
        System.setProperty("ycm.channel_page_url", standIn.channelPageUrl());
        try {
            ChannelManagerActivity activity = Robolectric.buildActivity(ChannelManagerActivity.class)
                    .setup().get();
            // Twenty rounds of running the main looper and sleeping 50 ms give background threads
            // about a second to finish and post their results to the screen.
            for (int i = 0; i < 20; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== On screen ==");
            printTexts(root);
            // NATIVE graphics mode lets draw produce real pixels; the size is the decor view's
            // after setup laid it out. The target folder must already exist for the file to be
            // written.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: target/start-screen.png ==");
        } finally {
            standIn.stop();
        }
    }

    /**
     * Walks the tree depth first, skips any view that is not VISIBLE together with its children,
     * and prints only non-empty texts.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
