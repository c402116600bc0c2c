/*
 * Runs the photo-editing screen. It decodes the image named by the intent's data path and shows it
 * in a GPUImageView. The user can layer image stickers and text overlays (WatermarkView children
 * of photoLayout), tune seven tone adjustments, blur around a touched spot, and save the composed
 * result as a JPEG. Category buttons fill the shared selectList from an assets folder, and
 * dispatchTouchEvent routes taps to overlays for focus, double-tap editing and colour changes.
 * editMode (0 idle, 1 text, 2 blur, 3 adjust) decides what the back key and the toolbar save/done
 * item do, and adjustMode picks which value the slider edits before applyFilters rebuilds the
 * filter chain. Saving checks storage permission, captures the layout in SaveImageTask, then shows
 * an interstitial whose close handler opens SaveActivity or finishes, depending on saveAfterAd.
 */
package com.Valrilor.funnyfaceeditor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Valrilor.funnyfaceeditor.adapter.ColorAdapter;
import com.Valrilor.funnyfaceeditor.adapter.FontAdapter;
import com.Valrilor.funnyfaceeditor.adapter.ImageAdapter;
import com.Valrilor.funnyfaceeditor.adapter.StickerAdapter;
import com.Valrilor.funnyfaceeditor.bitmap.BitmapLoader;
import com.Valrilor.funnyfaceeditor.bitmap.BitmapUtils;
import com.Valrilor.funnyfaceeditor.util.AppConfig;
import com.Valrilor.funnyfaceeditor.util.DisplayUtils;
import com.Valrilor.funnyfaceeditor.common.PassThroughFilter;
import com.Valrilor.funnyfaceeditor.common.WatermarkView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.image.blur.BitmapBlur;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import me.grantland.widget.AutofitTextView;

/**
 * Extends BasePermissionActivity for requestPermission, which checkStoragePermission calls with
 * request code 102; onRequestPermissionsResult answers that code.
 */
public class EditActivity extends BasePermissionActivity {

    /**
     * Toolbar background and tint colours, read from intent extras with resource defaults in
     * readIntentExtras. The tint also colours the close, save, done and loader icons.
     */
    private int toolbarColor;
    private int toolbarWidgetColor;
    /**
     * Falls back to the editphoto string when the extra is missing or empty; updateAdjustLabel and
     * the panel handlers later overwrite the shown title through titleText.
     */
    private String toolbarTitle;

    /**
     * Renders the photo with the current filter group. saveImage copies its filtered bitmap into
     * photoImage before capturing the layout, and the blur done action swaps its image for
     * blurBitmap.
     */
    private GPUImageView gpuImageView;
    /**
     * Source photo, scaled in onCreate to at most screenWidth wide. BlurTask and the layout sizing
     * read it; it is not replaced when a blur is applied, so each blur starts from this unblurred
     * copy.
     */
    private Bitmap photoBitmap;

    /**
     * Empty while editing; saveImage fills it with the filtered frame only for the capture and
     * clears it in its finally block.
     */
    private ImageView photoImage;
    /**
     * Container for the photo views and every WatermarkView overlay; its child order is the
     * drawing and hit-test order.
     */
    private RelativeLayout photoLayout;

    /**
     * Touch surface of the blur panel; it shows the latest BlurTask result, and its touches feed
     * touchX and touchY.
     */
    private ImageView blurImage;
    private RelativeLayout blurLayout;

    /**
     * Horizontal picker shared by every category: each loader replaces its adapter, and an image
     * overlay's edit button swaps in the colour palette adapter.
     */
    private RecyclerView selectList;

    /**
     * Live preview of the text being edited; its drawing cache becomes the overlay bitmap when the
     * done item is pressed in editMode 1.
     */
    private AutofitTextView autofitText;
    private EditText textInput;
    private RecyclerView textOptionList;
    private RelativeLayout textLayout;

    /**
     * Current text style, changed only through applyTextStyle (textContent also on commit) and
     * copied into new or edited text overlays.
     */
    private String fontPath;
    private String textContent;
    private String textColor;

    /**
     * Adapter and path list of the category shown last; each image loader overwrites both, and
     * setStickerListener attaches to whichever adapter is current.
     */
    private ImageAdapter assetAdapter;
    private String[] assetNames;
    private String[] fontNames;

    /**
     * Full-screen ad shown on save and on leaving. saveAfterAd is set just before show() so the
     * close handler knows which path led there.
     */
    private InterstitialAd interstitialAd;
    private boolean saveAfterAd;

    /**
     * Save/done toolbar item, assigned in onCreateOptionsMenu; its icon switches to doneIcon while
     * text editing and back to saveIcon when a panel closes.
     */
    private MenuItem cropMenuItem;

    private RelativeLayout rlBack;
    /**
     * Lookup effect thumbnail; the default value means no lookup filter, and any other value makes
     * applyFilters load the matching full lookup image.
     */
    private String effectPath = "thumb_effect_00001";

    /**
     * controlLayout holds the main buttons and changeLayout the adjustment controls;
     * dispatchTouchEvent and setStickerListener treat a visible changeLayout as the adjustment
     * panel being open.
     */
    private LinearLayout controlLayout;
    private LinearLayout changeLayout;

    /**
     * Slider geometry set in setupSlider: sliderCenter is half the screen width, sliderStep the
     * pixel distance per value and thumbSize the thumb edge in pixels; setSliderValue uses all
     * three to place the value label.
     */
    private RelativeLayout sliderLayout;
    private SeekBar slider;
    private TextView sliderValueText;
    private int sliderCenter;
    private int sliderStep;
    private int thumbSize;

    /**
     * Absolute path of the last saved JPEG, passed as data to SaveActivity both from showResult
     * and from the ad close handler.
     */
    private String savedPath;

    /**
     * False while a BlurTask is running, so startBlur ignores touches until the previous result
     * arrives.
     */
    private boolean blurReady;
    private Bitmap blurBitmap;

    /**
     * Double-tap state for text overlays: a first tap sets tapPending and lastTapTime, and a
     * second tap within 300 ms opens the editor.
     */
    private boolean tapPending = false;
    private long lastTapTime;

    private TextView titleText;
    private ImageView manIcon;
    private ImageView effectIcon;
    private ImageView womanIcon;
    private ImageView sayIcon;
    private ImageView otherIcon;
    private ImageView stickerIcon;
    private ImageView textIcon;

    private ImageView alignIcon;
    private ImageView circleIcon;

    /**
     * Hex colour strings shared by the text colour picker and the image-sticker colour palette;
     * each entry is passed to Color.parseColor, so every entry has to stay in #rrggbb form.
     */
    private String[] colorPalette = new String[]{
            "#ffffff", "#d4d4d4", "#828282", "#515A5A", "#444444", "#000000",
            "#873600", "#9C640C", "#9A7D0A", "#1D8348", "#0E6655", "#1A5276",
            "#2980B9", "#5B2C6F", "#F08080", "#7B241C", "#CB4335", "#e60012",
            "#499157", "#f44444", "#d38f23", "#0099cc", "#f9d1fa", "#c3e2cc",
            "#50e3c2", "#f24c4c", "#ffa0f5", "#3ebde0", "#f8d9f7", "#e3ac55",
            "#00cc9e", "#cc5200", "#8b00cc", "#cc008b", "#a3cc00"
    };

    /**
     * Square blur mask, two fifths of the screen width wide; its size centres the touch in
     * startBlur and it is applied at the touch point in BlurTask.
     */
    private Bitmap maskBitmap;
    /**
     * Last touch on blurImage; startBlur rewrites these in place into the mask's top-left corner
     * and returns early when either is -1.
     */
    private int touchX;
    private int touchY;
    private ImageView frameImage;
    private ImageView exposureIcon;
    private ImageView contrastIcon;
    private ImageView shadowIcon;
    private ImageView sharpenIcon;
    private ImageView highlightIcon;
    private ImageView temperatureIcon;
    private ImageView vignetteIcon;

    /**
     * Screen width in pixels, the base for photo scaling, sticker sizing, mask size, slider
     * spacing and the photo layout fit.
     */
    private int screenWidth;

    /**
     * Recreated each time an image overlay's edit button is hit; dispatchTouchEvent compares
     * selectList's adapter with it to know whether the colour palette is showing.
     */
    private StickerAdapter stickerAdapter;
    /**
     * Current panel: 0 idle, 1 text editing, 2 blur, 3 adjustments; onKeyDown and
     * onOptionsItemSelected branch on it, and each branch that closes a panel sets it back to 0.
     */
    private int editMode = 0;
    private int toolbarHeight;
    /**
     * Tinted copies of the save and done icons, mutated in onCreate so tinting does not change the
     * shared drawables.
     */
    private Drawable saveIcon;

    private Drawable doneIcon;

