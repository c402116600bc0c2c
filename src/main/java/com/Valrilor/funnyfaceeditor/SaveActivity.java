/*
 * Shows the finished photo named by the incoming Intent's data path, styles the toolbar from
 * Intent extras, and offers sharing through up to three app slots plus a general chooser. onCreate
 * sets the layout first and then reads the extras. Reading the extras builds the toolbar, so the
 * layout must already exist. It then loads the ad, sizes and decodes the preview, and queries the
 * activities that accept an image ACTION_SEND. collectMatchingTargets runs once per preferred
 * package fragment and fills two scratch lists. reorderTargets then rewrites shareTargets with
 * those matches first and nulls the scratch lists, so neither may run after it.
 */
package com.Valrilor.funnyfaceeditor;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Valrilor.funnyfaceeditor.util.AppConfig;
import com.Valrilor.funnyfaceeditor.util.DisplayUtils;
import com.Valrilor.funnyfaceeditor.bitmap.BitmapLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveActivity extends AppCompatActivity
{
    /**
     * Activities able to receive an image ACTION_SEND; after reorderTargets its first three
     * entries fill the share slots.
     */
    private List<ResolveInfo> shareTargets;

    /**
     * Package names already matched by collectMatchingTargets, which reorderTargets uses to skip
     * them; null once reordering ends.
     */
    private List< String > matchedPackages;
    /**
     * Matched targets in fragment order, later extended with the rest and copied back into
     * shareTargets.
     */
    private List<ResolveInfo> matchedTargets;
    private String toolbarTitle;
    private int toolbarColor;
    private int toolbarWidgetColor;
    /**
     * Absolute path of the saved image, set in onCreate and read by every share handler.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        Intent intent = getIntent();
        readIntentExtras(intent);

        AdView mAdView = findViewById(R.id.adView);
        // Ads load only when enabled in AppConfig, and test mode adds test devices to the request.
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

        int width = DisplayUtils.getScreenWidth(this);

        int margin = DisplayUtils.dpToPx(this, 10);

        Typeface typefaceLight = Typeface.createFromAsset(getAssets(),
                AppConfig.fontAsset);

        ImageView ivPhoto = findViewById(R.id.ivsharephoto);

        // The preview is a square one third of the screen width, e.g. a 1080 pixel wide screen
        // gives 360 by 360, placed under the toolbar with a top margin.
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(width / 3,
                width / 3);

        lparams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        lparams.setMargins(0, margin, 0, 0);

        ivPhoto.setLayoutParams(lparams);

        //Display the final image
        File file = new File(intent.getData().getPath());
        imagePath = file.getAbsolutePath();

        // These are the dimensions handed to BitmapLoader for the preview decode.
        int[] dims = { 720, 720 };
        Bitmap bitmap = BitmapLoader.decodeFile(this, dims, imagePath);
        ivPhoto.setImageBitmap(bitmap);

        //Set the font (Text)
        TextView tvPhoto = findViewById(R.id.tvshare);
        tvPhoto.setTypeface(typefaceLight);

        PackageManager packageManager = this.getPackageManager();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        File photoFile = new File(imagePath);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));

        // Flags 0 adds no extra filtering, so the result has each activity that matches the image
        // share Intent.
        shareTargets = packageManager.queryIntentActivities(shareIntent, 0);

        matchedPackages = new ArrayList<String>();
        matchedTargets = new ArrayList<ResolveInfo>();

        // Call order sets priority: targets matching earlier fragments end up earlier, so the
        // first fragment found on the device takes slot one. Matching uses contains, so one
        // fragment can match several packages, and a target matching two fragments is added once
        // per match.
        collectMatchingTargets("facebook.katana");

        collectMatchingTargets("instagram.android");

        collectMatchingTargets("facebook.orca");

        collectMatchingTargets("snapchat.android");

        collectMatchingTargets("whatsapp");

        collectMatchingTargets("pinterest");

        collectMatchingTargets("twitter.android");


        collectMatchingTargets("naver.line.android");

        collectMatchingTargets("viber.voip");

        collectMatchingTargets("linkedin.android");

        collectMatchingTargets("android.imoim");

        // Must follow every collectMatchingTargets call, because it nulls the lists those calls
        // write into.
        reorderTargets();

        // Each slot is filled only if the list has that many entries, and unfilled slots keep what
        // the layout defines. The target is captured as a final local so the click listener shares
        // with that exact activity.
        if (shareTargets.size() > 0) {
            final ImageView ivShare1 = findViewById(R.id.ivshare1);
            final TextView tvShare1 = findViewById(R.id.tvshare1);
            final ResolveInfo target = shareTargets.get(0);
            ivShare1.setImageDrawable(target.loadIcon(packageManager));
            tvShare1.setText(target.loadLabel(packageManager));
            tvShare1.setTypeface(typefaceLight);

            ivShare1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWith(target);
                }
            });
        }

        if (shareTargets.size() > 1) {
            final ImageView ivShare2 = findViewById(R.id.ivshare2);
            final TextView tvShare2 = findViewById(R.id.tvshare2);
            final ResolveInfo target2 = shareTargets.get(1);
            ivShare2.setImageDrawable(target2.loadIcon(packageManager));
            tvShare2.setText(target2.loadLabel(packageManager));
            tvShare2.setTypeface(typefaceLight);

            ivShare2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWith(target2);
                }
            });
        }

        if (shareTargets.size() > 2) {
            final ImageView ivShare3 = findViewById(R.id.ivshare3);
            final TextView tvShare3 = findViewById(R.id.tvshare3);
            final ResolveInfo target3 = shareTargets.get(2);
            ivShare3.setImageDrawable(target3.loadIcon(packageManager));
            tvShare3.setText(target3.loadLabel(packageManager));
            tvShare3.setTypeface(typefaceLight);

            ivShare3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWith(target3);
                }
            });
        }

        ImageView ivMoreApps = findViewById(R.id.ivsharemore);

        TextView tvMoreApps = findViewById(R.id.tvsharemore);
        tvMoreApps.setTypeface(typefaceLight);

        // The more button ignores the ordered list and lets the system chooser offer any app that
        // accepts the image.
        ivMoreApps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Any exception while building or starting the chooser shows a short error toast
                // instead of propagating.
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    File photoFile = new File(imagePath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.fromFile(photoFile));

                    Intent chooserIntent = Intent.createChooser(shareIntent,
                            "Share");
                    chooserIntent
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooserIntent);
                } catch (Exception exception) {
                    Toast.makeText(SaveActivity.this, "Couldn't share photo, error",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the image straight to one chosen activity, still wrapped in a chooser Intent; any
     * exception is caught and reported with a toast.
     */
    private void shareWith(ResolveInfo target) {
        try {
            ActivityInfo activityInfo = target.activityInfo;

            ComponentName componentName = new ComponentName(
                    activityInfo.applicationInfo.packageName,
                    activityInfo.name);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.setClassName(activityInfo.packageName,
                    activityInfo.name);
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(new File(imagePath)));
            // This replaces the component set by setClassName, taking the package from
            // applicationInfo rather than activityInfo.
            shareIntent.setComponent(componentName);

            Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
            startActivity(chooserIntent);
        } catch (Exception exception) {
            Toast.makeText(this, "Couldn't share photo, error", Toast.LENGTH_SHORT).show();
        }
    }

    // Remembers every share target whose package contains the given fragment
    private void collectMatchingTargets(String packageName) {
        // Each call scans the whole list and appends in list order, so targets under one fragment
        // keep their query order.
        for (int i = 0; i < shareTargets.size(); i++) {
            ResolveInfo element = shareTargets.get(i);
            if (element.activityInfo.packageName.contains(packageName)) {
                matchedPackages.add(element.activityInfo.packageName);
                matchedTargets.add(element);
            }
        }
    }

    @SuppressLint("PrivateResource")
    private void readIntentExtras(Intent intent) {
        toolbarColor = intent.getIntExtra("com.yalantis.ucrop.ToolbarColor", ContextCompat.getColor(this, R.color.ucrop_color_toolbar));
        toolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor",
                ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        toolbarTitle = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        // isEmpty treats both null and an empty string as absent, so either case uses the
        // savephoto string.
        toolbarTitle = !TextUtils.isEmpty(toolbarTitle) ? toolbarTitle : getResources().getString(R.string.savephoto);

        setupToolbar();
    }

    /**
     * Colors the toolbar, its custom title view and the close icon, then installs it as the
     * support action bar with the built-in title hidden so only the custom title view shows.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(toolbarWidgetColor);
        final TextView toolbarTitleTextView = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTextView.setTextColor(toolbarWidgetColor);
        toolbarTitleTextView.setText(toolbarTitle);
        toolbarTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.fontAsset));

        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the same resource.
        Drawable closeIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        closeIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(closeIcon);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    // Puts the preferred apps first, followed by all remaining share targets
    private void reorderTargets() {
        // Unmatched targets are appended in query order. The test is by package name, and
        // collectMatchingTargets has already taken every activity of a matched package.
        for (int i = 0; i < shareTargets.size(); i++) {
            ResolveInfo element = shareTargets.get(i);
            if (!matchedPackages.contains(element.activityInfo.packageName)) {
                matchedTargets.add(element);
            }
        }
        // The contents are copied back before matchedTargets is cleared, because clearing it first
        // would leave shareTargets empty.
        shareTargets.clear();
        shareTargets.addAll(matchedTargets);
        matchedPackages.clear();
        matchedTargets.clear();
        matchedPackages = null;
        matchedTargets = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home item is the navigation close icon; it acts as back, and the event still reaches
        // super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


}
