package com.Valrilor.funnyfaceeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open and read by assertSharesPhoto.
     */
    private File photo;

    // Installs apps that take ACTION_SEND of image/*, in the order the package manager lists them
    private SaveActivity open(String... packages) throws Exception {
        // Each fake app is registered for this action and type, so only a matching query finds
        // them.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        for (String packageName : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            // assertSharesPhoto expects this component name: the package plus ".Share".
            info.activityInfo.name = packageName + ".Share";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = packageName;
            // The label equals the package name, so slot labels can be compared with package
            // names.
            info.nonLocalizedLabel = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
        }
        photo = Editor.picture(folder.newFile("saved.jpg"), 320, 240, Bitmap.CompressFormat.JPEG);
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .setData(Uri.parse(photo.getPath()));
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        Editor.idle();
        return activity;
    }

    private static String label(SaveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A null package means the plain chooser, whose share intent names no component.
     */
    private void assertSharesPhoto(Intent chooser, String packageName) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
        if (packageName == null) {
            assertNull(share.getComponent());
        } else {
            assertEquals(new ComponentName(packageName, packageName + ".Share"), share.getComponent());
        }
    }

    @Test
    public void preferredAppsComeFirstInTheirOrder() throws Exception {
        // Facebook, WhatsApp and Twitter fill the three slots in that order, whatever order they
        // were installed in; the two other apps are left out.
        SaveActivity activity = open("com.example.notes", "com.twitter.android", "com.whatsapp",
                "com.example.gallery", "com.facebook.katana");

        assertEquals("com.facebook.katana", label(activity, R.id.tvshare1));
        assertEquals("com.whatsapp", label(activity, R.id.tvshare2));
        assertEquals("com.twitter.android", label(activity, R.id.tvshare3));
    }

    @Test
    public void showsThePhotoAndSharesItWithTheTappedApp() throws Exception {
        // Only one preferred app is present here: it takes the first slot, and the other apps fill
        // the rest in the order they were listed.
        SaveActivity activity = open("com.example.notes", "com.pinterest", "com.example.gallery");

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivsharephoto)).getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals("com.pinterest", label(activity, R.id.tvshare1));
        assertEquals("com.example.notes", label(activity, R.id.tvshare2));
        assertEquals("com.example.gallery", label(activity, R.id.tvshare3));

        // Tapping the second slot shares with the app shown in it.
        activity.findViewById(R.id.ivshare2).performClick();

        assertSharesPhoto(shadowOf(activity).getNextStartedActivity(), "com.example.notes");
    }

    @Test
    public void moreOpensThePlainChooserAndTheCrossCloses() throws Exception {
        SaveActivity activity = open("com.example.notes");

        activity.findViewById(R.id.ivsharemore).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertSharesPhoto(chooser, null);
        // The plain chooser is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Editor.close((Toolbar) activity.findViewById(R.id.toolbar));
        assertTrue(activity.isFinishing());
    }
}
