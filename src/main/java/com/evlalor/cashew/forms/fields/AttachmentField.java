/*
 * Lists file attachments as rows, each with a filename and a remove button, inside filesContainer,
 * together with an add button. The AttachmentsField parent owns the attachments list and calls
 * createView, removeView and setViewEditable by position. Row positions in filesContainer must
 * therefore stay aligned with the attachments list.
 */
package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentField extends AttachmentsField {

    private LinearLayout filesContainer;

    public AttachmentField(JSONObject schema, String parentItemKey) throws JSONException {
        super(schema, parentItemKey);
    }

    @Override
    public void inflateInto(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.container = inflater.inflate(R.layout.form_field_file, parent, false);
        this.filesContainer = (LinearLayout) this.container.findViewById(R.id.files_container);
        this.addButton = (ImageButton)container.findViewById(R.id.button_add);
        // The add button carries the field as its tag so a shared click handler can find which
        // field it belongs to.
        this.addButton.setTag(this);
        UiUtils.applyNavBarStyle(itemKey, this.addButton);
        parent.addView(this.container);
    }

    @Override
    protected void clearViews() {
        // Clearing here consists of removing every attachment row.
        this.filesContainer.removeAllViews();
    }

    @Override
    public void createView(final Context context, Attachment attachment) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View rowContainer = inflater.inflate(R.layout.form_field_file_row,
                this.filesContainer, false);
        // The row and its filename view carry the Attachment as their tag, so handlers can reach
        // the attachment from the view.
        rowContainer.setTag(attachment);

        ImageButton button = (ImageButton) rowContainer.findViewById(R.id.button_remove);
        TextView valueView = (TextView) rowContainer.findViewById(R.id.filename);
        // The click handler removes the row's position at click time, which matches its position
        // in attachments.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAttachment(filesContainer.indexOfChild(rowContainer));
                // After a removal, uploadAsync is started through the listener's owner chain so
                // the change is sent.
                getSectionInstance().getSection().getPage().getForm().uploadAsync();
            }
        });
        valueView.setTag(attachment);
        valueView.setText(attachment.fileName);
        this.filesContainer.addView(rowContainer);
        // The row is already attached when styling runs, so a JSONException leaves an unstyled but
        // working row.
        try {
            CellStyles.applyDetailsStyle(valueView, itemKey);
            UiUtils.applyNavBarStyle(itemKey, button);
        }
        catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
    }

    @Override
    public void createViews(Context context, List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            createView(context, attachment);
        }
    }

    @Override
    protected void removeView(int position) {
        // The position is the same index used in attachments, which keeps the rows aligned with
        // the list.
        this.filesContainer.removeViewAt(position);
    }

    @Override
    protected void setViewEditable(int position, boolean editable) {
        // Read-only rows hide the remove button instead of disabling it; a row layout without the
        // button is left unchanged.
        View rowContainer = this.filesContainer.getChildAt(position);
        View button = rowContainer.findViewById(R.id.button_remove);
        if (button != null) {
            button.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> values) {
        // Nothing needs to be done here for files
    }
}