    /**
     * Chooses between the loader spinner and the save item in onPrepareOptionsMenu; cleared by
     * setupToolbar and bracketing the save in SaveImageTask.
     */
    private boolean showLoader = true;

    /**
     * Working adjustment values as slider positions; 6 is neutral for exposure and temperature and
     * 0 for the rest, and applyFilters skips any value at its neutral point.
     */
    private int exposureValue = 6;
    private int contrastValue = 0;
    private int highlightValue = 0;
    private int shadowValue = 0;
    private int sharpenValue = 0;
    private int temperatureValue = 6;
    private int vignetteValue = 0;

    // Confirmed adjustment values, restored when an adjustment is cancelled
    private int savedExposure = 6;
    private int savedContrast = 0;
    private int savedHighlight = 0;
    private int savedShadow = 0;
    private int savedSharpen = 0;
    private int savedTemperature = 6;
    private int savedVignette = 0;

    /**
     * Which adjustment the slider edits: 1 exposure, 2 contrast, 3 sharpen, 4 highlight, 5 shadow,
     * 6 temperature, 7 vignette, 0 none.
     */
    private int adjustMode = 0;

    /**
     * Lists the stickers asset folder, keeps only names containing "thumb_" and prefixes the
     * folder so each entry is a full asset path, e.g. "thumb_a.png" becomes
     * "stickers/thumb_a.png". The new ImageAdapter replaces whatever selectList showed before.
     */
    private void loadStickers() {
        try {
            assetNames = getAssets().list("stickers");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> imagePaths = new ArrayList<>();

            for (String assetName : assetNames) {
                if (assetName.contains("thumb_")) {
                    imagePaths.add("stickers/".concat(assetName));
                }
            }

            // The filtered array replaces assetNames, so the field always holds the paths the
            // adapter shows.
            assetNames = imagePaths.toArray(new String[imagePaths.size()]);
            assetAdapter = new ImageAdapter(assetNames, this);
            selectList.setAdapter(assetAdapter);
            // Must follow the adapter assignment, since the listener is registered on the current
            // assetAdapter.
            setStickerListener();
        }
    }

    /**
     * Same thumbnail filtering and prefixing as loadStickers, for the others folder; the effects
     * button calls it.
     */
    private void loadOthers() {
        try {
            assetNames = getAssets().list("others");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> imagePaths = new ArrayList<>();

            for (String assetName : assetNames) {
                if (assetName.contains("thumb_")) {
                    imagePaths.add("others/".concat(assetName));
                }
            }

            assetNames = imagePaths.toArray(new String[imagePaths.size()]);
            assetAdapter = new ImageAdapter(assetNames, this);
            selectList.setAdapter(assetAdapter);
            setStickerListener();
        }
    }

    /**
     * Unlike the image loaders, every file in fonts is kept with no thumbnail filter, and the
     * paths go to textOptionList. A tap passes only the font to applyTextStyle, so colour and text
     * stay as they are.
     */
    private void loadFonts() {
        try {
            fontNames = getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fontNames != null) {
            for (int i = 0; i < fontNames.length; i++) {
                // Prefixing turns each name into the asset path Typeface.createFromAsset expects.
                fontNames[i] = "fonts/".concat(fontNames[i]);
            }

            FontAdapter fontAdapter = new FontAdapter(fontNames, this);
            textOptionList.setAdapter(fontAdapter);
            fontAdapter.setOnFontClickListener(new FontAdapter.OnFontClickListener() {
                @Override
                public void onFontClick(View caller, String fontPath) {
                    applyTextStyle("", fontPath, "");
                }
            });
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view nothing
     * happens.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Converts the touch on blurImage into the top-left corner of the mask square so the sharp
     * spot is centred on the finger. With a 432 px mask, a touch at (500, 300) becomes (284, 84),
     * while (100, 100) goes negative and is clamped to (0, 0).
     */
    private void startBlur() {
        if (touchX == -1 || touchY == -1 || !blurReady) {
            return;
        }

        touchX -= maskBitmap.getWidth() / 2;
        touchY -= maskBitmap.getHeight() / 2;

        if (touchX < 0) {
            touchX = 0;
        }

        if (touchY < 0) {
            touchY = 0;
        }

        // A corner beyond the photo's width or height is reset to 10 px short of that edge;
        // positions inside the photo are passed on as they are.
        if (touchX > photoBitmap.getWidth()) {
            touchX = photoBitmap.getWidth() - 10;
        }

        if (touchY > photoBitmap.getHeight()) {
            touchY = photoBitmap.getHeight() - 10;
        }

        // A new task per touch; its onPreExecute clears blurReady so further touches return early
        // until it finishes.
        new BlurTask(touchX, touchY).execute();
    }

    /**
     * Builds a fresh GPUImageFilterGroup from the seven working values on every call, adding a
     * filter only for values off their neutral point, in a fixed order: exposure, contrast,
     * sharpen, highlight/shadow, temperature, vignette, then the lookup effect. Exceptions are
     * swallowed, so a failure before setFilter leaves the previous filter on screen.
     */
    private void applyFilters() {
        try {
            boolean effectPresent = false;
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();

            if (exposureValue != 6) {
                effectPresent = true;

                // Maps the slider value around 6 onto an exposure that falls as the slider rises:
                // 9 gives 1.3, then 2.0 - 1.3 = 0.7; 3 gives 0.7, then 1.3.
                float exposureModif = exposureValue - 6;
                float exposure = (exposureModif * 0.1f) + 1.0f;

                exposure = 2.0f - exposure;

                GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
                exposureFilter.setExposure(exposure);
                filterGroup.addFilter(exposureFilter);
            }

            if (contrastValue != 0) {
                effectPresent = true;
                // Contrast is 1.0 plus a tenth per step, so 5 gives 1.5; 0 adds no filter at all.
                float contrast = (contrastValue * 0.1f) + 1.0f;

                GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
                contrastFilter.setContrast(contrast);
                filterGroup.addFilter(contrastFilter);
            }

            if (sharpenValue != 0) {
                effectPresent = true;
                // Sharpness is a tenth per step, so 5 gives 0.5.
                float sharp = sharpenValue * 0.1f;

                GPUImageSharpenFilter sharpenFilter = new GPUImageSharpenFilter();
                sharpenFilter.setSharpness(sharp);
                filterGroup.addFilter(sharpenFilter);
            }

            // Highlights and shadows share one filter, added when either is non-zero. 5 on
            // highlights gives 1.0 - 0.4 = 0.6, and 5 on shadows gives 0.4; the other setting
            // stays at its neutral 1.0 or 0.0.
            if ((highlightValue != 0) || (shadowValue != 0)) {
                effectPresent = true;
                float highlights = 1.0f - (highlightValue * 0.08f);
                float shadows = shadowValue * 0.08f;

                GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter();
                highlightShadowFilter.setHighlights(highlights);
                highlightShadowFilter.setShadows(shadows);
                filterGroup.addFilter(highlightShadowFilter);
            }

            if (temperatureValue != 6) {
                effectPresent = true;
                // The temperature step is 400 above the neutral 6 and 200 below it around a base
                // of 5000: 9 gives 5000 + 3 * 400 = 6200, and 3 gives 5000 - 3 * 200 = 4400.
                int scale = 400;

                if (temperatureValue < 6) {
                    scale = 200;
                }

                float temperatureModif = temperatureValue - 6;
                float temperature = 5000.0f + (temperatureModif * scale);

                GPUImageWhiteBalanceFilter temperatureFilter = new GPUImageWhiteBalanceFilter();
                temperatureFilter.setTemperature(temperature);
                filterGroup.addFilter(temperatureFilter);
            }

            if (vignetteValue != 0) {
                effectPresent = true;

                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;

                float vignetteStart = 0.3f;
                // The black vignette is centred on the image and starts at 0.3; its end moves in
                // by a hundredth per step, so 10 gives 0.9.
                float vignetteEnd = 1.0f - (vignetteValue * 0.01f);

                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f},
                        vignetteStart, vignetteEnd);

                filterGroup.addFilter(vignetteFilter);
            }

            // Any effectPath other than the default loads its full lookup image by dropping
            // "thumb_" and turning "jpg" into "png", e.g. "thumb_effect_00002.jpg" becomes
            // "effect_00002.png"; it is decoded with bounds of 512 and added last.
            if (!effectPath.contains("thumb_effect_00001")) {
                effectPresent = true;

                GPUImageLookupFilter imageFilter = new GPUImageLookupFilter();
                imageFilter.setBitmap(BitmapLoader.decodeAsset(this, new int[] { 512, 512 },
                        effectPath.replace("thumb_", "").replace("jpg", "png")));

               filterGroup.addFilter(imageFilter);
            }

            // When no value is off neutral, PassThroughFilter replaces the group, so clearing
            // every adjustment brings the unfiltered photo back.
            if (effectPresent) {
                gpuImageView.setFilter(filterGroup);
                gpuImageView.requestRender();
            }

            else {
                gpuImageView.setFilter(new PassThroughFilter());
                gpuImageView.requestRender();
            }
        }

        catch (Exception ignored) {

        }
    }

