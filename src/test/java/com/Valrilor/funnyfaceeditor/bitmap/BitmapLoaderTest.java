/*
 * Tests BitmapLoader: a large file is sampled down to fit the given bounds, and an asset that does
 * not exist decodes to null instead of throwing.
 */
package com.Valrilor.funnyfaceeditor.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.Valrilor.funnyfaceeditor.Editor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void largePictureIsSampledDownToFit() throws Exception {
        String path = Editor.picture(folder.newFile("big.png"), 3000, 1000, Bitmap.CompressFormat.PNG).getPath();

        Bitmap bitmap = BitmapLoader.decodeFile(context, new int[]{1440, 1440}, path);

        // 750 x 250 is a quarter of each side; half, 1500 x 500, would still be wider than 1440.
        assertEquals(750, bitmap.getWidth());
        assertEquals(250, bitmap.getHeight());
    }

    @Test
    public void missingAssetGivesNull() {
        assertNull(BitmapLoader.decodeAsset(context, new int[]{512, 512}, "masks/none.png"));
    }
}
