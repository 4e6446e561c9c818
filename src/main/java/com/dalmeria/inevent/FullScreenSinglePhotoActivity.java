/*
 * Shows one picture over the whole screen; a tap or Back closes it. Extras: "photoUrl" (the
 * picture's address), "display" (true to show it; callers always pass true) and "forQrCode". With
 * forQrCode the value is a person's QR code: an address is loaded as a picture, any other text is
 * drawn as a QR code, on white and at full brightness so a scanner can read it.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.ToastHelper;

public class FullScreenSinglePhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_single_photo);

        final String photoUrl = getIntent().getStringExtra("photoUrl");
        final boolean display = getIntent().getBooleanExtra("display", true);
        final boolean forQrCode = getIntent().getBooleanExtra("forQrCode", false);

        if (!display || photoUrl == null || photoUrl.isEmpty()) {
            ToastHelper.make(R.string.toastNoPicture, this);
            finish();
            return;
        }

        final View rootView = findViewById(R.id.rootView);
        final ImageView photo = (ImageView) findViewById(R.id.photo);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final boolean isAddress = photoUrl.startsWith("http://") || photoUrl.startsWith("https://")
                || photoUrl.startsWith("file:") || photoUrl.startsWith("content:");

        if (forQrCode) {
            rootView.setBackgroundColor(Color.WHITE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = 1f;
            getWindow().setAttributes(layoutParams);
        }

        if (forQrCode && !isAddress) {
            try {
                final Bitmap qrCode = LabelBuilder.buildStandaloneQrCode(photoUrl, 800);
                photo.setImageBitmap(qrCode);
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.make(R.string.toastNoPicture, this);
                finish();
            }
        } else {
            GlobalContents.getGlobalContents(this).getImageLoader(photoUrl, photo);
        }
    }
}
