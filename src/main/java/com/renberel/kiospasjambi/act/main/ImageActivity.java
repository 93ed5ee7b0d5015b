/*
 * Shows one image, loaded by Glide from the URL passed in the launching intent's extras, inside a
 * zoomable TouchImageView whose zoom is capped at four times.
 */
package com.renberel.kiospasjambi.act.main;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.widget.TouchImageView;

public class ImageActivity extends CustomActivity {
    private static final String TAG = "ImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Bundle
        String url = getIntent().getStringExtra(ConstantsExtras.EXTRA_URL);
        TouchImageView imageView = findViewById(R.id.image);
        Glide.with(this)
                .load(url)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(imageView);
        // The cap is set after the Glide request is queued; Glide finishes the load later,
        // asynchronously.
        imageView.setMaxZoom(4f);
    }
}
