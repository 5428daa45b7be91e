package com.evlalor.cashew.tool;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.cablepark.R;

import java.util.Locale;

/**
 * This custom auto complete text view implementation
 * displays the matched contact name and a thumbnail, if available to the user.
 * It also formats the approved contact to "Contact Name <email@mail.example>, " so that it preserves
 * the original auto complete text view's capability to take multiple list of email addresses.
 */
public class ContactsAutoComplete extends AutoCompleteTextView {

    private String prefix = "";
    private String separator = ", ";

    public ContactsAutoComplete(Context context) {
        super(context);
        // A threshold of 0 lets suggestions start without a minimum length, though
        // performFiltering still skips an empty term.
        setThreshold(0);
        initAdapter();
    }

    public ContactsAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(0);
        initAdapter();
    }

    public ContactsAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setThreshold(0);
        initAdapter();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String filterText = text.toString().trim();
        int end = filterText.lastIndexOf(getSeperator());
        end = end < 0 ? 0 : end + getSeperator().length();
        prefix = filterText.substring(0, end);
        filterText = filterText.substring(end);
        if (!TextUtils.isEmpty(filterText)) {
            super.performFiltering(filterText, keyCode);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Puts the earlier entries back in front of the chosen one and appends the separator so
        // the next address can be typed at once.
        super.replaceText(prefix + text + getSeperator());
    }

    public String getSeperator() {
        return separator;
    }

    public void setSeperator(String separator) {
        this.separator = separator;
    }

    private void initAdapter() {
        setAdapter(new ContactCursorAdapter(getContext(), null));
    }

    /**
     * Provides cursor for the authorized contact people.
     */
    public static class ContactCursorAdapter extends CursorAdapter implements Filterable {

        private final ContentResolver contentResolver;

        public ContactCursorAdapter(Context context, Cursor c) {
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
            contentResolver = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.list_email, parent, false);
            bindView(view, context, cursor);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Get the email address
            final TextView txtContactName = (TextView) view.findViewById(R.id.contact_name);
            final TextView txtContactEmail = (TextView) view.findViewById(R.id.contact_email);
            final ImageView imgContactAvatar = (ImageView) view.findViewById(R.id.contact_avatar);

            // Get the detail columns
            String contactName = cursor.getString(1);
            String emailAddress = cursor.getString(2);

            // If the cursor isn't on the first record, get the name and compare it with the prior
            String priorContactName = null;
            // Rows are sorted by display name, so a contact with several emails lies in adjacent
            // rows; the cursor is moved back afterwards so the caller's position is kept.
            if (cursor.getPosition() != 0) {
                if (cursor.move(-1)) {
                    priorContactName = cursor.getString(1);
                    cursor.move(1);
                }
            }

            // Set the email address
            txtContactEmail.setText(emailAddress);

            // If the prior name is identical to the current name
            // Don't show the prior name/avatar
            if (priorContactName != null && contactName.equals(priorContactName)) {
                txtContactName.setVisibility(View.GONE);
                imgContactAvatar.setVisibility(View.GONE);
            }

            // Otherwise show it, formatted properly
            else {
                txtContactName.setVisibility(View.VISIBLE);
                imgContactAvatar.setVisibility(View.VISIBLE);
                txtContactName.setText(contactName);

                // Get the avatar, if available
                final Uri photoUri = findPhotoUri(emailAddress);
                if (photoUri != null) {
                    imgContactAvatar.setImageURI(photoUri);
                } else {
                    imgContactAvatar.setImageResource(R.drawable.ic_contact_picture);
                }
            }
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return formatEmail(cursor);
        }

        public String formatEmail(Cursor cursor) {
            String contactName = cursor.getString(1);
            String email = cursor.getString(2);
            return contactName + " <" + email + ">";
        }


        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            FilterQueryProvider filter = getFilterQueryProvider();
            if (filter != null) {
                return filter.runQuery(constraint);
            }

            Uri uri = Email.CONTENT_URI;
            String selection = null;
            String[] queryParams = null;
            if (constraint != null) {
                // Query for the display name and email address
                constraint = constraint.toString().trim();
                StringBuilder selectionBuilder = new StringBuilder();
                // Both the name and the email are upper-cased and matched with GLOB and a trailing
                // star, giving a case-insensitive prefix match on either one.
                selectionBuilder.append("UPPER(").append(Email.DISPLAY_NAME).append(") GLOB ?");
                selectionBuilder.append(" OR ").append("UPPER(").append(Email.DATA).append(") GLOB ?");
                selection = selectionBuilder.toString();
                queryParams = new String[]{constraint.toString().toUpperCase(Locale.US) + "*",
                        constraint.toString().toUpperCase(Locale.US) + "*"};
            }

            String[] projection = new String[]{Email._ID, Email.DISPLAY_NAME, Email.DATA};
            String sortOrder = Email.DISPLAY_NAME;
            return contentResolver
                    .query(uri, projection, selection, queryParams, sortOrder);
        }

        /**
         * Method to get the thumbnail uri.
         *
         * @param emailAddress The email address to find the thumbnail uri.
         * @return The thumbnail uri, or null if none was found.
         */
        public Uri findPhotoUri(String emailAddress) {

            // Get the 'ContactId' for the 'EmailRecord'
            Cursor cursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID},
                    ContactsContract.CommonDataKinds.Email.DATA + " = ?",
                    new String[]{emailAddress},
                    null);

            // -1 marks that no contact was found.
            long mContactId = -1;

            // If there was a matching contact and at least one email
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mContactId = cursor.getLong(0);
                }
                cursor.close();
            }

            // If the 'ContactId' was found
            if (mContactId != -1) {

                // Get all mime records for this contact
                cursor = contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + "=" + mContactId + " AND "
                                + ContactsContract.CommonDataKinds.Contactables.MIMETYPE
                                + "='"
                                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                + "'", null, null);

                // Only a photo row's existence is checked; the returned URI is built from the
                // contact id.
                if (cursor != null) {
                    // If there's at least one record
                    if (cursor.moveToFirst()) {
                        // Go ahead and close the cursor, as we found a record
                        cursor.close();

                        // Get the 'Photo' record for this contact and return it
                        return Uri.withAppendedPath(ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, mContactId),
                                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    } else {
                        // If no results, close the cursor
                        cursor.close();
                    }
                }
            }

            // Return null if nothing was found
            return null;
        }
    }

}
