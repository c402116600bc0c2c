/*
 * Robolectric tests that open EditActivity the way a gallery would, with Editor.open on a
 * generated solid-colour picture. They check the size and colour of the shown photo, the toolbar
 * title, the thumbnail list for each category button, the handling of data that is not a picture,
 * and leaving the editor by the back key or the close button.
 */
package com.Valrilor.funnyfaceeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * Each test gets fresh files, which are deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the bitmap back from the GPUImageView; this assumes its drawable is a BitmapDrawable.
     */
    private static Bitmap shownPhoto(EditActivity activity) {
        GPUImageView gpuView = activity.findViewById(R.id.gpuview);
        return ((BitmapDrawable) gpuView.getDrawable()).getBitmap();
    }

    private static String title(EditActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void opensPictureScaledToScreenWidth() throws Exception {
        EditActivity activity = Editor.open(
                Editor.picture(folder.newFile("wide.png"), 640, 480, Bitmap.CompressFormat.PNG));

        Bitmap photo = shownPhoto(activity);
        // 640 x 480 is expected to become 320 x 240: the target width of 320, with the aspect
        // ratio kept.
        assertEquals(320, photo.getWidth());
        assertEquals(240, photo.getHeight());
        // Editor.picture fills the picture with 0xff336699, so scaling must leave this colour
        // unchanged.
        assertEquals(0xff336699, photo.getPixel(10, 10));
        assertEquals(activity.getString(R.string.editphoto), title(activity));
        // The mask category is shown first, with its two thumbnails.
        assertEquals(Arrays.<Object>asList("masks/thumb_mask_01.png", "masks/thumb_mask_02.png"),
                Editor.items((RecyclerView) activity.findViewById(R.id.rvselect)));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_crop).isVisible());
    }

    @Test
    public void keepsNarrowPictureAsItIs() throws Exception {
        // A picture 200 px wide is expected unchanged, so narrower pictures are not scaled up;
        // JPEG input decodes too.
        EditActivity activity = Editor.open(
                Editor.picture(folder.newFile("tall.jpg"), 200, 300, Bitmap.CompressFormat.JPEG));

        assertEquals(200, shownPhoto(activity).getWidth());
        assertEquals(300, shownPhoto(activity).getHeight());
    }

    @Test
    public void unreadablePictureShowsToast() throws Exception {
        File file = folder.newFile("broken.png");
        java.nio.file.Files.write(file.toPath(), "not a picture".getBytes());
        // As on a device: data that is no picture decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        EditActivity activity = Editor.open(file);

        // When decoding gives null, the activity shows this exact toast and finishes.
        assertEquals("Couldn't handle this image, It has large size!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoryButtonsListTheirFolders() throws Exception {
        EditActivity activity = Editor.open(
                Editor.picture(folder.newFile("photo.png"), 320, 240, Bitmap.CompressFormat.PNG));
        RecyclerView list = activity.findViewById(R.id.rvselect);
        // The three arrays pair up by index: button, expected title, and thumbnail asset prefix.
        int[] buttons = {R.id.icman, R.id.icabc, R.id.iceffect, R.id.icwoman, R.id.icother, R.id.ictext,
                R.id.icsticker};
        int[] titles = {R.string.man, R.string.text, R.string.effects, R.string.woman, R.string.other,
                R.string.say, R.string.stickers};
        String[] kinds = {"texts/thumb_text", "eyes/thumb_eye", "others/thumb_other", "masks/thumb_mask",
                "noses/thumb_nose", "mouths/thumb_mouth", "stickers/thumb_sticker"};

        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();

            assertEquals(activity.getString(titles[i]), title(activity));
            // Each category lists its _01 and _02 thumbnails.
            assertEquals(Arrays.<Object>asList(kinds[i] + "_01.png", kinds[i] + "_02.png"), Editor.items(list));
        }
    }

    @Test
    public void backKeyAndCloseButtonLeaveTheEditor() throws Exception {
        File file = Editor.picture(folder.newFile("photo.png"), 320, 240, Bitmap.CompressFormat.PNG);
        EditActivity byKey = Editor.open(file);
        // Two activities are opened on the same file so each exit path has its own activity.
        EditActivity byClose = Editor.open(file);

        byKey.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Editor.close((Toolbar) byClose.findViewById(R.id.toolbar));

        assertTrue(byKey.isFinishing());
        assertTrue(byClose.isFinishing());
        // The back key only finishes the editor; it opens no other screen.
        assertNull(shadowOf(byKey).getNextStartedActivity());
    }
}
