/*
 * Shows a scanner screen that finishes with the scanned text as its result, or with
 * RESULT_CANCELED when the user goes back. The flash flag, the auto-focus flag and the chosen
 * format indices live in fields and survive recreation through the saved-state bundle. They are
 * pushed to scannerView on resume and whenever a menu item toggles them. FormatSelectorDialog
 * edits the format selection, and its callback replaces the index list and reapplies it. Pausing
 * calls scannerView.stopCamera() and dismisses any open dialogs.
 */
package com.evlalor.cashew.forms.scan.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;

import com.google.zxing.Result;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.tool.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans a barcode and returns its text as the activity result.
 */
public class ScannerActivity extends BaseActivity implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler, FormatSelectorDialog.OnFormatsSelectedListener {
    /**
     * Created in onCreate; every later lifecycle method uses it without a null check.
     */
    private me.dm7.barcodescanner.zxing.ZXingScannerView scannerView;
    private boolean flashOn;
    private boolean autoFocusOn;
    /**
     * Holds positions in ZXingScannerView.ALL_FORMATS rather than format objects; updateFormats expands null or
     * empty to every position.
     */
    private ArrayList<Integer> selectedFormats;
    private BeepManager beepManager;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Without saved state the defaults are flash off, auto-focus on and no format list, which
        // updateFormats turns into all formats.
        if (state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocusOn = state.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = state.getIntegerArrayList("SELECTED_FORMATS");
        } else {
            flashOn = false;
            autoFocusOn = true;
            selectedFormats = null;
        }
        beepManager = new BeepManager(this);

        // Created before updateFormats so the format list reaches the view; updateFormats skips
        // the view while it is null.
        scannerView = new me.dm7.barcodescanner.zxing.ZXingScannerView(this);

        updateFormats();

        setContentView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The settings are reapplied on every resume, so values restored in onCreate or changed
        // while paused take effect.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        scannerView.setFlash(flashOn);
        scannerView.setAutoFocus(autoFocusOn);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("FLASH_STATE", flashOn);
        state.putBoolean("AUTO_FOCUS_STATE", autoFocusOn);
        state.putIntegerArrayList("SELECTED_FORMATS", selectedFormats);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Titles reflect the current state; onOptionsItemSelected retitles the same items when the
        // user toggles them.
        if (flashOn) {
            menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_on);
        } else {
            menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_off);
        }
        android.support.v4.view.MenuItemCompat.setShowAsAction(menuItem, 2);

        if (autoFocusOn) {
            menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on);
        } else {
            menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off);
        }
        android.support.v4.view.MenuItemCompat.setShowAsAction(menuItem, 2);

        menuItem = menu.add(0, R.id.menu_formats, 0, R.string.formats);
        android.support.v4.view.MenuItemCompat.setShowAsAction(menuItem, 2);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_flash:
                // The field is flipped first, so the new title, the view and a later
                // onSaveInstanceState all see the new value.
                flashOn = !flashOn;
                if (flashOn) {
                    item.setTitle(R.string.flash_on);
                } else {
                    item.setTitle(R.string.flash_off);
                }
                scannerView.setFlash(flashOn);
                return true;
            case R.id.menu_auto_focus:
                autoFocusOn = !autoFocusOn;
                if (autoFocusOn) {
                    item.setTitle(R.string.auto_focus_on);
                } else {
                    item.setTitle(R.string.auto_focus_off);
                }
                scannerView.setAutoFocus(autoFocusOn);
                return true;
            case R.id.menu_formats:
                // newInstance gives the dialog a copy of the list, so ticking boxes leaves
                // selectedFormats unchanged until OK calls onFormatsSelected.
                FormatSelectorDialog.newInstance(this, selectedFormats)
                        .show(getSupportFragmentManager(), "format_selector");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Going back always reports a cancelled result, so the caller gets no scanned value.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // Called with the decoded barcode: beeps and returns its trimmed text.
    @Override
    public void handleResult(Result result) {
        beepManager.playBeep();
        // The text travels in the scanned_value extra, and finish() delivers it to the activity
        // that started this one.
        Intent intent = new Intent();
        intent.putExtra("scanned_value", result.getText().trim());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Only dismisses the fragment tagged scan_results, if one is attached; it shows nothing.
     */
    public void showScanResults() {
        dismissDialog("scan_results");
    }

    public void showFormatSelector() {
        dismissDialog("format_selector");
    }

    /**
     * findFragmentByTag returns null when no fragment has the tag, hence the check; the cast
     * expects any tagged fragment to be a DialogFragment.
     */
    public void dismissDialog(String tag) {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void onFormatsSelected(ArrayList<Integer> which) {
        // The dialog's list is kept by reference; if the user unticked everything, updateFormats
        // refills it with all positions.
        selectedFormats = which;
        updateFormats();
    }

    /**
     * Example: with selectedFormats null and five entries in ALL_FORMATS the list becomes [0,1,2,3,4] and
     * all five formats are set; with [3,1] only entries 3 and 1 are set, in that order.
     */
    public void updateFormats() {
        List<com.google.zxing.BarcodeFormat> formats = new ArrayList<>();
        if (selectedFormats == null || selectedFormats.isEmpty()) {
            selectedFormats = new ArrayList<>();
            for (int i = 0; i < me.dm7.barcodescanner.zxing.ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }
        for (int index : selectedFormats) {
            formats.add(me.dm7.barcodescanner.zxing.ZXingScannerView.ALL_FORMATS.get(index));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both dialogs are dismissed so that none stays on screen across the pause.
        scannerView.stopCamera();
        showScanResults();
        showFormatSelector();
    }
}
