/*
 * Builds and shows the app's standard AlertDialog and ProgressDialog variants: error, info,
 * confirmation, text input, e-mail sharing and loading dialogs. Most helpers build and show at
 * once and report the user's choice through a caller-supplied listener or callback, with the
 * button wiring differing per helper. The Activity overloads of the error and progress helpers
 * first climb to the topmost parent activity and show there. isDialogUsable lets callers check a
 * dialog before dismissing it.
 */
package com.evlalor.cashew.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Patterns;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalor.cablepark.R;

import java.util.ArrayList;
import java.util.List;

public class DialogHelper {

    /**
     * Walks up the parent chain to the topmost activity.
     *
     * @param activity Activity to start from.
     * @return Root activity.
     */
    private static Activity findRootActivity(Activity activity) {
        // Example: for C whose parent is B whose parent is A, the loop moves to B, then to A, and
        // stops because A has no parent. A null activity returns null.
        Activity originActivity = activity;
        Activity rootActivity = activity;
        while ((rootActivity != null) && (rootActivity.getParent() != null)) {
            rootActivity = originActivity.getParent();
            originActivity = rootActivity;
        }
        return rootActivity;
    }

    /**
     * Checks whether the dialog is showing and still attached to a live window.
     *
     * @param dialog Dialog to check, may be null.
     * @return True if the dialog can safely be dismissed.
     */
    public static boolean isDialogUsable(Dialog dialog) {
        boolean isDialogStable = false;
        if (dialog != null) {
            Activity activity = dialog.getOwnerActivity();
            Window window = dialog.getWindow();
            WindowManager wm = (window == null) ? null : window.getWindowManager();
            // A dialog with no owner activity is judged by its window alone; one whose owner fails
            // isActivityAlive is never usable, even while showing.
            if (((activity == null) || AppUtils.isActivityAlive(activity)) && (window != null) && (wm != null)) {
                isDialogStable = dialog.isShowing();
            }
        }
        return isDialogStable;
    }

    /*************************************************************************/
    /* Misc dialogs
     /*************************************************************************/

