/*
 * Starts the app's Launcher under Robolectric with the stub server up, runs the queued main-thread
 * work, and reports the first screen. Without a dialog it only says the game starts; otherwise it
 * prints the dialog's title, texts and buttons, and renders the dialog's window into a 1080 × 1920
 * PNG. Native graphics mode makes the saved image hold real drawn pixels.
 */
package com.welmelin.bbrr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StubServer;

/**
 * The start command (README): launches Launcher the way Android's launcher does, with the local
 * stand-in server running, prints what the first screen shows and saves it as target/first-screen.png.
 * Left out of the test run; started with -Dtest=LauncherStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // The component is named explicitly, as a home-screen launch names it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.welmelin.bbrr", Launcher.class.getName());
        Launcher launcher = Robolectric.buildActivity(Launcher.class, intent).setup().get();
        // Runs what the activity posted to the main thread, which is where the dialog gets shown.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== first screen of " + launcher.getPackageName() + " ==");
        if (dialog == null) {
            System.out.println("(no dialog: the policy was accepted before; the game starts at once)");
            return;
        }
        System.out.println("[dialog] " + shadowOf(dialog).getTitle());
        printTexts(dialog.getWindow().getDecorView());
        // Positive and then negative button; their texts are printed here because printTexts
        // leaves buttons out.
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            Button button = dialog.getButton(which);
            System.out.println("[button] " + button.getText());
        }

        int width = 1080, height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        View decor = dialog.getWindow().getDecorView();
        // The dialog gets the screen width less 120 pixels and at most the screen height, and is
        // then laid out at its measured size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width - 120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        // Centres the dialog: 60 pixels in from the left, half of the 120 taken off the width, and
        // (1920 − h) / 2 from the top, so a dialog 800 high starts at 560.
        canvas.translate(60, (height - decor.getMeasuredHeight()) / 2f);
        decor.draw(canvas);
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first in child order, printing every non-empty text that is not a
     * button.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) {
            System.out.println("[text] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
