/*
 * Shows a full-screen promotional image whose campaign, URL and image keys arrive as intent
 * extras. onCreate reads the extras, inflates the layout and calls UpdateOrientation.
 * UpdateOrientation locks the screen to the orientation reported by the LandeTor instance and
 * loads the matching bitmap from CacheManager, falling back to the other orientation's image.
 * Tapping the image reports a click, closes the activity and opens the URL, while the close button
 * and the back key only close it. Every close path goes through CloseActivity, so the LandeTor
 * instance is told the ad closed before finish runs.
 */
package com.landetor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landetor.sdk.util.CacheManager;

public class BasePromoActivity extends Activity {
    private static final String TAG = "GOW.PromoActivity";
    ImageView image;
    TextView titleText;
    TextView messageText;
    Button closeButton;
    Button buttonInstall;


    /**
     * Extras copied from the launching intent in onCreate; camp is passed to AdEvent on a click
     * and url is opened in the browser.
     */
    String camp;
    String title;
    String message;
    String url;

    boolean portrait = false;

    /**
     * Cache keys handed to CacheManager.GetBitmap and CacheManager.Resize.
     */
    String portrait_image;
    String landscape_image;

    Bitmap bitmap;

    // Implementation

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The no-title feature must be requested before setContentView, which is why both
            // window calls come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            Intent t = getIntent();
            camp = t.getStringExtra("camp");
            title = t.getStringExtra("title");
            message = t.getStringExtra("message");
            url = t.getStringExtra("url");

            portrait_image = t.getStringExtra("portrait_image");
            landscape_image = t.getStringExtra("landscape_image");

            // The portrait layout is used for both orientations; only the requested orientation
            // and the bitmap differ.
            setContentView(R.layout.gow_activity_promo_portrait);

            image = findViewById(R.id.gow_interstitial_image);
            closeButton = findViewById(R.id.gow_close_button);

            // Runs after findViewById so the image view exists when the bitmap is set.
            UpdateOrientation();

            // close button action
            if (closeButton != null) {

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CloseActivity();
                    }
                });
            }

            // click on image action
            if (image != null) {
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    if (LandeTor.getInstance()!=null)  LandeTor.getInstance().AdEvent(camp, "clicked");

                        // The click is reported and the activity closed before the browser starts,
                        // so notifyAdClosed fires even when the user leaves through the link.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        CloseActivity();
                        startActivity(browserIntent);
                    }
                });
            }

        } catch (Exception e) {
            // Any failure during setup ends the activity without showing the promo.
            e.printStackTrace();
            finish();
        }
    }

    // Callbacks

    // back on button
    @Override
    public void onBackPressed() {
        CloseActivity();
    }

    private void CloseActivity() {
        try {
            // When there is no instance, the activity just finishes.
            if (LandeTor.getInstance()!=null) LandeTor.getInstance().notifyAdClosed();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void UpdateOrientation() {
        try {
            // define source
            Bitmap tbitmap= null;
            // Any value other than landscape or portrait leaves tbitmap null, so no orientation is
            // requested and only the error log runs.
            int o = LandeTor.getInstance().getBaseOrientation();

            if (o == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                tbitmap = CacheManager.GetBitmap(landscape_image);
                if (tbitmap == null) {
                    Log.e(TAG,"Landscape bitmap is null");
                    tbitmap = CacheManager.GetBitmap(portrait_image);
                }
            } else if (o == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                tbitmap = CacheManager.GetBitmap(portrait_image);
                if (tbitmap == null) {
                    Log.e(TAG,"Portrait bitmap is null");
                    tbitmap = CacheManager.GetBitmap(landscape_image);
                }
            }

            // update image
            if (tbitmap != null) {
                // update image
                if (image != null) {
                    image.setImageBitmap(tbitmap);
                }

            } else {
                Log.e(TAG,"CheckOrientation: bitmap is null");
            }

        } catch(Exception e)
        {
            // Any exception in the lookup, for example from a null LandeTor instance, lands here
            // and asks CacheManager to resize both cached images instead of setting one.
            Log.e(TAG,"resizing");
            CacheManager.Resize(landscape_image);
            CacheManager.Resize(portrait_image);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
}
