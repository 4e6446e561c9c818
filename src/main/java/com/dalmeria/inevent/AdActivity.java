/*
 * Shows the bitmap held in the shared GlobalContents.adToShow field, and clears that field when
 * the screen is destroyed; the close button only finishes the activity.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;

/**
 * Shows the splash advertisement that GlobalContents.loadAdvertisement picked and loaded, full
 * screen, until the user closes it.
 */
public class AdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        ImageView adImage = (ImageView) findViewById(R.id.adImage);
        // A null bitmap is skipped, which leaves the image view as the layout inflated it.
        if (GlobalContents.adToShow != null)
            adImage.setImageBitmap(GlobalContents.adToShow);

        findViewById(R.id.adClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference lets the bitmap be collected once nothing else holds it. A
        // later AdActivity then shows nothing unless a new ad is loaded.
        GlobalContents.adToShow = null;
        super.onDestroy();
    }
}
