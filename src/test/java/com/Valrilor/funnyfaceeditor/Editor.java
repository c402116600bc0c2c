package com.Valrilor.funnyfaceeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.ImageButton;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: a picture on disk, the editor opened on it as a gallery would, touches and list items. */
public class Editor {
    /**
     * The picture is a solid 0xff336699 at quality 100. The tests look for that colour after
     * loading and saving.
     */
    public static File picture(File file, int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(format, 100, out);
        out.close();
        return file;
    }

    public static EditActivity open(File file) {
        // ACTION_EDIT with a file URI is how a gallery app opens the editor.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(file));
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Runs work posted to the main looper, such as loading the picture, before the activity is
        // returned.
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tags (asset paths or colours) of the items that the list shows. */
    public static List<Object> items(RecyclerView list) {
        idle();
        List<Object> tags = new ArrayList<>();
        // Only child views that are laid out are counted, not the adapter's full item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            tags.add(list.getChildAt(i).getTag());
        }
        return tags;
    }

    /** Sends one touch event to the activity at window coordinates. */
    public static void touch(EditActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Taps the toolbar's navigation button (the X). */
    public static void close(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton directly in the toolbar is clicked, on the assumption that the
            // navigation X is the only one.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    public static void tap(EditActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }
}
