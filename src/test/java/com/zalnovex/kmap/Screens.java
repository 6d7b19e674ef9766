package com.zalnovex.kmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the screen tests share: background tasks run on call, typing, and reading views. */
public final class Screens {
    static PausedExecutorService background;

    /** From now on an AsyncTask's background work waits for {@link #finish()}. */
    public static void holdBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the held background work and the main looper until neither has anything left. */
    public static void finish() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** Lets the drawer the activity opened slide in, drawing frames as a device would. */
    public static void slideDrawer(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        finish();
    }

    /** Opens the map as the app does, with the intent a screen started, and lets it solve. */
    public static ActivityController<MapActivity> openMap(Intent intent) {
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        finish();
        return map;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** 0s and 1s, e.g. "0110". */
    public static String bits(boolean[] values) {
        String s = "";
        for (boolean b : values)
            s += b ? "1" : "0";
        return s;
    }

    /** The value column of each row the table shows, e.g. "01d0". */
    public static String rows(RecyclerView table) {
        table.measure(0, 0);
        table.layout(0, 0, 1000, 100000);
        String values = "";
        for (int i = 0; i < table.getChildCount(); i++)
            values += ((TextView) table.getChildAt(i).findViewById(R.id.value)).getText().toString().trim();
        return values;
    }

    /** Taps the value of the table's row. */
    public static void tapRow(RecyclerView table, int row) {
        rows(table);
        table.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.value).performClick();
    }
}
