/*
 * Runs the app without a test's assertions, from its first screen along the chain of activities it
 * starts, then prints where it ended and saves a rendering of that screen. start reads each hop
 * from Robolectric's record of started intents. collectTexts walks the final window's view tree
 * depth first, and the bitmap is drawn from the same decor view.
 */
package com.solrodor.walkingchallenge.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodor.testsupport.AppTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does, not a test: README's start command runs it. With the
 * backend stand-in listening, MainActivity is launched with the app's own Application and each
 * screen it hands on to is launched in turn; the screen reached is reported (activity and visible
 * texts) and drawn to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        backend();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most ten hops, so a chain of screens that keep starting one another still ends; each
        // hop takes one recorded intent and builds the activity class it names.
        for (int hops = 0; hops < 10; hops++) {
            // The condition is already true, so this waits no longer than waitFor's first check
            // before the next intent is read.
            waitFor(() -> true);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null) {
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        waitFor(() -> true);

        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen reached: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        for (String text : texts) {
            System.out.println("  " + text);
        }

        // The 360dp by 640dp xhdpi qualifiers scale by 2, so a full-window decor view measures 720
        // by 1280 pixels; NATIVE graphics mode lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, so texts inside invisible containers
        // are not reported.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field reports its hint instead, so unfilled inputs still show what they ask
            // for.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