    public static View showEmailShareDialog(Context context, final EmailSelectionListener listener, final boolean showMessage) {
        // The layout is inflated with no parent because the AlertDialog hosts it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.email_share_dialog, null);
        final ContactsAutoComplete emailInput = (ContactsAutoComplete) layout.findViewById(R.id.email_input);
        View messageTitle = layout.findViewById(R.id.messageTitle);
        final EditText messageContent = (EditText) layout.findViewById(R.id.messageContent);
        // When no message is wanted, its title and field are hidden and the listener later gets a
        // null message.
        if (!showMessage) {
            messageTitle.setVisibility(View.GONE);
            messageContent.setVisibility(View.GONE);
        }
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_email).setView(layout).setTitle(R.string.app_desc_share_title)
                .setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank input closes the dialog without calling the listener.
                        String allEmails = emailInput.getText().toString().trim();
                        String message = showMessage ? messageContent.getText().toString() : null;
                        if (!allEmails.equals("")) {
                            List<String> toEmailList = new ArrayList<>();
                            String[] allEmailsArray = allEmails.split("\\s*,\\s*");
                            for (int i = 0; i < allEmailsArray.length; i++) {
                                if (allEmailsArray[i].contains("<") && allEmailsArray[i].contains(">")) {
                                    allEmailsArray[i] = allEmailsArray[i].substring(allEmailsArray[i].indexOf("<") + 1, allEmailsArray[i].indexOf(">"));
                                }
                                boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(allEmailsArray[i]).matches();
                                if (isValidEmail) {
                                    toEmailList.add(allEmailsArray[i]);
                                }
                            }
                            listener.onEmailsSelected(toEmailList, message);
                        }
                    }
                }).show();
        // Returns the inflated view after the dialog is shown, so the caller can still reach its
        // fields.
        return layout;
    }

    public interface EmailSelectionListener {
        void onEmailsSelected(List<String> emails, String message);
    }

    public static void showErrorDialog(Activity activity, int resId) {
        // After moving to the root activity, the cast selects the Context overload instead of the
        // Activity one.
        showErrorDialog((Context) findRootActivity(activity), resId, null);
    }

    public static void showErrorDialog(Activity activity, int resId, final DialogInterface.OnClickListener onOkClickListener) {
        // Without the cast this would resolve to this same method and recurse forever.
        showErrorDialog((Context) findRootActivity(activity), resId, onOkClickListener);
    }

    public static void showErrorDialog(Context context, int resId) {
        showErrorDialog(context, resId, null);
    }

    public static void showErrorDialog(Context context, int resId, final DialogInterface.OnClickListener onOkClickListener) {
        showErrorMessage(context, context.getString(resId), onOkClickListener);
    }

    public static void showErrorMessage(Context context, String message, final DialogInterface.OnClickListener onOkClickListener) {
        // Only show the dialog while the activity is still alive
        if (!(context instanceof Activity) || AppUtils.isActivityAlive((Activity) context)) {
            // Not cancelable, so the only way out is OK, which dismisses and then runs the
            // optional listener.
            AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error)
                    .setMessage(message).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (onOkClickListener != null) {
                                onOkClickListener.onClick(dialog, which);
                            }
                        }
                    });
            try {
                // An InflateException while showing is printed and passed to the crash reporter
                // rather than propagated.
                confirmDialogBuilder.show();
            } catch (InflateException e) {
                e.printStackTrace();
                com.crash.reporting.ErrorReporter.logException(e);
            }
        }
    }

    public static void showInfoDialog(Context context, int messageId, final DialogInterface.OnClickListener onOkClickListener) {
        // Cancelable: closing with back dismisses without calling the listener, which runs only
        // for OK.
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setMessage(messageId).setCancelable(true)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onOkClickListener != null) {
                            onOkClickListener.onClick(dialog, which);
                        }
                    }
                }).show();
    }

    public static void showTitledInfoDialog(Context context, int titleId, int messageId, final DialogInterface.OnClickListener onOkClickListener) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(titleId).setMessage(messageId).setCancelable(true)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onOkClickListener != null) {
                            onOkClickListener.onClick(dialog, which);
                        }
                    }
                }).show();
    }

    public static ProgressDialog showProgressDialog(Activity activity, int messageId) {
        return showProgressDialog((Context) findRootActivity(activity), messageId);
    }

    public static ProgressDialog showProgressDialog(Context context, int messageId) {
        // Indeterminate and not cancelable, so the caller must dismiss it, for example after
        // checking isDialogUsable.
        return ProgressDialog.show(context, context.getString(R.string.loading), context.getString(messageId), true, false);
    }

    public static ProgressDialog showCancelableProgressDialog(Context context, int messageId, DialogInterface.OnCancelListener cancelListener) {
        // The back key cancels this one and calls cancelListener.
        return ProgressDialog.show(context, context.getString(R.string.loading), context.getString(messageId), true, true, cancelListener);
    }

    public static void showInputDialog(Context context, int titleId, int messageId, String defaultContent, int inputType,
                                       final InputCallback inputCallback) {
        // The caller's inputType sets the keyboard and text kind; a null defaultContent leaves the
        // field empty.
        final EditText input = new EditText(context);
        AppUtils.enableKeyboardOnFocus(input);
        input.setInputType(inputType);
        if (defaultContent != null) {
            input.setText(defaultContent);
        }
        // Margins of 10dp on the left and right keep the field off the dialog edges.
        final int spacing = UiUtils.dpToPx(10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(spacing, 0, spacing, 0);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.addView(input, layoutParams);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(wrapper).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String inputValue = input.getText().toString();
                dialog.dismiss();
                inputCallback.onInput(inputValue);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel delivers nothing to the callback.
                dialog.cancel();
            }
        });
        // A zero resource ID means no title or no message.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        // The dialog is created before the editor listener is attached because that listener must
        // dismiss it.
        final AlertDialog dialog = builder.create();
        // The keyboard's action key submits like OK; any editor action, whatever its ID, dismisses
        // and delivers the text.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String inputValue = input.getText().toString();
                dialog.dismiss();
                inputCallback.onInput(inputValue);
                return true;
            }
        });
        dialog.show();
    }

    public interface InputCallback {
        void onInput(String input);
    }

    public static void showYesNoDialog(Context context, int messageId, final DialogInterface.OnClickListener onAnswerClickListener) {
        showConfirmDialog(context, messageId, R.string.yes, R.string.no, onAnswerClickListener);
    }

    public static void showConfirmDialog(Context context, int messageId, int btnOkId, int btnNoId, final DialogInterface.OnClickListener onAnswerClickListener) {
        // Both buttons share one listener, which tells them apart by which (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE); not cancelable, so the user must pick a button.
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setMessage(messageId).setCancelable(false).setPositiveButton(btnOkId, onAnswerClickListener)
                .setNegativeButton(btnNoId, onAnswerClickListener).show();
    }

    public static void showConfirmMessageDialog(Context context, int titleId, String message, int btnOkId, int btnNoId, final DialogInterface.OnClickListener onAnswerClickListener) {
        // Only the positive button reaches the listener; the negative button and back just close
        // the dialog.
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(titleId).setMessage(message).setCancelable(true)
                .setPositiveButton(btnOkId, onAnswerClickListener)
                .setNegativeButton(btnNoId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

}
