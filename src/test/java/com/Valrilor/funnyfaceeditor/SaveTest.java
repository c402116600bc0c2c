/*
 * Tests saving from EditActivity's crop menu item. With WRITE_EXTERNAL_STORAGE granted, the photo
 * is written as a JPEG to Pictures/AppConfig.saveFolder, added to MediaStore, and SaveActivity is
 * started. Without the permission, a request with code 102 comes first, or a rationale dialog when
 * the platform asks for one. The save finishes asynchronously, so startedActivity polls for the
 * started activity. A file standing where the folder should be ends in a toast instead.
 */
package com.Valrilor.funnyfaceeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.Valrilor.funnyfaceeditor.util.AppConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EditActivity activity;

    @Before
    public void openPhoto() throws Exception {
        // Storage is reported as mounted in every test, so only permission and folder problems are
        // exercised.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Editor.open(Editor.picture(folder.newFile("photo.png"), 320, 240, Bitmap.CompressFormat.PNG));
    }

    /**
     * The crop menu item is what starts the save.
     */
    private void tapSave() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_crop, 0);
    }

    // Lets the save task finish; the activity it starts, if any
    private Intent startedActivity() throws InterruptedException {
        // Up to 100 rounds of running the main looper and waiting 20 ms, about two seconds in all,
        // because the save finishes off the main thread. Returns null if nothing was started in
        // that time.
        for (int i = 0; i < 100; i++) {
            Editor.idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    }

    @Test
    public void saveWritesJpegOfThePhotoToTheGalleryAndOpensTheShareScreen() throws Exception {
        grant();

        tapSave();
        Intent started = startedActivity();

        assertEquals(SaveActivity.class.getName(), started.getComponent().getClassName());
        File saved = new File(started.getData().getPath());
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        assertEquals(new File(pictures, AppConfig.saveFolder), saved.getParentFile());
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(saved);
        in.read(head);
        in.close();
        // 0xFF 0xD8 opens every JPEG, so the file is JPEG data whatever its name.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, head);
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(320, photo.getWidth());
        assertEquals(240, photo.getHeight());
        // The blue byte of 0xff336699 is 0x99; the tolerance of 8 allows for JPEG loss.
        assertEquals(0x99, photo.getPixel(160, 120) & 0xff, 8);

        ShadowContentResolver.InsertStatement insert =
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(saved.getPath(), values.getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void withoutPermissionItIsRequestedAndGrantingItSaves() throws Exception {
        tapSave();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, a request with code 102 for exactly this permission is made.
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[]{PERMISSION}, request.requestedPermissions);
        // The shadow records the permission request as a started activity, so this is what the
        // poll finds first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, startedActivity().getAction());

        grant();
        // After the grant, delivering the result to the activity resumes the save, which ends in
        // SaveActivity.
        activity.onRequestPermissionsResult(102, new String[]{PERMISSION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(SaveActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void rationaleDialogComesFirstAndItsOkAsksForThePermission() {
        // When a rationale is wanted, the dialog must come before any permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);

        tapSave();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is requested while the dialog is only showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.permission_title_rationale),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.permission_write_storage_rationale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // OK in the dialog leads to the same request code 102.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editor.idle();

        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void unwritableFolderShowsToast() throws Exception {
        grant();
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        // A file where the folder should be: nothing can be written in it
        new File(pictures, AppConfig.saveFolder).createNewFile();

        tapSave();

        // On failure, no screen is started and a fixed error toast is shown.
        assertNull(startedActivity());
        assertEquals("Couldn't save photo, error", ShadowToast.getTextOfLatestToast());
    }
}
