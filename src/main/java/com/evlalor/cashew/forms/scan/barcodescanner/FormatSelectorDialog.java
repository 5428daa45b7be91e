/*
 * Shows a multi-choice list of every entry in ZXingScannerView.ALL_FORMATS and reports the ticked positions to
 * OnFormatsSelectedListener when OK is pressed. newInstance copies the caller's list, so ticking
 * boxes edits only the dialog's copy, and Cancel discards it. The fragment is retained across
 * configuration changes because its listener and list live in plain fields, not in the arguments
 * bundle.
 */
package com.evlalor.cashew.forms.scan.barcodescanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evlalor.cablepark.R;

import java.util.ArrayList;

public class FormatSelectorDialog extends DialogFragment {
    public interface OnFormatsSelectedListener {
        void onFormatsSelected(ArrayList<Integer> which);
    }

    private OnFormatsSelectedListener listener;
    /**
     * Positions in ZXingScannerView.ALL_FORMATS, matching the indices that ScannerActivity keeps.
     */
    private ArrayList<Integer> selectedFormats;

    public FormatSelectorDialog() {
    }

    public static FormatSelectorDialog newInstance(
            OnFormatsSelectedListener listener, ArrayList<Integer> selectedFormats) {
        FormatSelectorDialog fragment = new FormatSelectorDialog();
        // A null list is treated as empty, so the dialog opens with nothing ticked.
        if (selectedFormats == null) {
            selectedFormats = new ArrayList<>();
        }
        fragment.selectedFormats = new ArrayList<>(selectedFormats);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same instance across configuration changes, so the fields set by newInstance
        // are not lost.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are null when the fragment was built through the empty constructor instead of
        // newInstance; the dialog then closes itself.
        if (selectedFormats == null || listener == null) {
            dismiss();
            return null;
        } else {
            // Lists every supported format and checks the ones already selected
            String[] formats = new String[me.dm7.barcodescanner.zxing.ZXingScannerView.ALL_FORMATS.size()];
            boolean[] selected = new boolean[me.dm7.barcodescanner.zxing.ZXingScannerView.ALL_FORMATS.size()];
            int i = 0;
            for (com.google.zxing.BarcodeFormat format : me.dm7.barcodescanner.zxing.ZXingScannerView.ALL_FORMATS) {
                formats[i] = format.toString();
                // Row i corresponds to entry i of ALL_FORMATS, so a stored index maps directly to a
                // checkbox.
                if (selectedFormats.contains(i)) {
                    selected[i] = true;
                } else {
                    selected[i] = false;
                }
                ++i;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_formats)
                    .setMultiChoiceItems(formats, selected,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which, boolean b) {
                                    if (b) {
                                        selectedFormats.add(which);
                                    } else if (selectedFormats.contains(which)) {
                                        // indexOf comes first because List.remove(int) removes by
                                        // position; passing which directly would remove whatever
                                        // element sits at that position.
                                        selectedFormats.remove(selectedFormats.indexOf(which));
                                    }
                                }
                            }).setPositiveButton(R.string.ok_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                // Passes the dialog's own list in tick order; for example, ticking
                                // 3 and then 1 reports [3,1].
                                listener.onFormatsSelected(selectedFormats);
                            }
                        }
                    }).setNegativeButton(R.string.cancel_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
            return builder.create();
        }
    }
}
