/*
 * Shows a full-screen, swipeable slideshow of an item's images and can switch to a preview list of
 * the same images. It reads "kwUri", "itemIndex" and "initialPosition" from its intent, builds a
 * SingleImageAdapter from the first two and passes it to SlideShowLayout. In onStop it writes the
 * current slide back into the intent as "initialPosition".
 */
package com.evlalor.cashew.item.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.BaseActivity;

public class SlideShowActivity extends BaseActivity {

    private SlideShowLayout slideShowLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a loaded config the screen closes at once, and the return keeps the rest of
        // onCreate from running.
        if(!AppGlobals.isConfigLoaded()) { finish(); return; }

        getSupportActionBar().hide();

        setContentView(R.layout.slideshow);

        Intent intent = getIntent();

        String kwUri = intent.getStringExtra("kwUri");
        int initialPosition = intent.getIntExtra("initialPosition", 0);
        // -1 is the fallback when the caller passes no item index.
        int elementIndex = intent.getIntExtra("itemIndex", -1);
        // The start slide is read once and then dropped, so the extras copied by the list button
        // carry no stale position; onStop puts the current slide back.
        intent.removeExtra("initialPosition");

        // Populate data
        SingleImageAdapter imageAdapter = new SingleImageAdapter(kwUri, elementIndex);

        // Init slideshow
        slideShowLayout = (SlideShowLayout) findViewById(R.id.slideshow);
        // The layout reads this position only when it first builds its pages during layout, so it
        // has to be set before that pass.
        slideShowLayout.setInitialPosition(initialPosition);
        slideShowLayout.setAdapter(imageAdapter);

        // Setup buttons
        Button btList = (Button) findViewById(R.id.button_list);
        btList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SlideShowActivity.this, SlideShowPreviewActivity.class);
                // Copying every extra keeps kwUri and itemIndex, so the preview shows the same
                // images. finish() makes the two screens replace each other instead of stacking.
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppUtils.releaseViewListeners(findViewById(R.id.SlideshowRootView));

        System.gc();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remember the current slide
        getIntent().putExtra("initialPosition", slideShowLayout.getCurrentIndex());
    }

}
