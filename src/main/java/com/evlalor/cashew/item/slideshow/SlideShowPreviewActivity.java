/*
 * Lists previews of an item's images; tapping one opens the slideshow at that image. It reads the
 * same "kwUri" and "itemIndex" extras as the slideshow, binds a PreviewGridAdapter to the ListView
 * and has the adapter load its data through this activity.
 */
package com.evlalor.cashew.item.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.BaseActivity;

public class SlideShowPreviewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a loaded config the screen closes, and the return skips the rest of onCreate.
        if(!AppGlobals.isConfigLoaded()) { finish(); return; }

        getSupportActionBar().hide();

        setContentView(R.layout.slideshow_preview);

        Intent intent = getIntent();
        String kwUri = intent.getStringExtra("kwUri");
        int elementIndex = intent.getIntExtra("itemIndex", -1);

        // Populate list
        ListView listView = (ListView) findViewById(android.R.id.list);
        PreviewGridAdapter previewGridAdapter = new PreviewGridAdapter(kwUri, elementIndex);
        listView.setAdapter(previewGridAdapter);
        previewGridAdapter.loadData(this);

        previewGridAdapter.setClickListener(new PreviewGridAdapter.PreviewClickListener() {
            public void onItemClick(int position) {
                Intent intent = new Intent(SlideShowPreviewActivity.this, SlideShowActivity.class);
                // The extras are copied first so the slideshow keeps kwUri and itemIndex, then
                // "initialPosition" is overwritten with the tapped position. finish() makes the
                // screens replace each other instead of stacking.
                intent.putExtras(getIntent());
                intent.putExtra("initialPosition", position);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppUtils.releaseViewListeners(findViewById(R.id.SlideshowpreviewRootView));

        System.gc();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