    /**
     * Shows the name of the adjustment chosen by adjustMode in the toolbar title; 0 or any other
     * unlisted value leaves the title unchanged.
     */
    private void updateAdjustLabel() {
        try {
            if (adjustMode == 1) {
                titleText.setText(getResources().getString(R.string.editexposure));
            }

            else if (adjustMode == 2) {
                titleText.setText(getResources().getString(R.string.editcontrast));
            }

            else if (adjustMode == 3) {
                titleText.setText(getResources().getString(R.string.editsharpen));
            }

            else if (adjustMode == 4) {
                titleText.setText(getResources().getString(R.string.edithightlightsave));
            }

            else if (adjustMode == 5) {
                titleText.setText(getResources().getString(R.string.editshadowsave));
            }

            else if (adjustMode == 6) {
                titleText.setText(getResources().getString(R.string.edittemperature));
            }

            else if (adjustMode == 7) {
                titleText.setText(getResources().getString(R.string.editvignette));
            }
        }

        catch (Exception | OutOfMemoryError e) {

        }
    }

    /**
     * Adds a new text overlay (WatermarkView built with true) stretched over photoLayout and
     * aligned to the top and bottom of the view with id image, showing the rendered text bitmap.
     * Colour, font, text, alignment and circle flag are stored on the overlay so
     * dispatchTouchEvent can reload them into the text panel later.
     */
    private void addWatermark(Bitmap source) {
        WatermarkView waterMark = new WatermarkView(this, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(waterMark, params);
        waterMark.setWaterMark(source);
        waterMark.setTag("text");
        waterMark.setColor(textColor);
        waterMark.setFont(fontPath);
        waterMark.setText(textContent);
        // The icon tags have to hold Integers (1 to 3 for alignment, 0 or 1 for the circle flag),
        // or these casts throw.
        waterMark.setAlign((Integer) alignIcon.getTag());
        waterMark.setCircle((Integer) circleIcon.getTag());
    }

    /**
     * Registers the saved file with MediaStore by its absolute path in the DATA column and the
     * JPEG MIME type; saveImage only logs a failure here and still returns the path.
     */
    private void addToGallery(String filePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Treats an empty string as leave unchanged, so callers pass only what changed: a font tap
     * sends ("", font, ""), a colour tap (color, "", ""), and loading an overlay sends all three.
     * Colour has to be a string Color.parseColor accepts.
     */
    private void applyTextStyle(String color, String font, String text) {
        if (!text.equals("")) {
            autofitText.setText(text);
            // Setting textInput also fires its TextWatcher, which writes the same text to
            // autofitText once more.
            textInput.setText(text);
            textContent = text;
        }

        if (!color.equals("")) {
            autofitText.setTextColor(Color.parseColor(color));
            textColor = color;
        }

        if (!font.equals("")) {
            autofitText.setTypeface(Typeface.createFromAsset(getAssets(), font));
            fontPath = font;
        }
    }

    /**
     * Adds an image overlay (WatermarkView built with false) whose bitmap is the full asset named
     * by the thumbnail path without "thumb_", decoded with bounds of 512 and scaled so its longer
     * side is half the screen width. With screenWidth 1080, a 512x256 image becomes 540x270 and a
     * 256x512 one becomes 270x540.
     */
    private void addStickerView(String sticker) {
        WatermarkView waterMark = new WatermarkView(this, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(waterMark, params);

        Bitmap scaledBitmap = BitmapLoader.decodeAsset(this, new int[]{512, 512}, sticker.replace("thumb_", ""));

        // Square images take this branch and come out as (screenWidth / 2) on both sides.
        if (scaledBitmap.getWidth() >= scaledBitmap.getHeight()) {
            int expectedWidth = screenWidth / 2;
            int expectedHeight = (expectedWidth * scaledBitmap.getHeight()) / scaledBitmap.getWidth();

            scaledBitmap = BitmapUtils.scale(scaledBitmap, expectedWidth, expectedHeight);
        }

        else {
            int expectedHeight = screenWidth / 2;
            int expectedWidth = (expectedHeight * scaledBitmap.getWidth()) / scaledBitmap.getHeight();

            scaledBitmap = BitmapUtils.scale(scaledBitmap, expectedWidth, expectedHeight);
        }

        waterMark.setWaterMark(scaledBitmap);
        // The asset path is the overlay's tag, in contrast to "text" on text overlays.
        waterMark.setTag(sticker);
    }

    /**
     * Toggles the seven category buttons and photoLayout together; each panel-closing branch in
     * onKeyDown and onOptionsItemSelected calls it with true.
     */
    private void setButtonsClickable(boolean clickable) {
        manIcon.setClickable(clickable);
        effectIcon.setClickable(clickable);
        womanIcon.setClickable(clickable);
        sayIcon.setClickable(clickable);
        otherIcon.setClickable(clickable);
        stickerIcon.setClickable(clickable);
        textIcon.setClickable(clickable);

        photoLayout.setClickable(clickable);
    }

    /**
     * Moves the seek bar, writes the shown number and shifts the value label to sit over the
     * thumb. Exposure and temperature show value - 6 so their neutral 6 reads 0; the rest show the
     * raw value. With sliderCenter 540, thumbSize 90 and sliderStep 75, value 6 puts the label at
     * 450 px and value 9 at 675 px.
     */
    private void setSliderValue(int value) {
        try {
            // A progress set from code reaches onProgressChanged with fromUser false, so the
            // listener does not call back into this method.
            slider.setProgress(value);

            if (adjustMode == 1) {
                sliderValueText.setText(String.valueOf(value - 6));
            }

            else if (adjustMode == 2) {
                sliderValueText.setText(String.valueOf(value));
            }

            else if (adjustMode == 3) {
                sliderValueText.setText(String.valueOf(value));
            }

            else if (adjustMode == 4) {
                sliderValueText.setText(String.valueOf(value));
            }

            else if (adjustMode == 5) {
                sliderValueText.setText(String.valueOf(value));
            }

            else if (adjustMode == 6) {
                sliderValueText.setText(String.valueOf(value - 6));
            }

            else if (adjustMode == 7) {
                sliderValueText.setText(String.valueOf(value));
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderValueText.getLayoutParams();
            params.setMargins(sliderCenter - thumbSize + (value - 6) * sliderStep, DisplayUtils.dpToPx(this, 5.0f), 0, 0);
            sliderValueText.setLayoutParams(params);
        }

        catch (Exception ignored) {

        }
    }

    /**
     * Reads the toolbar colours and title from intent extras, falling back to resource colours and
     * the editphoto string, then builds the toolbar; onCreate calls it right after setContentView
     * because setupToolbar looks views up in the inflated layout.
     */
    @SuppressLint("PrivateResource")
    private void readIntentExtras(Intent intent) {
        // 50 dp converted to pixels with the display metrics, e.g. 150 px at a density of 3.
        toolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());

        toolbarColor = intent.getIntExtra("com.yalantis.ucrop.ToolbarColor",
                ContextCompat.getColor(this, R.color.ucrop_color_toolbar));

        toolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor",
                ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));

        toolbarTitle = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        toolbarTitle = !TextUtils.isEmpty(toolbarTitle) ? toolbarTitle
                : getResources().getString(R.string.editphoto);

        setupToolbar();
    }

    /**
     * Steps the alignment tag 1 (centre) to 2 (left) to 3 (right) and back to 1, applying the new
     * gravity to the preview and swapping the icon; any other Integer tag changes nothing. The tag
     * is what gets stored on the overlay when the text is committed.
     */
    private void cycleAlignment() {
        if (alignIcon.getTag().equals(1)) {
            autofitText.setGravity(Gravity.LEFT);
            alignIcon.setImageResource(R.drawable.icalignleft);
            alignIcon.setTag(2);
        }

        else if (alignIcon.getTag().equals(2)) {
            autofitText.setGravity(Gravity.RIGHT);
            alignIcon.setImageResource(R.drawable.icalignright);
            alignIcon.setTag(3);
        }

        else if (alignIcon.getTag().equals(3)) {
            autofitText.setGravity(Gravity.CENTER);
            alignIcon.setImageResource(R.drawable.iccentertextalignment);
            alignIcon.setTag(1);
        }
    }

    /**
     * Flips circleIcon's tag between 0 and 1: 1 adds a white shadow of radius 1.6 offset by (4, 4)
     * behind the preview text, and 0 removes it with a zero radius.
     */
    private void toggleCircle() {
        if (circleIcon.getTag().equals(0)) {
            circleIcon.setImageResource(R.drawable.iccirclepressed);
            circleIcon.setTag(1);
            autofitText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
        }

        else if (circleIcon.getTag().equals(1)) {
            circleIcon.setTag(0);
            circleIcon.setImageResource(R.drawable.iccircle);
            autofitText.setShadowLayer(0, 0, 0, Color.WHITE);
        }
    }

    /**
     * Creates the interstitial, installs its close handler and starts the first load. After a save
     * (saveAfterAd true) closing the ad loads the next one and opens SaveActivity on savedPath;
     * after back or home it finishes the activity.
     */
    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitialads));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (saveAfterAd) {
                    loadInterstitial();

                    Intent intent = new Intent().setClass(EditActivity.this,
                            SaveActivity.class);
                    intent.setData(Uri.parse(savedPath));
                    startActivity(intent);
                }

                else {
                    finish();
                }
            }
        });

        loadInterstitial();
    }

    /**
     * Does nothing while AppConfig.adsEnabled is false, so isLoaded stays false and the save and
     * leave paths skip the ad. In test mode the request registers two test device ids.
     */
    private void loadInterstitial() {
        if (AppConfig.adsEnabled) {
            if (AppConfig.testMode) {
                interstitialAd.loadAd(new AdRequest.Builder()
                        .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                        .addTestDevice(AppConfig.getTestDeviceId(this))
                        .build());
            } else {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Installs the tap handler on the current assetAdapter. A thumbnail becomes an overlay only
     * while the text, blur and adjustment panels are all hidden and its path contains one of the
     * listed name prefixes, so other thumbnails in a folder show but do nothing on tap.
     */
    private void setStickerListener() {
        assetAdapter.setOnImageClickListener(new ImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(View caller, String imagePath) {
                if (textLayout.getVisibility() == View.GONE && blurLayout.getVisibility() == View.GONE
                        && changeLayout.getVisibility() == View.GONE) {
                    if (imagePath.contains("other_") || imagePath.contains("eye_")
                            || imagePath.contains("nose_") || imagePath.contains("mouth_")
                            || imagePath.contains("text_") || imagePath.contains("mask_")
                            || imagePath.contains("sticker_")) {
                        addStickerView(imagePath);
                    }
                }
            }
        });
    }

    /**
     * Colours the toolbar and its custom title view, tints a mutated copy of the close icon so the
     * shared drawable stays unchanged, and hides the action bar's own title in favour of
     * titleText.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(toolbarWidgetColor);
        titleText = toolbar.findViewById(R.id.toolbar_title);
        titleText.setTextColor(toolbarWidgetColor);
        titleText.setText(toolbarTitle);
        titleText.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.fontAsset));

        Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        navigationIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navigationIcon);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Clearing showLoader makes onPrepareOptionsMenu show the save item instead of the
        // spinner.
        showLoader = false;
    }

    /**
     * Starts SaveImageTask when write access is granted; otherwise asks for it with code 102, and
     * onRequestPermissionsResult calls back here on a grant so the save goes on without a second
     * tap.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_write_storage_rationale),
                    102);
        }

        else {
            new SaveImageTask().execute();
        }
    }

    /**
     * Captures photoLayout, photo plus overlays, writes it as a quality-100 JPEG into
     * getSaveDirectory() and returns the absolute path, or "" on any failure, which showResult
     * turns into an error toast. It reads and changes views, so it has to run on the UI thread.
     */
    private String saveImage(){
        String fullPath = "";
        Bitmap bitmap;
        FileOutputStream fileOutputStream;

        try {
            // The filtered frame is copied into photoImage so the layout snapshot contains it; the
            // finally block below clears it again.
            photoImage.setImageBitmap(gpuImageView.getGPUImage().getBitmapWithFilterApplied());

            photoLayout.setDrawingCacheEnabled(true);
            photoLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // The cache bitmap is owned by the view and released when caching is disabled in
            // finally, so it is compressed before that.
            bitmap = photoLayout.getDrawingCache();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            String date = simpleDateFormat.format(new Date());

            // The name is the yyyyMMdd date followed by the epoch milliseconds and ".jpg", so it
            // differs for saves made in different milliseconds.
            String imageName = date + String.valueOf(System.currentTimeMillis()) + ".jpg";
            File sdCardDirectory = new File(getSaveDirectory());

            // A failed mkdirs is not checked here; the file creation below then throws and
            // fullPath stays "".
            if (!sdCardDirectory.exists()) {
                sdCardDirectory.mkdirs();
            }

            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);

                File dest = new File(sdCardDirectory.getAbsolutePath() + File.separator + imageName);
                dest.createNewFile();
                fileOutputStream = new FileOutputStream(dest);

                try {
                    fileOutputStream.write(bs.toByteArray());
                    fileOutputStream.flush();
                }

                finally {
                    fileOutputStream.close();
                }

                // fullPath is set only after the write and close succeed, so any earlier exception
                // makes the method return "".
                fullPath = sdCardDirectory.getAbsolutePath() + File.separator + imageName;

                try {
                    // A gallery insert failure is logged only and does not clear the returned
                    // path.
                    addToGallery(fullPath);
                }

                catch (Exception e) {
                    Log.i("Photos to Collage", e.getMessage());
                }
            }

            catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }

            finally {
                photoLayout.setDrawingCacheEnabled(false);
                photoImage.setImageBitmap(null);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return fullPath;
    }

    /**
     * Uses AppConfig.saveFolder under Pictures on external storage when it is mounted, otherwise
     * AppConfig.saveFolder inside the app's private files directory.
     */
    private String getSaveDirectory() {
        String saveDirectory = "";

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            saveDirectory = getFilesDir() + File.separator + AppConfig.saveFolder;
        } else {
            try {
                saveDirectory = Environment.getExternalStorageDirectory() + File.separator +
                        "Pictures" + File.separator + AppConfig.saveFolder;
            }

            catch (Exception e) {
                saveDirectory = Environment.getExternalStorageDirectory() + File.separator +
                        AppConfig.saveFolder;
            }
        }

        return saveDirectory;
    }

    /**
     * Makes every overlay non-focusable. The focusable flag marks the selected overlay:
     * dispatchTouchEvent only honours delete, resize, edit and flip hits on a focusable one.
     */
    private void clearFocus() {
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            try {
                if (photoLayout.getChildAt(i) instanceof WatermarkView) {
                    photoLayout.getChildAt(i).setFocusable(false);
                }
            }

            catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
        }
    }

    /**
     * Turns off edit mode on every overlay when text editing is cancelled, so the done handler's
     * isEditEnabled search cannot pick a stale overlay next time.
     */
    private void clearEditFocus() {
        for (int i = 0; i < photoLayout.getChildCount(); i++)
        {
            try {
                if (photoLayout.getChildAt(i) instanceof WatermarkView) {
                    ((WatermarkView) photoLayout.getChildAt(i)).setEdit(false);
                }
            }

            catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
        }
    }

    /**
     * Scales the marker drawable into a 30 dp thumb, lays thirteen tick markers a third of the
     * thumb in size, sliderStep apart, and records sliderCenter and sliderStep for setSliderValue.
     * With screenWidth 1080 and thumbSize 90: markerSize 30, sliderStep (1080 - 180) / 12 = 75,
     * ticks at 75, 150 up to 975 px, each 120 px from the top.
     */
    private void setupSlider() {
        try {
            Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slidersmall);
            thumbSize = DisplayUtils.dpToPx(this, 30.0f);
            slider.setThumb(new BitmapDrawable(getResources(), BitmapUtils.scale(markerBitmap, thumbSize, thumbSize)));

            int markerSize = thumbSize / 3;
            int top = thumbSize + markerSize;
            sliderCenter = screenWidth / 2;
            sliderStep = (screenWidth - (thumbSize * 2)) / 12;
            // Starting at thumbSize minus half a marker centres the first tick on the leftmost
            // thumb position.
            int left = thumbSize - (markerSize / 2);

            // One marker per slider step
            for (int i = 0; i < 13; i++) {
                RelativeLayout.LayoutParams params = new
                        RelativeLayout.LayoutParams(markerSize, markerSize);
                params.setMargins(left, top, 0, 0);

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(markerBitmap);
                sliderLayout.addView(imageView);

                left += sliderStep;
            }

            // The ticks are added after the bar in sliderLayout, so the bar is raised to stay
            // drawn above them.
            slider.bringToFront();
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags move the label here; programmatic setProgress calls already
                    // update it themselves.
                    if (fromUser) {
                        setSliderValue(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // The value is stored in the field for the active adjustMode and the filters
                    // are rebuilt only when the finger lifts, so dragging moves just the label.
                    // The saved copies stay untouched until the done item is pressed.
                    if(adjustMode == 1) { exposureValue = seekBar.getProgress(); }
                    else if(adjustMode == 2) { contrastValue = seekBar.getProgress(); }
                    else if(adjustMode == 3) { sharpenValue = seekBar.getProgress(); }
                    else if(adjustMode == 4) { highlightValue = seekBar.getProgress(); }
                    else if(adjustMode == 5) { shadowValue = seekBar.getProgress(); }
                    else if(adjustMode == 6) { temperatureValue = seekBar.getProgress(); }
                    else if(adjustMode == 7) { vignetteValue = seekBar.getProgress(); }

                    setSliderValue(seekBar.getProgress());
                    applyFilters();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Same thumbnail filtering and prefixing as loadStickers, for the texts folder; manIcon calls
     * it.
     */
    private void loadTexts() {
        try {
            assetNames = getAssets().list("texts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> imagePaths = new ArrayList<>();

            for (String assetName : assetNames) {
                if (assetName.contains("thumb_")) {
                    imagePaths.add("texts/".concat(assetName));
                }
            }

            assetNames = imagePaths.toArray(new String[imagePaths.size()]);
            assetAdapter = new ImageAdapter(assetNames, this);
            selectList.setAdapter(assetAdapter);
            setStickerListener();
        }
    }

    /**
     * Same filtering and prefixing for the masks folder; womanIcon calls it, and onCreate calls it
     * to fill selectList at start.
     */
    private void loadMasks() {
        try {
            assetNames = getAssets().list("masks");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> imagePaths = new ArrayList<>();

            for (String assetName : assetNames) {
                if (assetName.contains("thumb_")) {
                    imagePaths.add("masks/".concat(assetName));
                }
            }

            assetNames = imagePaths.toArray(new String[imagePaths.size()]);
            assetAdapter = new ImageAdapter(assetNames, this);
            selectList.setAdapter(assetAdapter);
            setStickerListener();
        }
    }

    /**
     * Same filtering and prefixing for the noses folder; otherIcon calls it.
     */
    private void loadNoses() {
        try {
            assetNames = getAssets().list("noses");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> imagePaths = new ArrayList<>();

            for (String assetName : assetNames) {
                if (assetName.contains("thumb_")) {
                    imagePaths.add("noses/".concat(assetName));
                }
            }

            assetNames = imagePaths.toArray(new String[imagePaths.size()]);
            assetAdapter = new ImageAdapter(assetNames, this);
            selectList.setAdapter(assetAdapter);
            setStickerListener();
        }
    }

    /**
     * Same filtering and prefixing for the mouths folder; sayIcon calls it.
     */
    private void loadMouths() {
        try {
            assetNames = getAssets().list("mouths");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> imagePaths = new ArrayList<>();

            for (String assetName : assetNames) {
                if (assetName.contains("thumb_")) {
                    imagePaths.add("mouths/".concat(assetName));
                }
            }

            assetNames = imagePaths.toArray(new String[imagePaths.size()]);
            assetAdapter = new ImageAdapter(assetNames, this);
            selectList.setAdapter(assetAdapter);
            setStickerListener();
        }
    }

    /**
     * Same filtering and prefixing for the eyes folder; textIcon calls it.
     */
    private void loadEyes() {
        try {
            assetNames = getAssets().list("eyes");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> imagePaths = new ArrayList<>();

            for (String assetName : assetNames) {
                if (assetName.contains("thumb_")) {
                    imagePaths.add("eyes/".concat(assetName));
                }
            }

            assetNames = imagePaths.toArray(new String[imagePaths.size()]);
            assetAdapter = new ImageAdapter(assetNames, this);
            selectList.setAdapter(assetAdapter);
            setStickerListener();
        }
    }

    /**
     * Set on ACTION_DOWN when the touch lands on an overlay or one of its buttons, and read on the
     * matching ACTION_UP to decide whether focus is dropped.
     */
    private boolean touchOnSticker;

    /**
     * Looks at every touch before the view tree while neither the text panel nor the adjustment
     * panel is showing. ACTION_DOWN hit-tests overlays from the top of photoLayout down; ACTION_UP
     * clears focus when the touch missed every overlay. The event then always goes to super, whose
     * exceptions are swallowed and turned into false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if ((textLayout.getVisibility() == RelativeLayout.GONE)
                && (changeLayout.getVisibility() == LinearLayout.GONE)) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchOnSticker = false;
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // Subtracts photoLayout's offset as reported by AppConfig, so x and y are in the
                // coordinate space the overlay hit tests use.
                x -= AppConfig.getViewLeft(photoLayout);
                y -= AppConfig.getViewTop(photoLayout);

                // Topmost sticker first
                for (int i = photoLayout.getChildCount() - 1; i >= 0; i--) {
                    try {
                        if (photoLayout.getChildAt(i) instanceof WatermarkView) {
                            WatermarkView watermarkView = (WatermarkView) photoLayout.getChildAt(i);

                            // Delete and resize hits on the focused overlay are only flagged here;
                            // nothing else in this method acts on them.
                            if (watermarkView.isOnDeleteButton(x, y) && watermarkView.isFocusable()) {
                                touchOnSticker = true;
                                break;
                            }

                            if (watermarkView.isOnResizeButton(x, y) && watermarkView.isFocusable()) {
                                touchOnSticker = true;
                                break;
                            }

                            if (watermarkView.isOnEditButton(x, y) && watermarkView.isFocusable()) {
                                touchOnSticker = true;

                                // An overlay with empty text is an image sticker: its edit button
                                // swaps selectList to the colour palette, and a colour tap applies
                                // to the first overlay that is both focused and edit-enabled.
                                if (watermarkView.getText().equals("")) {
                                    stickerAdapter = new StickerAdapter(colorPalette, this,
                                            selectList.getHeight());
                                    selectList.setAdapter(stickerAdapter);
                                    stickerAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
                                        @Override
                                        public void onStickerClick(View caller, String color) {
                                            // Overlays are searched bottom to top, and the loop
                                            // stops at the first match so only one overlay is
                                            // recoloured.
                                            for (int i = 0; i < photoLayout.getChildCount(); i++) {
                                                try {
                                                    if (photoLayout.getChildAt(i) instanceof WatermarkView) {
                                                        if (((WatermarkView) photoLayout.getChildAt(i)).isFocusable()) {
                                                            if (((WatermarkView) photoLayout.getChildAt(i)).isEditEnabled()) {
                                                                ((WatermarkView) photoLayout.getChildAt(i)).applyColor(
                                                                        Color.parseColor(color));

                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                catch (Exception ignored) {

                                                }
                                            }
                                        }
                                    });
                                }

                                else {
                                    // A text overlay's edit button opens the text panel in
                                    // editMode 1 with the done icon and loads the overlay's
                                    // alignment, circle flag, colour, font and text; the done
                                    // handler later finds this overlay by isEditEnabled and
                                    // overwrites it.
                                    titleText.setText(getResources().getString(R.string.edittext));
                                    editMode = 1;

                                    watermarkView.setEdit(true);

                                    cropMenuItem.setIcon(doneIcon);

                                    textLayout.setVisibility(RelativeLayout.VISIBLE);
                                    textOptionList.setVisibility(RecyclerView.GONE);
                                    textInput.setVisibility(EditText.VISIBLE);
                                    // Here gravity follows the stored tag directly instead of
                                    // cycling: 1 centre, 2 left, 3 right, the same meaning
                                    // cycleAlignment gives them.
                                    alignIcon.setTag(watermarkView.getAlign());

                                    textInput.requestFocus();

                                    if (alignIcon.getTag().equals(1)) {
                                        autofitText.setGravity(Gravity.CENTER);
                                        alignIcon.setImageResource(R.drawable.iccentertextalignment);
                                    }

                                    else if (alignIcon.getTag().equals(2)) {
                                        autofitText.setGravity(Gravity.LEFT);
                                        alignIcon.setImageResource(R.drawable.icalignleft);
                                    }

                                    else if (alignIcon.getTag().equals(3)) {
                                        autofitText.setGravity(Gravity.RIGHT);
                                        alignIcon.setImageResource(R.drawable.icalignright);
                                    }

                                    circleIcon.setTag(watermarkView.getCircle());

                                    if (circleIcon.getTag().equals(0)) {
                                        circleIcon.setImageResource(R.drawable.iccircle);
                                        autofitText.setShadowLayer(0, 0, 0, Color.WHITE);
                                    }

                                    else if (circleIcon.getTag().equals(1)) {
                                        circleIcon.setImageResource(R.drawable.iccirclepressed);
                                        autofitText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                    }

                                    // The stored values are non-empty, so applyTextStyle
                                    // overwrites all three parts of the current style.
                                    applyTextStyle(watermarkView.getColor(),
                                            watermarkView.getFont(), watermarkView.getText());

                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                                }
                                // The edit button consumes the touch whichever branch ran, so
                                // overlays below are not tested.
                                break;
                            }

                            else {
                                // When the edit button is missed, only the flip button and the
                                // body are checked; a flip hit on the focused overlay is flagged
                                // like delete and resize.
                                if (watermarkView.isOnFlipButton(x, y) && watermarkView.isFocusable()) {
                                    touchOnSticker = true;
                                    break;
                                }

                                if (watermarkView.getContentRect().contains(x, y)) {
                                    touchOnSticker = true;

                                    // Tapping an unfocused overlay makes it the only focused one
                                    // and raises it; the loop breaks right after, so the changed
                                    // child order is never iterated.
                                    if (!watermarkView.isFocusable()) {
                                        clearFocus();
                                        watermarkView.setFocusable(true);
                                        watermarkView.bringToFront();
                                    }

                                    // A second tap within 300 ms opens the text editor
                                    if (tapPending) {
                                        // Example: taps at t and t + 250 ms open the editor; a
                                        // second tap at t + 400 ms instead starts a new window
                                        // from that tap. On an image sticker the second quick tap
                                        // just clears tapPending.
                                        if (System.currentTimeMillis() - lastTapTime <= 300) {
                                            tapPending = false;

                                            // Only text overlays open the editor; the steps below
                                            // match the edit-button branch above.
                                            if (!watermarkView.getText().equals("")) {
                                                titleText.setText(getResources().getString(R.string.edittext));
                                                editMode = 1;

                                                watermarkView.setEdit(true);

                                                cropMenuItem.setIcon(doneIcon);

                                                textLayout.setVisibility(RelativeLayout.VISIBLE);
                                                textOptionList.setVisibility(RecyclerView.GONE);
                                                textInput.setVisibility(EditText.VISIBLE);
                                                alignIcon.setTag(watermarkView.getAlign());

                                                textInput.requestFocus();

                                                if (alignIcon.getTag().equals(1)) {
                                                    autofitText.setGravity(Gravity.CENTER);
                                                    alignIcon.setImageResource(R.drawable.iccentertextalignment);
                                                }

                                                else if (alignIcon.getTag().equals(2)) {
                                                    autofitText.setGravity(Gravity.LEFT);
                                                    alignIcon.setImageResource(R.drawable.icalignleft);
                                                }

                                                else if (alignIcon.getTag().equals(3)) {
                                                    autofitText.setGravity(Gravity.RIGHT);
                                                    alignIcon.setImageResource(R.drawable.icalignright);
                                                }

                                                circleIcon.setTag(watermarkView.getCircle());

                                                if (circleIcon.getTag().equals(0)) {
                                                    circleIcon.setImageResource(R.drawable.iccircle);
                                                    autofitText.setShadowLayer(0, 0, 0, Color.WHITE);
                                                }

                                                else if (circleIcon.getTag().equals(1)) {
                                                    circleIcon.setImageResource(R.drawable.iccirclepressed);
                                                    autofitText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                                }

                                                applyTextStyle(watermarkView.getColor(),
                                                        watermarkView.getFont(),
                                                        watermarkView.getText());

                                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                                            }
                                        }

                                        else {
                                            tapPending = true;
                                            lastTapTime = System.currentTimeMillis();
                                        }
                                    }

                                    else {
                                        tapPending = true;
                                        lastTapTime = System.currentTimeMillis();
                                    }
                                    // A body hit ends the search so a lower overlay under the same
                                    // point is not also selected.
                                    break;
                                }
                            }
                        }
                    }

                    catch (Exception e) {
                        // A failure on one child is logged and the loop goes on to the next
                        // overlay.
                        Log.i("Photos to Collage", e.getMessage());
                    }
                }
            }

            // A missed touch clears focus, except while the colour palette is in selectList and
            // the lift lands inside the list's band, so picking a colour keeps the sticker
            // selected.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // The band spans the full screen width between selectList's top and top plus
                // height.
                Rect selectListRect = new Rect(0, selectList.getTop(),
                        screenWidth, selectList.getTop() + selectList.getHeight());

                if (!touchOnSticker) {
                    if (selectList.getAdapter() != stickerAdapter) {
                        clearFocus();
                    }

                    else {
                        if (!selectListRect.contains((int) ev.getX(), (int) ev.getY())) {
                            clearFocus();
                        }
                    }
                }
            }
        }

        boolean retVal = false;

        try {
            // Normal dispatch always follows, so overlays and buttons still receive the event
            // after the checks above.
            retVal = super.dispatchTouchEvent(ev);
        }

        catch (Exception ignored) {

        }

        return retVal;
    }

    /**
     * Order matters: the layout is set before readIntentExtras builds the toolbar, the photo is
     * decoded before any view uses it, and views are looked up before setupSlider and the
     * listeners use them. A photo that fails to decode ends the activity with a toast and nothing
     * else is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        Intent intent = getIntent();

        readIntentExtras(intent);

        saveAfterAd = false;

        screenWidth = DisplayUtils.getScreenWidth(this);

        // The image path comes from the intent's data URI, and decoding is asked for with bounds
        // of 1440 x 1440.
        photoBitmap = BitmapLoader.decodeFile(this, new int[]{1440, 1440},
                new File(intent.getData().getPath()).getAbsolutePath());

        if (photoBitmap == null) {
            try {
                Toast.makeText(this, "Couldn't handle this image, It has large size!",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // finish() does not stop this method, which is why the remaining setup sits in the
            // else branch.
            finish();
        }

        else {
            // Photos wider than the screen are scaled to screenWidth, keeping aspect: 1440x1080 on
            // a 1080 px screen becomes 1080x810. Narrower photos keep their size.
            if (photoBitmap.getWidth() > screenWidth) {
                photoBitmap = BitmapUtils.scale(photoBitmap, screenWidth, (screenWidth * photoBitmap.getHeight()) / photoBitmap.getWidth());
            }


            doneIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done);
            // mutate gives this activity its own drawable state, so the tint does not reach other
            // users of the same resource.
            doneIcon.mutate();
            doneIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);

            saveIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_save);
            saveIcon.mutate();
            saveIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);

            rlBack = findViewById(R.id.rlback);
            photoLayout = findViewById(R.id.rlphoto);

            gpuImageView = findViewById(R.id.gpuview);
            // The GPU view gets the scaled photo; applyFilters and the blur done action only
            // change its filter or image, never photoBitmap.
            gpuImageView.setImage(photoBitmap);

            photoImage = findViewById(R.id.ivphoto);

            // The blur mask is decoded with bounds of 300, then scaled to a square two fifths of
            // the screen width, 432 px on a 1080 px screen.
            maskBitmap = BitmapLoader.decodeResource(this, new int[]{300, 300}, R.drawable.mask);
            maskBitmap = BitmapUtils.scale(maskBitmap, screenWidth * 2/5, screenWidth * 2 / 5);
            // Marks blurring as allowed until the first BlurTask starts.
            blurReady = true;

            selectList = findViewById(R.id.rvselect);
            frameImage = findViewById(R.id.ivframe);

            selectList.setLayoutManager(new LinearLayoutManager(
                    this, LinearLayoutManager.HORIZONTAL, false));


            AdView mAdView = findViewById(R.id.adView);

            // The banner follows the same enable and test-mode rules as loadInterstitial.
            if (AppConfig.adsEnabled) {
                if (AppConfig.testMode) {
                    mAdView.loadAd(new AdRequest.Builder()
                            .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                            .addTestDevice(AppConfig.getTestDeviceId(this))
                            .build());
                } else {
                    mAdView.loadAd(new AdRequest.Builder().build());
                }
            }

            // Category buttons retitle the toolbar and refill selectList; this one loads the texts
            // folder.
            manIcon = findViewById(R.id.icman);
            manIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleText.setText(getResources().getString(R.string.man));

                    loadTexts();
                }
            });



            // Loads the eyes folder into selectList under the text title.
            textIcon = findViewById(R.id.icabc);
            textIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleText.setText(getResources().getString(R.string.text));

                    loadEyes();
                }
            });

            effectIcon = findViewById(R.id.iceffect);
            effectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears adjustMode before showing the others folder, so the next slider stop
                    // writes into no adjustment.
                    adjustMode = 0;

                    titleText.setText(getResources().getString(R.string.effects));

                    loadOthers();
                }
            });



            // Loads the masks folder, the same list shown at start.
            womanIcon = findViewById(R.id.icwoman);
            womanIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleText.setText(getResources().getString(R.string.woman));

                    loadMasks();
                }
            });

            // Loads the noses folder.
            otherIcon = findViewById(R.id.icother);
            otherIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleText.setText(getResources().getString(R.string.other));

                    loadNoses();
                }
            });

            // Loads the mouths folder.
            sayIcon = findViewById(R.id.ictext);
            sayIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleText.setText(getResources().getString(R.string.say));

                    loadMouths();
                }
            });

            // Loads the stickers folder.
            stickerIcon = findViewById(R.id.icsticker);
            stickerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleText.setText(getResources().getString(R.string.stickers));

                    loadStickers();
                }
            });

            textLayout = findViewById(R.id.rltext);
            textOptionList = findViewById(R.id.rvtext);

            autofitText = findViewById(R.id.afltext);
            textInput = findViewById(R.id.edtext);

            ImageView changeText = findViewById(R.id.ivchangetext);
            // Switches the text panel from the option list to the input and opens the keyboard on
            // it.
            changeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textOptionList.setVisibility(RecyclerView.GONE);
                    textInput.setVisibility(EditText.VISIBLE);

                    textInput.requestFocus();

                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            textInput.setTypeface(Typeface.createFromAsset(getAssets(),
                    AppConfig.fontAsset));
            // Mirrors every edit into the preview, which is what the done handler renders and
            // reads.
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    autofitText.setText(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Shows the font list instead of the input; a new layout manager is set on every tap
            // before loadFonts replaces the adapter.
            ImageView changeFont = findViewById(R.id.ivchangefont);
            changeFont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textOptionList.setVisibility(RecyclerView.VISIBLE);
                    textInput.setVisibility(EditText.GONE);

                    hideKeyboard();

                    textOptionList.setLayoutManager(new LinearLayoutManager(EditActivity.this,
                            LinearLayoutManager.HORIZONTAL, false));

                    loadFonts();
                }
            });

            // Shows the palette instead of the input; a colour tap changes only the preview colour
            // and textColor.
            ImageView changeColor = findViewById(R.id.ivchangecolor);
            changeColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textOptionList.setVisibility(RecyclerView.VISIBLE);
                    textInput.setVisibility(EditText.GONE);

                    hideKeyboard();

                    textOptionList.setLayoutManager(new LinearLayoutManager(EditActivity.this,
                            LinearLayoutManager.HORIZONTAL, false));

                    ColorAdapter colorAdapter = new ColorAdapter(colorPalette, EditActivity.this);
                    textOptionList.setAdapter(colorAdapter);
                    colorAdapter.setOnColorClickListener(new ColorAdapter.OnColorClickListener() {
                        @Override
                        public void onColorClick(View caller, String color) {
                            applyTextStyle(color, "", "");
                        }
                    });
                }
            });

            // Alignment and circle buttons act on the preview and their own tags; the tags are
            // copied to the overlay on commit.
            alignIcon = findViewById(R.id.ivalign);
            alignIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cycleAlignment();
                }
            });

            circleIcon = findViewById(R.id.ivcircle);
            circleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCircle();
                }
            });
            blurLayout = findViewById(R.id.rlblur);
            blurImage = findViewById(R.id.ivblur);
            // Every touch event on blurImage, moves included, records the point and calls
            // startBlur, which skips while a BlurTask runs, so a drag starts a new blur each time
            // the previous one finishes.
            blurImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();

                    startBlur();

                    return true;
                }
            });




            exposureIcon = findViewById(R.id.ivchangeexposure);
            contrastIcon = findViewById(R.id.ivchangecontrast);
            sharpenIcon = findViewById(R.id.ivchangesharpen);
            temperatureIcon = findViewById(R.id.ivchangetemperature);
            highlightIcon = findViewById(R.id.ivchangehighlight);
            shadowIcon = findViewById(R.id.ivchangeshadow);
            vignetteIcon = findViewById(R.id.ivchangevignette);

            controlLayout = findViewById(R.id.llcontrol);
            changeLayout = findViewById(R.id.llchange);
            sliderLayout = findViewById(R.id.rlslider);
            slider = findViewById(R.id.sbslider);
            sliderValueText = findViewById(R.id.tvslider);

            // Needs slider, sliderLayout and screenWidth set above, since it sizes markers and
            // listeners from them.
            setupSlider();

            // Each adjustment button sets adjustMode first, then moves the slider to that
            // adjustment's working value and retitles; the stop-tracking handler writes back into
            // the field adjustMode selects.
            exposureIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustMode = 1;


                    setSliderValue(exposureValue);
                    updateAdjustLabel();
                }
            });

            contrastIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustMode = 2;

                    setSliderValue(contrastValue);
                    updateAdjustLabel();
                }
            });

            sharpenIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustMode = 3;

                    setSliderValue(sharpenValue);
                    updateAdjustLabel();
                }
            });

            highlightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustMode = 4;

                    setSliderValue(highlightValue);
                    updateAdjustLabel();
                }
            });

            shadowIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustMode = 5;

                    setSliderValue(shadowValue);
                    updateAdjustLabel();
                }
            });

            temperatureIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustMode = 6;

                    setSliderValue(temperatureValue);
                    updateAdjustLabel();
                }
            });

            vignetteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustMode = 7;

                    setSliderValue(vignetteValue);
                    updateAdjustLabel();
                }
            });

            // Fills selectList with the masks folder so the picker is not empty on arrival.
            loadMasks();

            initAds();

            // Runs once after the first layout, when rlBack has measured sizes, and fits
            // photoLayout to the photo's aspect inside it; it unregisters itself first so later
            // layout passes do not repeat it.
            rlBack.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    rlBack.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    rlBack.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                RelativeLayout.LayoutParams layoutParams = new
                                        RelativeLayout.LayoutParams(rlBack.getMeasuredWidth(), rlBack.getMeasuredHeight());

                                // For portrait photos the area loses 10 dp of height, given back
                                // as a top margin.
                                int adHeight = DisplayUtils.dpToPx(EditActivity.this, 10.0f);

                                if (photoBitmap.getHeight() > photoBitmap.getWidth()) {
                                    layoutParams = new RelativeLayout.LayoutParams(rlBack.getMeasuredWidth(),
                                            rlBack.getMeasuredHeight() - adHeight);
                                    layoutParams.setMargins(0, adHeight, 0, 0);
                                }

                                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
                                rlBack.setLayoutParams(layoutParams);

                                // A landscape or square photo fills the screen width unless that
                                // makes it taller than the area, in which case it is fitted to the
                                // height. Example: area 1200 px high, photo 1080x810: 1080 * 810 /
                                // 1080 = 810 fits, so photoLayout is 1080x810, centred vertically.
                                if (photoBitmap.getWidth() >= photoBitmap.getHeight()) {
                                    if ((screenWidth * photoBitmap.getHeight()) / photoBitmap.getWidth() > layoutParams.height) {
                                        RelativeLayout.LayoutParams params = new
                                                RelativeLayout.LayoutParams((layoutParams.height * photoBitmap.getWidth()) / photoBitmap.getHeight(),
                                                layoutParams.height);
                                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        photoLayout.setLayoutParams(params);
                                    }

                                    else {
                                        RelativeLayout.LayoutParams params = new
                                                RelativeLayout.LayoutParams(screenWidth, (screenWidth * photoBitmap.getHeight()) / photoBitmap.getWidth());
                                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                                        photoLayout.setLayoutParams(params);
                                    }
                                }

                                else {
                                    // A portrait photo is fitted to the area's height unless the
                                    // resulting width exceeds the screen. Example: area 1190 px,
                                    // photo 810x1080: 1190 * 810 / 1080 = 892, so photoLayout is
                                    // 892x1190, centred horizontally.
                                    if ((layoutParams.height * photoBitmap.getWidth()) / photoBitmap.getHeight() > screenWidth) {
                                        RelativeLayout.LayoutParams params = new
                                                RelativeLayout.LayoutParams(screenWidth, (screenWidth * photoBitmap.getHeight()) / photoBitmap.getWidth());
                                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                                        photoLayout.setLayoutParams(params);
                                    }

                                    else {
                                        RelativeLayout.LayoutParams params = new
                                                RelativeLayout.LayoutParams((layoutParams.height * photoBitmap.getWidth()) / photoBitmap.getHeight(),
                                                layoutParams.height);
                                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        photoLayout.setLayoutParams(params);
                                    }
                                }
                            }

                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Tints the loader icon and starts its animation, then keeps the save/done item in
     * cropMenuItem, which the touch and menu handlers switch between saveIcon and doneIcon;
     * cropMenuItem stays null until this runs.
     */
    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);

        MenuItem menuItemLoader = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoaderIcon = menuItemLoader.getIcon();

        if (menuItemLoaderIcon != null) {
            try {
                menuItemLoaderIcon.mutate();
                menuItemLoaderIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                menuItemLoader.setIcon(menuItemLoaderIcon);
            }

            catch (IllegalStateException e) {
                Log.i("Photos to Collage", e.getMessage());
            }

            ((Animatable) menuItemLoader.getIcon()).start();
        }

        cropMenuItem = menu.findItem(R.id.menu_crop);

        cropMenuItem.setIcon(saveIcon);
        return true;
    }

    /**
     * Back follows editMode: 0 shows a loaded interstitial (whose close handler finishes) or
     * finishes directly; 1 and 2 close their panel without applying anything; 3 restores the
     * confirmed adjustment values and re-renders. Closing a panel returns false without calling
     * super, so the activity stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        if (editMode == 0) {
            // Marks this ad as a leave, so its close handler finishes instead of opening
            // SaveActivity.
            saveAfterAd = false;

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                return true;
            }

            finish();
        }

        else if (editMode == 1) {
            // Cancels text editing: no overlay stays marked as the one the done handler would
            // update.
            clearEditFocus();
            editMode = 0;
            textLayout.setVisibility(RelativeLayout.GONE);
            titleText.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);
            cropMenuItem.setIcon(saveIcon);
            return false;
        }

        else if (editMode == 2) {
            editMode = 0;
            // Leaves gpuImageView unchanged, so the blur preview is dropped.
            blurLayout.setVisibility(RelativeLayout.GONE);
            blurImage.setVisibility(ImageView.GONE);
            titleText.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);
            cropMenuItem.setIcon(saveIcon);
            return false;
        }

        else if (editMode == 3) {
            // Working values go back to the last confirmed ones and the filters are rebuilt to
            // match.
            exposureValue = savedExposure;
            contrastValue = savedContrast;
            highlightValue = savedHighlight;
            shadowValue = savedShadow;
            sharpenValue = savedSharpen;
            temperatureValue = savedTemperature;
            vignetteValue = savedVignette;

            applyFilters();

            editMode = 0;
            adjustMode  = 0;

            controlLayout.setVisibility(LinearLayout.VISIBLE);
            selectList.setVisibility(RecyclerView.VISIBLE);
            changeLayout.setVisibility(LinearLayout.GONE);
            sliderLayout.setVisibility(RelativeLayout.GONE);

            titleText.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);
            cropMenuItem.setIcon(saveIcon);
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the save/done item (menu_crop) and the navigation icon (home) according to editMode,
     * and in every mode resets cropMenuItem to the save icon before passing the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (editMode == 0) {
            if (item.getItemId() == R.id.menu_crop) {
                // saveAfterAd is set before the save starts so that closing the ad opens
                // SaveActivity instead of finishing.
                saveAfterAd = true;
                checkStoragePermission();
            }

            else if (item.getItemId() == android.R.id.home) {
                saveAfterAd = false;

                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }

                else {
                    finish();
                }
            }
        }

        else if (editMode == 1) {
            if (item.getItemId() == R.id.menu_crop) {
                // The preview's text is used because the TextWatcher keeps it in step with
                // textInput.
                textContent = autofitText.getText().toString();

                if (!textContent.equals("")) {
                    // The preview is rendered through its drawing cache and copied with
                    // createBitmap, because the cache bitmap is released once caching is turned
                    // off.
                    autofitText.setDrawingCacheEnabled(true);
                    autofitText.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap textBitmap = Bitmap.createBitmap(autofitText.getDrawingCache());
                    autofitText.setDrawingCacheEnabled(false);

                    boolean replaceFlag = false;

                    // The overlay opened for editing, the one with edit enabled, gets the new
                    // bitmap and settings; if none is, the text becomes a new overlay below.
                    for (int i = 0; i < photoLayout.getChildCount(); i++) {
                        try {
                            if (photoLayout.getChildAt(i) instanceof WatermarkView) {
                                if (((WatermarkView) photoLayout.getChildAt(i)).isEditEnabled()) {
                                    replaceFlag = true;

                                    ((WatermarkView) photoLayout.getChildAt(i)).setEdit(false);
                                    ((WatermarkView) photoLayout.getChildAt(i)).setText(textContent);
                                    ((WatermarkView) photoLayout.getChildAt(i)).setColor(textColor);
                                    ((WatermarkView) photoLayout.getChildAt(i)).setFont(fontPath);
                                    ((WatermarkView) photoLayout.getChildAt(i)).setAlign((Integer) alignIcon.getTag());
                                    ((WatermarkView) photoLayout.getChildAt(i)).setCircle((Integer) circleIcon.getTag());
                                    ((WatermarkView) photoLayout.getChildAt(i)).setWaterMark(textBitmap);
                                    replaceFlag = true;
                                    break;
                                }
                            }
                        }

                        catch (Exception e) {
                            Log.i("Photos to Collage", e.getMessage());
                        }
                    }

                    if (!replaceFlag) {
                        addWatermark(textBitmap);
                    }
                }
            }

            else if (item.getItemId() == android.R.id.home) {
                // Home cancels the edit; the panel is closed below either way.
                clearEditFocus();
            }

            // Any item closes the panel; empty text adds or changes nothing.
            textLayout.setVisibility(RelativeLayout.GONE);
            editMode = 0;
            titleText.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);

            hideKeyboard();
        }

        else if (editMode == 2) {
            if (item.getItemId() == R.id.menu_crop) {
                // Done puts the blurred copy into the GPU view; photoBitmap stays the original, so
                // later blurs start again from the unblurred photo.
                gpuImageView.setImage(blurBitmap);
            }

            blurLayout.setVisibility(RelativeLayout.GONE);
            blurImage.setVisibility(ImageView.GONE);
            editMode = 0;
            titleText.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);
        }

        else if (editMode == 3) {
            // Done makes the working values the confirmed ones; any other item restores the
            // confirmed values and re-renders.
            if (item.getItemId() == R.id.menu_crop) {
                savedExposure = exposureValue;
                savedContrast = contrastValue;
                savedHighlight = highlightValue;
                savedShadow = shadowValue;
                savedSharpen = sharpenValue;
                savedTemperature = temperatureValue;
                savedVignette = vignetteValue;
            }

            else {
                exposureValue = savedExposure;
                contrastValue = savedContrast;
                highlightValue = savedHighlight;
                shadowValue = savedShadow;
                sharpenValue = savedSharpen;
                temperatureValue = savedTemperature;
                vignetteValue = savedVignette;
                applyFilters();
            }

            controlLayout.setVisibility(LinearLayout.VISIBLE);
            selectList.setVisibility(RecyclerView.VISIBLE);
            changeLayout.setVisibility(LinearLayout.GONE);
            sliderLayout.setVisibility(RelativeLayout.GONE);
            editMode = 0;
            adjustMode = 0;
            titleText.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);
        }

        cropMenuItem.setIcon(saveIcon);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows either the save item or the loader spinner, never both, according to showLoader.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_crop).setVisible(!showLoader);
        menu.findItem(R.id.menu_loader).setVisible(showLoader);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant for request 102, checkStoragePermission runs again and now starts the save; a
     * denial ends without feedback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds a copy of the photo that is blurred everywhere except inside the mask square at
     * (startX, startY). blurReady is false from onPreExecute until onBlurred, which is how
     * startBlur skips touches while one runs.
     */
    class BlurTask extends AsyncTask<Void, Integer, Bitmap> {
        private int startX;
        private int startY;

        public BlurTask(int x, int y) {
            this.startX = x;
            this.startY = y;
        }

        @Override
        protected void onPreExecute() {
            blurReady = false;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap blurredBitmap = null;

            try {
                // The masked slice of the original photo is drawn back over the blurred copy at
                // the same offset, so the masked area shows the unblurred photo.
                Bitmap slicedBitmap = BitmapUtils.applyMaskAt(photoBitmap,
                        maskBitmap, startX, startY);
                // Blurs the whole photo with radius 8 passed to BitmapBlur.blur; the result is
                // also the canvas target below.
                Bitmap blurred = BitmapBlur.blur(photoBitmap, 8);
                Canvas blurCanvas = new Canvas(blurred);
                blurCanvas.drawBitmap(slicedBitmap, startX, startY, new Paint());
                // The slice is recycled as soon as it is drawn; only the blurred copy is returned
                // and kept as blurBitmap.
                slicedBitmap.recycle();
                blurredBitmap = blurred;
            }

            catch (Exception e) {
                e.printStackTrace();
            }

            // A failure returns null, so onBlurred clears blurImage and sets blurBitmap to null.
            return blurredBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onBlurred(result);
        }

        protected void onBlurred(Bitmap result) {
            blurBitmap = result;
            blurImage.setImageBitmap(result);
            blurReady = true;
        }
    }

    /**
     * doInBackground does no work; the save runs in onPostExecute on the UI thread, because
     * saveImage captures views. A successful save shows the interstitial (its close handler opens
     * SaveActivity) or, with no ad loaded, loads one and opens SaveActivity directly with the file
     * path as data.
     */
    class SaveImageTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            showLoader = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String result) {
            savedPath = saveImage();
            showLoader = false;

            // An empty path means saveImage failed, so no ad or SaveActivity follows.
            if (savedPath.equals("")) {
                Toast.makeText(EditActivity.this, "Couldn't save photo, error",
                        Toast.LENGTH_SHORT).show();
            }

            else {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }

                else {
                    loadInterstitial();

                    Intent intent = new Intent().setClass(EditActivity.this,
                            SaveActivity.class);
                    intent.setData(Uri.parse(savedPath));
                    startActivity(intent);
                }
            }
        }
    }
}
