/*
 * Shows one form in a paged view for inserting, viewing, editing or filtering an instance, and
 * queues saves and attachment uploads on the shared CallStack. onCreate splits the launching URL
 * into item, form and optional instance id, restores pending state, and starts FormLoader.
 * FormLoader reads the form config and instance from the Couchbase store, refreshes them from the
 * server when online, and hands a FormManager to onFormLoaded on the UI thread. Menu actions,
 * button handlers and onActivityResult all work on that FormManager; activity results that arrive
 * before it exists are held in pendingResult and replayed once loading ends. Camera, gallery,
 * signature, file and scanner results find their field again through targetFieldXPath and
 * targetIndex, which are set before each launch and kept across recreation in the saved instance
 * state.
 */
package com.evlalor.cashew.forms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.BaseAppActivity;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.config.AppConfig;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.callstack.SaveFileCall;
import com.evlalor.cashew.forms.callstack.SaveFormCall;
import com.evlalor.cashew.forms.download.DownloadRequest;
import com.evlalor.cashew.forms.download.FormFileDownloadTask;
import com.evlalor.cashew.forms.fields.AttachmentField;
import com.evlalor.cashew.forms.fields.AttachmentsField;
import com.evlalor.cashew.forms.fields.AttachmentsField.Attachment;
import com.evlalor.cashew.forms.fields.CaptureField;
import com.evlalor.cashew.forms.fields.CaptureLaunchField;
import com.evlalor.cashew.forms.fields.FormField;
import com.evlalor.cashew.forms.fields.MultiSelectField;
import com.evlalor.cashew.forms.fields.MultiValueField2;
import com.evlalor.cashew.forms.fields.PictureField;
import com.evlalor.cashew.forms.fields.ReadOnlyField;
import com.evlalor.cashew.forms.fields.SelectField;
import com.evlalor.cashew.forms.fields.SignatureFieldActivity;
import com.evlalor.cashew.forms.fields.SubFormField;
import com.evlalor.cashew.forms.list.FormListActivity;
import com.evlalor.cashew.forms.scan.barcodescanner.ScannerActivity;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.notifications.NotificationHelper;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseAppActivity and overrides its usesAppIcon and getTabKey hooks near the end of the
 * class, so the base class gets the tab key read from the launching intent.
 */
public class FormActivity
        extends
            BaseAppActivity
{
    /**
     * Taken from the fifth segment of the kwUrl extra. Used for the DocumentKeys form key, for the
     * confirmation lookup, and in every SaveFormCall and SaveFileCall built here.
     */
    private String formId;
    /**
     * Fourth segment of kwUrl. The value "-1" makes loadConfirmationItem skip its lookup, and the
     * id is copied into the URLs of sub-form activities opened from here.
     */
    private String itemId;
    /**
     * Null for insert and filter URLs. In view mode it starts as the sixth URL segment, and
     * onFormLoaded replaces it with the loaded form's design key, so getInstanceKey and
     * getCallstackKey can return different keys before and after loading.
     */
    private String instanceId;

    /**
     * Shows the pages of the FormPagerAdapter built by the FormManager. Pager item 0 precedes the
     * first entry of getAllPages, which is why save validation jumps to index i+1.
     */
    private ViewPager pager = null;
    /**
     * Styled from tabKey in onCreate and hidden in onFormLoaded when the adapter has only one
     * page.
     */
    private PagerTabStrip tabStrip = null;

    /**
     * Null until FormLoader finishes, and it stays null when loading fails. onActivityResult
     * checks it together with loadTask to decide whether to defer a result.
     */
    private FormManager form = null;
    /**
     * Kept so that onActivityResult can tell whether loading is still running through the task
     * status.
     */
    private FormLoader loadTask = null;
    /**
     * Holds at most one deferred activity result. A second result that arrives while loading
     * overwrites the first, and onFormLoaded runs and clears whatever is held.
     */
    private Runnable pendingResult = null;

    /**
     * Set only after a confirmation JSON was found, or when the item id is "-1". A failed lookup
     * therefore leaves it false, and the next load tries again.
     */
    private boolean confirmationChecked = false;
    private int confirmationItemId = -1;

    /**
     * Computed in onFormLoaded from the form's edit mode and owner. It controls whether the edit
     * menu item can show and whether a returned request-1 result checks the opened attachment for
     * changes.
     */
    private boolean canEdit = false;

    /**
     * Mode parsed from the URL. The FormManager's own mode can move away from it, through
     * enterEditMode or the switch to VIEW before a sub-form opens. Page selection and the loader
     * read this field, while the menu reads the manager's mode.
     */
    private FormManager.FormMode mode;
    /**
     * Form map restored from the saved instance state. The loader uses it only when there is no
     * instance id, so a viewed instance is reloaded from the store instead.
     */
    private Map<String, Object> pendingInstance = null;

    /**
     * Design key of the parent form instance when this activity was opened from a sub-form button.
     * It is sent in the save map and in SaveFormCall.
     */
    private String parentUuid = null;
    /**
     * Path of the parent's sub-form field. saveForm splits it on "-" into section id, section
     * index and field id; for example "s1-0-f4" gives "s1", "0" and "f4".
     */
    private String parentXPath = null;
    /**
     * True only when both parent extras are present. It decides whether saveForm fills the parent
     * fields of SaveFormCall.
     */
    private boolean hasParent = false;

    /**
     * From the readOnly extra. It hides the edit menu item even when canEdit is true.
     */
    private boolean readOnly;
    /**
     * Set on the background thread by a successful save. After that, back closes the form with
     * RESULT_OK without asking.
     */
    private boolean saved = false;
    /**
     * When true, the instance is read under the "_callstack" key, is never fetched from the
     * server, and the conflict dialog uses the local warning text.
     */
    private boolean callstackVersion;

    /**
     * Uuid of the attachment opened with an external app. The request-1 result branch uses it to
     * find that attachment again.
     */
    private String targetFileUuid = null;
    /**
     * Path of the field that launched a picker, camera, signature pad or scanner, as given by
     * FormManager.getFieldPath. Results look the field up by this path because the activity may
     * have been recreated in the meantime.
     */
    private String targetFieldXPath = null;
    /**
     * Row index of the capture button that launched the scanner. The scanned value is applied at
     * this row.
     */
    private int targetIndex = -1;

    /**
     * Passed to every CallStack.addCall. It is true only when the user is logged in and the form
     * does not allow unsafe sync.
     */
    private boolean canSync = false;
    /**
     * Tab key from the kwTabKey extra. It selects the table and tab styles and is forwarded to the
     * sub-form activities opened from here.
     */
    private String tabKey;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first; the AppUtils alive check below depends on the state it leaves
        // behind.
        super.onCreate(savedInstanceState);

        // When AppUtils reports the activity as not alive, creation stops here without a layout or
        // a loader, so later callbacks must cope with pager and form being unset.
        if(!AppUtils.isActivityAlive(this))
            return;

        this.setContentView(R.layout.form);

        Intent intent = this.getIntent();

        this.callstackVersion = intent.getBooleanExtra("callstackVersion", false);
        this.readOnly = intent.getBooleanExtra("readOnly", false);

        this.tabKey = intent.getStringExtra("kwTabKey");
        this.parentUuid = intent.getStringExtra("parentFormInstanceUuid");
        this.parentXPath = intent.getStringExtra("parentFormInstanceXPath");
        // A parent link counts only when both the uuid and the XPath extras are present; either
        // one alone is ignored.
        this.hasParent = ( (this.parentUuid != null) && (this.parentXPath != null) );

        this.applyTableViewStyle(this.tabKey);
        this.refreshNavBar();

        this.pager = (ViewPager) this.findViewById(R.id.form_container);

        String url = intent.getStringExtra("kwUrl");
        String[] urlParts = url.split("/");

        this.itemId = urlParts[3];
        this.formId = urlParts[4];
        this.instanceId = null;

        this.mode = FormManager.FormMode.INSERT;
        if(urlParts.length >= 6)
        {
            if(urlParts[5].equals("filter"))
                this.mode = FormManager.FormMode.FILTER;
            else
            {
                this.instanceId = urlParts[5];
                this.mode = FormManager.FormMode.VIEW;
            }
        }

        this.tabStrip = (PagerTabStrip) this.findViewById(R.id.form_header);
        // Draws the full-width underline before the tab style is applied.
        this.tabStrip.setDrawFullUnderline(true);

        try
        {
            // A style parse error is only logged; the form still loads with the default tab look.
            CellStyles.applyPagerTabStyle(this.tabStrip,  this.tabKey);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }

        // Restores what onSaveInstanceState wrote: the form as JSON and the target of an
        // outstanding picker or scan.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey("pendingInstance"))
            {
                ObjectMapper mapper = new ObjectMapper();

                try
                {
                    // Jackson turns the saved JSON back into a HashMap. On a parse or IO error
                    // pendingInstance stays null, and an insert form then starts empty through
                    // initNew.
                    this.pendingInstance = mapper.readValue( savedInstanceState.getString("pendingInstance"), new TypeReference<HashMap<String,Object>>(){});
                }
                catch( JsonParseException e)
                {
                    e.printStackTrace();
                    ErrorReporter.logException(e);
                }
                catch (JsonMappingException e)
                {
                    e.printStackTrace();
                    ErrorReporter.logException(e);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    ErrorReporter.logException(e);
                }
            }

            // targetIndex is read only together with the XPath because onSaveInstanceState writes
            // both of them under the same condition.
            if(savedInstanceState.containsKey("targetFieldXPath"))
            {
                this.targetFieldXPath = savedInstanceState.getString("targetFieldXPath");
                this.targetIndex = savedInstanceState.getInt("targetIndex");
            }

            // Saved separately because it is set only by onClick_FileOpenButton.
            if(savedInstanceState.containsKey("targetFileUuid"))
                this.targetFileUuid = savedInstanceState.getString("targetFileUuid");
        }

        /*
         * Remove fragments restored by the system
         */
        FragmentManager fm = this.getSupportFragmentManager();
        // The fragment list can be null or empty; both cases skip the transaction.
        List<Fragment> fragments = fm.getFragments();

        if((fragments != null) && (fragments.size() > 0))
        {
            FragmentTransaction ft = fm.beginTransaction();

            for(Fragment fragment : fragments)
                ft.remove(fragment);

            // commitNow removes the restored pages at once, before the loader starts and before
            // onFormLoaded gives the pager a freshly built adapter.
            ft.commitNow();
        }

        /*
         * Load the form
         */
        this.loadTask = new FormLoader();
        // Started after the restore above so that loadForm, on its background thread, already sees
        // pendingInstance and the restored targets.
        AppUtils.executeTask(this.loadTask);

        // CacheManager returns -1 when the free space is unknown, and both checks below then do
        // nothing.
        final int freeDiskSpaceMb = CacheManager.getFreeSpaceMb();

        // Below 5 MB the form cannot be used; the error dialog finishes the activity when
        // dismissed, even though the loader is already running.
        if( (freeDiskSpaceMb != -1) && (freeDiskSpaceMb < 5) )
        {
            String message = String.format(this.getResources().getString(R.string.error_available_disk_space), freeDiskSpaceMb);
            DialogHelper.showErrorMessage(this, message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    FormActivity.this.finish();
                }
            });
        }
        else if( (freeDiskSpaceMb != -1) && (freeDiskSpaceMb < 50) )
        {
            // Between 5 and 49 MB the user only gets a toast and a notification, and the form
            // stays open. For example, 30 MB free gives the warning text formatted with 30.
            String message = String.format(this.getResources().getString(R.string.warning_available_disk_space), freeDiskSpaceMb);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            NotificationHelper.showSimpleNotification(this, message, 1658439);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Location updates restart only once a form with form data has loaded. On first creation
        // the form is still null here, and onFormLoaded starts the updates itself.
        if((this.form != null) && (this.form.getFormData() != null))
            this.form.getFormData().startLocationUpdates();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Clears the active form key that enterEditMode set, so an edit session only counts as
        // active while the activity is visible.
        CallStack.getInstance().clearActiveFormKey();

        // Stops the location updates that onResume or onFormLoaded started.
        if(this.getForm() != null)
            this.getForm().getFormData().stopLocationUpdates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Without a loaded form nothing is saved, so a restart during loading reloads from the URL
        // alone.
        if(form != null)
        {
            try
            {
                // Called before toMap, as saveForm also does; its return value is not used here.
                this.form.hasExpiredFields();

                Map<String,Object> formMap = this.form.toMap();

                // The whole form map is kept as one JSON string; onCreate parses it back into
                // pendingInstance.
                String json = (new ObjectMapper()).writeValueAsString(formMap);
                outState.putString("pendingInstance", json);

                // The target XPath and index are stored only while a picker or scanner target
                // exists, matching how onCreate reads them back.
                if(this.targetFieldXPath != null)
                {
                    outState.putString("targetFieldXPath", this.targetFieldXPath);
                    outState.putInt("targetIndex", this.targetIndex);
                }

                if(this.targetFileUuid != null)
                    outState.putString("targetFileUuid", this.targetFileUuid);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
            catch(JsonGenerationException e)
            {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
            catch(JsonMappingException e)
            {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        }

        // Called after the form entries are added so the base state is saved together with them.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Menu ids 0 to 3 map to edit, save, filter and send email in onOptionsItemSelected, so
        // the ids and the switch cases must change together.
        MenuItem edit = menu.add(Menu.NONE, 0, 0, R.string.action_edit);
        edit.setIcon(R.drawable.ic_menu_edit);
        MenuItemCompat.setShowAsAction(edit, MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem save = menu.add(Menu.NONE, 1, 0, R.string.action_save);
        save.setIcon(R.drawable.ic_menu_save);
        MenuItemCompat.setShowAsAction(save, MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem filter = menu.add(Menu.NONE, 2, 0, R.string.action_filter);
        // The filter item is shown as an always-visible action like save.
        filter.setIcon(R.drawable.ic_menu_save);
        MenuItemCompat.setShowAsAction(filter, MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Send email is offered only for a viewed instance of a loaded form that enables email,
        // and only while the instance key is not a storage key in the CallStack.
        if( (this.mode == FormManager.FormMode.VIEW) && (this.form != null) && this.form.isSendEmail() )
        {
            String instanceKey = this.getInstanceKey();

            if( !CallStack.getInstance().containsStorageKey(instanceKey) )
                menu.add(Menu.NONE, 3, 0, R.string.action_send_email);
        }

        // All three actions start hidden; at most one of them is shown again below, depending on
        // the form's current mode.
        edit.setVisible(false);
        save.setVisible(false);
        filter.setVisible(false);

        if(this.form != null)
        {
            // Filter mode shows only filter. View mode shows edit when canEdit is true and
            // readOnly is false, and insert or edit mode shows save. Before loading, form is null
            // and nothing shows.
            if(this.form.getMode() == FormManager.FormMode.FILTER)
                filter.setVisible(true);
            else
            {
                if(this.form.getMode() == FormManager.FormMode.VIEW)
                    edit.setVisible( (this.canEdit && !this.readOnly) );
                else
                    save.setVisible(true);
            }
        }

        // Returns true so the menu is displayed even when no action is visible.
        return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Call mainCall = null;

        // The base class handles its own items first; this switch runs only when it declines.
        if(!super.onOptionsItemSelected(item))
        {
            switch(item.getItemId())
            {
            case android.R.id.home:
                this.onBackPressed();
                break;

            case 0: // Edit
                {
                    // The existing call for this instance is looked up under the "_callstack" key,
                    // whether or not the form was opened in callstack mode.
                    mainCall = CallStack.getInstance().findCallByKey(this.getCallstackKey());

                    // A conflicted call needs confirmation before editing. The warning text is
                    // chosen by callstackVersion, and only the positive button enters edit mode.
                    if( (mainCall != null) && (mainCall.state == Call.CallState.CONFLICTED) )
                    {
                        DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if(which == DialogInterface.BUTTON_POSITIVE)
                                    FormActivity.this.enterEditMode();
                            }
                        };

                        int resId;

                        if(callstackVersion)
                            resId = R.string.form_conflict_warning_local;
                        else
                            resId = R.string.form_conflict_warning_server;

                        DialogHelper.showConfirmDialog(this, resId, R.string.ok, R.string.cancel, lst);
                    }
                    else
                        this.enterEditMode();
                }

                break;

            case 1: // Save
                // isModified reflects hasExpiredFields. An unchanged form only shows a toast, and
                // no save is queued.
                if(!this.isModified())
                    Toast.makeText(this, R.string.form_not_modified, Toast.LENGTH_SHORT).show();
                else
                {
                    this.saveAndRun( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs on the UI thread after saveForm reports SAVED. It clears the
                            // active edit key before leaving the activity.
                            CallStack.getInstance().clearActiveFormKey();

                            // With a confirmation item the follow-up opens its details page
                            // through the main CashewActivity; otherwise a saved toast is shown.
                            if(FormActivity.this.confirmationItemId != -1)
                            {
                                String itemUrl = "tt://details/"+confirmationItemId;
                                ItemOpener.openItem(CashewActivity.getInstance(), FormActivity.this.tabKey, itemUrl);
                            }
                            else
                                Toast.makeText(FormActivity.this, R.string.form_saved, Toast.LENGTH_LONG).show();

                            // The form is closed before finish so its resources are released while
                            // the activity still exists.
                            FormActivity.this.form.close();

                            FormActivity.this.setResult(RESULT_OK);
                            FormActivity.this.finish();
                        }
                    } );
                }

                break;

            case 2: // Filter
                {
                    try
                    {
                        // The filter values are serialised as a JSON array and returned to the
                        // caller as the "filters" string extra together with RESULT_OK.
                        JSONArray filters = this.form.toJsonArray();

                        Intent intent = new Intent();
                        intent.putExtra("filters", filters.toString());

                        this.setResult(RESULT_OK, intent);
                        this.finish();
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                        ErrorReporter.logException(e);

                        // A serialisation error shows a generic error dialog and then finishes
                        // without setting a result.
                        OnClickListener lst = new OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                FormActivity.this.finish();
                            }
                        };

                        DialogHelper.showErrorDialog(this, R.string.error_generic, lst);
                    }
                }

                break;

            case 3: // Send email
                // The email dialog returns the chosen addresses; the send runs on a background
                // AsyncTask behind a progress dialog.
                DialogHelper.showEmailShareDialog( this, new DialogHelper.EmailSelectionListener()
                {
                    @Override
                    public void onEmailsSelected(final List<String> emails, String itemUrl)
                    {
                        final ProgressDialog dialog = DialogHelper.showProgressDialog(FormActivity.this, R.string.processing);

                        AsyncTask<Void,Void,Integer> task = new AsyncTask<Void,Void,Integer>()
                        {
                            @Override
                            protected Integer doInBackground(Void... params)
                            {
                                return( this.sendEmail(params) );
                            }

                            @Override
                            protected void onPostExecute(Integer result)
                            {
                                this.showSendResult(result);
                            }

                            @SuppressLint("DefaultLocale")
                            protected Integer sendEmail(Void... params)
                            {
                                Integer ret;

                                try
                                {
                                    // The design key identifies the instance to mail.
                                    // ResponseHelper turns the response into an error code, where
                                    // -1 means success.
                                    ret = ResponseHelper.getEffectiveErrorCode( DataManager.sendFormEmail(FormActivity.this.form.getDesignKey(), emails) );
                                }
                                catch(CacheException e)
                                {
                                    // A CacheException becomes error code 42003 when recoverable,
                                    // or 42001 otherwise, so both failure kinds go through the
                                    // same error dialog path.
                                    if( e.getRecoverable() )
                                        ret = 42003;
                                    else
                                        ret = 42001;
                                }

                                return( ret );
                            }

                            protected void showSendResult(Integer result)
                            {
                                // Dismissed before the result is shown, whatever the result.
                                dialog.dismiss();

                                // -1 shows the success toast; any other code goes to
                                // ResponseHelper's error dialog with no button listener.
                                if( result == -1 )
                                    Toast.makeText(FormActivity.this, R.string.form_send_email_ok, Toast.LENGTH_SHORT).show();
                                else
                                    ResponseHelper.showErrorDialog(FormActivity.this, result, null);
                            }
                        };

                        AppUtils.executeTask(task);
                    }
                }, false );

                break;
            }
        }

        // Always reports the item as handled, including ids that no case matches.
        return(true);
    }

    @Override
    public void onBackPressed()
    {
        // After a successful save the caller gets RESULT_OK even if the activity stayed open, for
        // example after saving to open a sub-form.
        if(this.saved)
        {
            this.form.close();

            this.setResult(RESULT_OK);
            this.finish();
        }
        else
        {
            // Only an insert or edit form with changes asks before leaving. View and filter modes,
            // and unchanged forms, close directly.
            if( (this.form != null) && ((this.form.getMode() == FormManager.FormMode.EDIT) || (this.form.getMode() == FormManager.FormMode.INSERT)) && this.isModified() )
            {
                OnClickListener lst = new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // On confirm, the form's captures are cleared on a background task,
                            // the form is closed, and RESULT_CANCELED is returned.
                            FormActivity.this.releaseForm();
                            FormActivity.this.form.close();
                            FormActivity.this.setResult(RESULT_CANCELED);
                            FormActivity.this.finish();
                        }
                    }
                };

                DialogHelper.showConfirmDialog(this, R.string.form_back_confirm, R.string.ok, R.string.cancel, lst);
            }
            else
            {
                // The form can still be null here when back is pressed during loading.
                if(this.form != null)
                    this.form.close();

                this.setResult(RESULT_CANCELED);
                this.finish();
            }
        }
    }

    /**
     * Returns null until FormLoader delivers a form, and also after a failed load.
     */
    public FormManager getForm()
    {
        return( this.form );
    }

    public void showSubFormPage()
    {
        // Page 1 is the first form page after pager item 0.
        this.pager.setCurrentItem(1);
    }

    public void onClick_SubFormButton(final View view)
    {
        // The sub-form needs a saved parent instance, so insert and edit modes first ask to save.
        FormManager.FormMode mode = this.form.getMode();

        if( (mode == FormManager.FormMode.INSERT) || (mode == FormManager.FormMode.EDIT) )
        {
            OnClickListener lst = new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // After saving, the form goes back to view mode, its fields are
                                // reset and the menu is rebuilt before the sub-form opens.
                                FormActivity.this.form.setMode(FormManager.FormMode.VIEW);
                                FormActivity.this.form.resetFields();
                                FormActivity.this.supportInvalidateOptionsMenu();

                                FormActivity.this.openSubForm(view);
                            }
                        };

                        // The save is skipped only for an unchanged edit form; an insert form is
                        // always saved first, even when unchanged, because its parent instance
                        // must exist.
                        if( FormActivity.this.isModified() || (FormActivity.this.form.getMode() == FormManager.FormMode.INSERT) )
                            FormActivity.this.saveAndRun(runnable);
                        else
                            runnable.run();
                    }
                }
            };

            // Cancelling this dialog leaves the form as it is and opens nothing.
            DialogHelper.showConfirmDialog(this, R.string.form_save_needed, R.string.ok, R.string.cancel, lst);
        }
        else
            this.openSubForm(view);
    }

    private void openSubForm(View view)
    {
        // The sub-form buttons carry their SubFormField as the view tag.
        SubFormField field = (SubFormField) view.getTag();

        String kwUrl;
        Intent intent = new Intent();

        if(view.getId() == R.id.button_add)
        {
            kwUrl = "tt://form/" + this.itemId + "/" + field.getSubFormId();
            intent.setClass(FormActivity.this, FormActivity.class);
        }
        else
        {
            kwUrl = "tt://formList/" + this.itemId + "/" + field.getSubFormId();
            intent.setClass(FormActivity.this, FormListActivity.class);
        }

        intent.putExtra("kwUrl", kwUrl);
        intent.putExtra("kwTabKey", this.tabKey);
        // The child receives this instance's design key and the sub-form field path, so its saves
        // link back through the parent fields.
        intent.putExtra("parentFormInstanceUuid", this.form.getDesignKey());
        intent.putExtra("parentFormInstanceXPath", this.form.getFieldPath(field) );

        FormActivity.this.startActivity(intent);
    }

    public void onClick_FileButton(final View view)
    {
        // The view tag decides the action. The checks run in order, so a tag matching an earlier
        // type never reaches a later branch.
        Object obj = view.getTag();

        if(obj instanceof AttachmentField)
        {
            FormField field = (FormField)obj;

            // The field path is stored before launch because the result arrives in
            // onActivityResult, possibly after recreation.
            this.targetFieldXPath = this.form.getFieldPath(field);

            Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
            intent.setType("*/*");

            // Request code 0 is handled as a picked file in onActivityResult.
            startActivityForResult(intent, 0);
        }
        else if(obj instanceof ReadOnlyField)
        {
            FormField field = (FormField)obj;
            this.targetFieldXPath = this.form.getFieldPath(field);

            // The signature pad writes to the same temporary image path as the camera. The parent
            // directory is created first so the other activity can write the file.
            File file = CacheManager.getFile(this.getImagePath());
            file.getParentFile().mkdirs();

            Intent intent = new Intent(this, SignatureFieldActivity.class);
            intent.putExtra("output", file.getAbsolutePath() );

            // Request code 4 shares the camera branch in onActivityResult, which renames,
            // compresses and attaches the image.
            startActivityForResult(intent, 4);
        }
        else if(obj instanceof PictureField)
        {
            PictureField field = (PictureField)obj;

            // Without gallery access the camera opens at once. Otherwise a two-item chooser
            // appears, where item 1 is the gallery and every other choice opens the camera.
            if( !field.isAllowGallery() )
            {
                this.targetFieldXPath = this.form.getFieldPath(field);
                this.takePicture();
            }
            else
            {
                DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The field is read from the view tag again inside the listener, so the
                        // stored path matches the tapped button.
                        FormField field = (FormField)view.getTag();

                        FormActivity.this.targetFieldXPath = FormActivity.this.form.getFieldPath(field);

                        if(which == 1)
                        {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Request code 2 is handled as a gallery pick, which reads the image
                            // path from MediaStore.
                            startActivityForResult(galleryIntent, 2);
                        }
                        else
                            FormActivity.this.takePicture();
                    }
                };

                AlertDialog dialog = (new AlertDialog.Builder(this)).setTitle(R.string.form_picture_source).setItems(R.array.form_picture_source_array, lst).create();
                dialog.show();
            }
        }
    }

    private void takePicture()
    {
        // Output file for the taken photo
        File file = CacheManager.getFile(this.getImagePath());
        file.getParentFile().mkdirs();

        Intent takePhotoIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // EXTRA_OUTPUT makes the camera app write the full image to this file rather than return a
        // thumbnail; the result handler then reads the file back by its path.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        // Request code 3 is handled as a taken picture.
        startActivityForResult(takePhotoIntent, 3);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onClick_FileOpenButton(final View view)
    {
        // File open buttons carry an Attachment tag with the field path, uuids and file name.
        AttachmentsField.Attachment file = (AttachmentsField.Attachment) view.getTag();

        // Both values are kept for the request-1 branch of onActivityResult, which checks whether
        // the opened file was changed.
        this.targetFieldXPath = file.fieldXPath;
        this.targetFileUuid = file.uuid;

        final String ext = AppUtils.getUrlExtension(file.fileName);
        // The cache path is built from the instance uuid, the attachment uuid and the file
        // extension taken from the file name.
        String fileName = CacheManager.getAssetPath(file.instanceUuid, file.uuid, ext);

        // Any temporary version of the file is committed before checking whether the final copy
        // exists.
        CacheManager.commitTmp(fileName);

        final File destFile = CacheManager.getFile(fileName);
        boolean destFileExists = destFile.exists();

        // A local copy opens at once. When online, a download still follows to refresh it.
        if(destFileExists)
            AppUtils.openFileWithApp(this, 1, destFile);

        if( DataManager.isOnline(this) )
        {
            final DownloadRequest request = new DownloadRequest();

            request.activity = this;
            request.progressDialog = null;
            request.url = file.uuid;
            request.fileName = fileName;
            // Toasts are shown only for the background refresh of an existing copy; a first
            // download shows the progress dialog instead.
            request.showToasts = destFileExists;

            final FormFileDownloadTask downloader = new FormFileDownloadTask();

            if(!destFileExists)
            {
                // Without a local copy a cancellable spinner is shown, and cancelling it cancels
                // the download task.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle(R.string.downloading_title);
                dialog.setMessage(this.getString(R.string.downloading_message));

                dialog.setCancelable(true);

                OnCancelListener lst = new OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        downloader.cancel(true);
                    }
                };

                dialog.setOnCancelListener(lst);
                dialog.setIndeterminate(true);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                request.progressDialog = dialog;
                dialog.show();
            }

            // The attachment uuid is sent as the request URL, and the task writes to the cache
            // path built above.
            AppUtils.executeTask(downloader, request);
        }
        else if(!destFileExists)
            DialogHelper.showErrorDialog(this, R.string.error_no_connection);
    }

    public void onClick_Scan(View view)
    {
        final CaptureField field = (CaptureField) view.getTag();
        // The row index ties the tapped button to a value row of the capture field, so multi-row
        // fields get the result in the right row.
        final int buttonIndex = field.getRowIndex((ImageButton)view);

        // A chooser appears only when manual entry is allowed and the field is not a
        // MultiValueField2; otherwise the scanner opens directly.
        if( field.isAllowManualCapture() && !(field instanceof MultiValueField2) )
        {
            DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Item 0 starts the scanner with request code 5; any other item opens an input
                    // dialog prefilled with the row's current value.
                    if(which == 0)
                    {
                        FormActivity.this.targetFieldXPath = FormActivity.this.form.getFieldPath(field);
                        FormActivity.this.targetIndex = buttonIndex;

                        Intent intent = new Intent(FormActivity.this, ScannerActivity.class);
                        FormActivity.this.startActivityForResult(intent, 5);
                    }
                    else
                    {
                        String defaultValue = field.getValueAt(buttonIndex);
                        int inputType = field.getInputType();

                        DialogHelper.InputCallback callback = new DialogHelper.InputCallback()
                        {
                            @Override
                            public void onInput(String value)
                            {
                                // A typed value goes into the same row as a scanned one, without
                                // passing through onActivityResult.
                                field.applyValue(FormActivity.this, buttonIndex, value);
                            }
                        };

                        DialogHelper.showInputDialog(FormActivity.this, R.string.form_scan_input_title, R.string.form_scan_input_text, defaultValue, inputType, callback);
                    }
                }
            };

            AlertDialog dialog = (new AlertDialog.Builder(this)).setTitle(R.string.form_scan_source).setItems(R.array.form_scan_source_array, lst).create();
            dialog.show();
        }
        else
        {
            this.targetFieldXPath = this.form.getFieldPath(field);
            this.targetIndex = buttonIndex;

            Intent intent = new Intent(this, ScannerActivity.class);
            this.startActivityForResult(intent, 5);
        }
    }

    private void enterEditMode()
    {
        // Marks this instance as being edited in the CallStack; onStop and the save follow-up
        // clear the mark.
        String key = this.getInstanceKey();
        CallStack.getInstance().setActiveFormKey(key);

        FormActivity.this.form.setMode(FormManager.FormMode.EDIT);
        // Rebuilding the menu replaces the edit item with save now that the mode is EDIT.
        FormActivity.this.supportInvalidateOptionsMenu();
    }

    public String getImagePath()
    {
        // A fixed file name in the temporary directory shared by the camera, the signature pad and
        // the result handler for request codes 3 and 4.
        return( CacheManager.getTmpDirectory()+"image.jpg" );
    }

    public String getInstanceKey()
    {
        // The key under which the instance is read from the store. In callstack mode an instance
        // id of "a1b2" gives "a1b2_callstack"; otherwise it is the id itself.
        return( (this.callstackVersion) ? this.getCallstackKey() : this.getInstanceId() );
    }

    public String getInstanceId()
    {
        return( this.instanceId );
    }

    public String getCallstackKey()
    {
        // Appends "_callstack" even when instanceId is null, giving "null_callstack" for a new
        // form.
        return( this.instanceId + "_callstack" );
    }

    private boolean isModified()
    {
        // Only the form's expired-field check decides whether the form counts as modified.
        return( this.form.hasExpiredFields() );
    }

    private void saveAndRun(final Runnable runnable)
    {
        // The dialog is dismissed by whichever progress status arrives first, and once more when
        // the task completes.
        final ProgressDialog dialog = DialogHelper.showProgressDialog(this, R.string.form_saving);

        AsyncTask<Void,SaveStatus,Boolean> task = new AsyncTask<Void,SaveStatus,Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                return( this.saveForm(params) );
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                this.onSaveComplete(result);
            }

            @Override
            protected void onProgressUpdate(SaveStatus... values)
            {
                this.onSaveProgress(values);
            }

            protected Boolean saveForm(Void... params)
            {
                // Called before validation and toMap, as in onSaveInstanceState; its return value
                // is not used.
                FormActivity.this.form.hasExpiredFields();

                // An invalid form publishes INVALID and queues nothing.
                if( FormActivity.this.form.isValid() )
                {
                    try
                    {
                        Map<String,Object> map = FormActivity.this.form.toMap();

                        if( (FormActivity.this.parentUuid != null) && (FormActivity.this.parentXPath != null) )
                            map.put("parent", FormActivity.this.parentUuid + "/" + FormActivity.this.parentXPath);

                        CallStack stack = CallStack.getInstance();

                        // The CallStack is started on the application context, so it can outlive
                        // this activity.
                        if( !stack.isRunning() )
                            stack.start( FormActivity.this.getApplicationContext() );

                        SaveFormCall call = new SaveFormCall();

                        // A missing login leaves the user id null; appId and the form's modified
                        // date are copied onto the call.
                        call.userId = ( DataManager.isLoggedIn() ) ? DataManager.getUserId() : null;
                        call.appId = AppGlobals.appConfig.getAppKey();
                        call.date = FormActivity.this.form.getFormData().instanceModifiedDate;

                        call.formId = FormActivity.this.formId;
                        call.formName = FormActivity.this.form.getFormData().title;
                        call.itemId = FormActivity.this.itemId;

                        // The form's design key is the instance uuid stored with the call.
                        call.uuid = FormActivity.this.form.getDesignKey();

                        if( FormActivity.this.hasParent )
                        {
                            // The parent path must have at least three "-" separated parts, or the
                            // indexing below throws.
                            String[] parentPathParts = FormActivity.this.parentXPath.split("-");

                            call.parentUuid = FormActivity.this.parentUuid;

                            call.parentSectionId = parentPathParts[0];
                            call.parentSectionIndex = parentPathParts[1];
                            call.parentFieldId = parentPathParts[2];
                        }

                        // The instance map is written to the store before the call is queued.
                        CouchbaseManager.getInstance().saveCallstackFormInstance(map);

                        // A call whose storage key is already queued is not added again, so saving
                        // the same instance twice keeps one call.
                        if( !stack.containsStorageKey(call.getStorageKey()) )
                            stack.addCall(FormActivity.this, call, FormActivity.this.canSync);

                        for(AttachmentsField field : FormActivity.this.form.getCaptureFields())
                        {
                            for(Attachment attachment : field.getAttachments())
                            {
                                // Every attachment of a capture field gets a SaveFileCall carrying
                                // the field's section, section index and field id.
                                String[] fieldPathParts = FormActivity.this.form.getFieldPath(field).split("-");

                                // Provision of file to server
                                SaveFileCall fileCall = new SaveFileCall();

                                fileCall.userId = call.userId;
                                fileCall.appId = AppGlobals.appConfig.getAppKey();
                                fileCall.date = FormActivity.this.form.getFormData().instanceModifiedDate;

                                fileCall.formId = FormActivity.this.formId;
                                fileCall.uuid = attachment.uuid;
                                fileCall.filename = attachment.fileName;

                                fileCall.formSectionId = fieldPathParts[0];
                                fileCall.formSectionIndex = fieldPathParts[1];
                                fileCall.formFieldId = fieldPathParts[2];

                                fileCall.formUuid = attachment.instanceUuid;

                                // The same duplicate rule as for the form call applies to file
                                // calls.
                                if( !stack.containsStorageKey( fileCall.getStorageKey() ) )
                                    stack.addCall(FormActivity.this, fileCall, FormActivity.this.canSync);
                            }

                            // Marked after its attachments are queued, so the next save starts
                            // from this state.
                            field.markSaved();
                        }

                        // Set before the progress report so that back, pressed after the follow-up
                        // runs, returns RESULT_OK.
                        FormActivity.this.saved = true;
                        // publishProgress hands SAVED to the UI thread, which runs the follow-up,
                        // while stack.save() below still runs on the background thread.
                        this.publishProgress(SaveStatus.SAVED);

                        stack.save();
                    }
                    catch(JSONException e)
                    {
                        // JSON and store errors publish ERROR, which shows a toast; saved stays
                        // false.
                        this.publishProgress(SaveStatus.ERROR);

                        e.printStackTrace();
                        ErrorReporter.logException(e);
                    }
                    catch(CouchbaseLiteException e)
                    {
                        this.publishProgress(SaveStatus.ERROR);

                        e.printStackTrace();
                        ErrorReporter.logException(e);
                    }
                }
                else
                    this.publishProgress(SaveStatus.INVALID);

                // The result is unused: outcomes travel only through the progress statuses.
                return( null );
            }

            protected void onSaveProgress(SaveStatus... values)
            {
                dialog.dismiss();

                // Only the first status matters; saveForm publishes exactly one per run.
                switch( values[0] )
                {
                case ERROR:
                    Toast.makeText( FormActivity.this, R.string.error_generic, Toast.LENGTH_SHORT).show();
                    break;

                case INVALID:
                    OnClickListener lst = new OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            List<FormPageFragment> fragments = FormActivity.this.form.getContainer().getAllPages();

                            // Finds the first page with an invalid section and scrolls to its
                            // first field; the pager index is one more than the page index, so
                            // page 2 is pager item 3.
                            for(int i = 0; i < fragments.size(); i++)
                            {
                                FormPageFragment fragment = fragments.get(i);
                                if( !fragment.allSectionsValid() )
                                {
                                    FormActivity.this.pager.setCurrentItem(i+1, true);
                                    fragment.scrollToFirstField();
                                    break;
                                }
                            }
                        }
                    };

                    DialogHelper.showErrorDialog(FormActivity.this, R.string.form_invalid, lst);
                    break;

                case SAVED:
                    // The follow-up runs on the UI thread from the progress callback, before
                    // onPostExecute.
                    runnable.run();
                    break;
                }
            }

            protected void onSaveComplete(Boolean result)
            {
                // Also covers a run that published nothing, when an exception not caught above
                // ends the task.
                dialog.dismiss();
            }
        };

        AppUtils.executeTask(task);
    }

    private void releaseForm()
    {
        // Clearing captures runs off the UI thread because it can touch files; the form is closed
        // on the UI thread right after the task is started.
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                return( this.deleteForm(params) );
            }

            protected Void deleteForm(Void... params)
            {
                FormActivity.this.form.clearCaptures();

                return( null );
            }
        };

        AppUtils.executeTask(task);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // While the form loader is still running, the result is kept and applied once the form
        // and canEdit are set.
        if( (this.form == null) && (this.loadTask != null) && (this.loadTask.getStatus() != AsyncTask.Status.FINISHED) )
        {
            final int fRequestCode = requestCode;
            this.pendingResult = new Runnable()
            {
                @Override
                public void run()
                {
                    FormActivity.this.onActivityResult(fRequestCode, resultCode, intent);
                }
            };
            return;
        }

        // Request 1 comes back from an attachment opened in another app and is handled whatever
        // the result code, but only when editing is allowed; without canEdit it is ignored.
        if( (requestCode == 1) && this.canEdit )
        {
            final AttachmentsField field = (AttachmentsField) this.form.findFieldByPath(this.targetFieldXPath);
            // Both the field and the attachment must still exist, or no check is made.
            final Attachment file = (field != null) ? field.findAttachment(this.targetFileUuid) : null;

            if( (field != null) && (file != null) )
            {
                AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Void... voids)
                    {
                        return(this.checkFileChanged(voids));
                    }

                    @Override
                    protected void onPostExecute(Boolean fileChanged)
                    {
                        this.onChecked(fileChanged);
                    }

                    protected Boolean checkFileChanged(Void... voids)
                    {
                        boolean changed = false;
                        String ext = AppUtils.getUrlExtension(file.fileName);
                        String fileName = CacheManager.getAssetPath(file.instanceUuid, file.uuid, ext);

                        // Compares a stored checksum with the current checksum of the cached file;
                        // if either is missing the file counts as unchanged.
                        String storedMd5 = AppUtils.getFileMd5(true, fileName);
                        String currentMd5 = AppUtils.getFileMd5(false, fileName);

                        if( (storedMd5 != null) && (currentMd5 != null) )
                            changed = !storedMd5.equals(currentMd5);

                        // A changed picture loses its cached bitmap so the refresh below reads the
                        // new image.
                        if(changed && (field instanceof PictureField))
                            CacheManager.removeBitmap(fileName, true);

                        return( changed );
                    }

                    protected void onChecked(Boolean fileChanged)
                    {
                        if(fileChanged)
                        {
                            if(field instanceof PictureField)
                                ((PictureField)field).refreshByUuid(file.uuid);

                            // A changed file is uploaded only after the user confirms; the call is
                            // dated now rather than with the form's modified date.
                            DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if(which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        String[] fieldPathParts = FormActivity.this.form.getFieldPath(field).split("-");

                                        // Provision of file to server
                                        SaveFileCall call = new SaveFileCall();

                                        call.userId = ( DataManager.isLoggedIn() ) ? DataManager.getUserId() : null;
                                        call.appId = AppGlobals.appConfig.getAppKey();
                                        call.date = GregorianCalendar.getInstance().getTime();

                                        call.formId = FormActivity.this.formId;
                                        call.formUuid = file.instanceUuid;
                                        call.uuid = file.uuid;
                                        call.filename = file.fileName;

                                        call.formSectionId = fieldPathParts[0];
                                        call.formSectionIndex = fieldPathParts[1];
                                        call.formFieldId = fieldPathParts[2];

                                        // Unlike saveForm, no duplicate check is made before this
                                        // call is added.
                                        CallStack.getInstance().addCall( FormActivity.this, call, FormActivity.this.canSync );
                                    }
                                }
                            };

                            DialogHelper.showConfirmDialog(FormActivity.this, R.string.form_file_changed, R.string.ok, R.string.cancel, lst);
                        }
                    }
                };

                AppUtils.executeTask(task);
            }
        }
        else if(resultCode == RESULT_OK)
        {
            // Other result codes, such as a cancelled picker, leave the form unchanged.
            switch(requestCode)
            {
                case 0: // File picked
                    {
                        final ProgressDialog dialog1 = DialogHelper.showProgressDialog(this, R.string.loading);

                        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>()
                        {
                            private AttachmentsField pictureField = null;
                            private Attachment attachment = null;

                            @Override
                            protected Void doInBackground(Void... voids)
                            {
                                return(this.loadPicked(voids));
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                this.onPicked(result);
                            }

                            protected Void loadPicked(Void... voids)
                            {
                                // A content Uri is passed whole and copied through the
                                // ContentResolver; the field at the stored XPath is the file field.
                                String path = "content".equals(intent.getData().getScheme()) ? intent.getData().toString() : intent.getData().getPath();

                                // Null when the form no longer has a field at the stored path;
                                // onPicked then shows the file error.
                                pictureField = (AttachmentsField) FormActivity.this.form.findFieldByPath(FormActivity.this.targetFieldXPath);

                                if(pictureField != null)
                                    attachment = pictureField.addFile(FormActivity.this, path);

                                return( null );
                            }

                            protected void onPicked(Void result)
                            {
                                dialog1.dismiss();

                                // An error is shown when the field is gone or addFile returned no
                                // attachment.
                                if( (pictureField != null) && (attachment != null) )
                                    pictureField.showAttachment(FormActivity.this ,attachment);
                                else
                                    DialogHelper.showErrorDialog(FormActivity.this, R.string.form_file_error);
                            }
                        };

                        AppUtils.executeTask(task);
                    }

                    break;

                case 2: // Picture gallery
                    {
                        final ProgressDialog dialog2 = DialogHelper.showProgressDialog(this, R.string.loading);

                        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>()
                        {
                            private PictureField pictureField = null;
                            private Attachment attachment = null;

                            @Override
                            protected Void doInBackground(Void... voids)
                            {
                                return(this.loadGallery(voids));
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                this.onPicked(result);
                            }

                            protected Void loadGallery(Void... voids)
                            {
                                Uri selectedImageUri = intent.getData();
                                String[] projection = { MediaStore.Images.Media.DATA };
                                // The gallery Uri is resolved to a file path through the
                                // MediaStore DATA column; a null path or a missing file skips the
                                // attachment and shows the picture error.
                                Cursor cursor = FormActivity.this.getContentResolver().query(selectedImageUri, projection, null, null, null);
                                cursor.moveToFirst();

                                String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                                cursor.close();

                                if(path != null)
                                {
                                    File originFile = new File(path);

                                    if(originFile.exists())
                                    {
                                        // Work on a copy in the temporary directory
                                        String fileName = CacheManager.getTmpDirectory() + originFile.getName();
                                        // The original gallery file is never modified: the copy in
                                        // the temporary directory is compressed, attached and then
                                        // deleted.
                                        AppUtils.copyFileToStream(originFile, fileName);

                                        // Now load the copy file
                                        File file = CacheManager.getFile(fileName);

                                        pictureField = (PictureField) FormActivity.this.form.findFieldByPath(FormActivity.this.targetFieldXPath);

                                        if(pictureField != null)
                                        {
                                            // The cache is emptied and garbage collection
                                            // requested before compressing, so the decode runs
                                            // with the least memory held.
                                            CacheManager.clearAll();
                                            System.gc();

                                            // The image is attached only when compression to the
                                            // field's maximum size and quality succeeds.
                                            if( UiUtils.compressImageFile(file, pictureField.getMaxSize(), pictureField.getQuality()) )
                                                this.attachment = pictureField.addFile(FormActivity.this, file.getAbsolutePath());
                                        }

                                        // The temporary copy is deleted in every case once the
                                        // field has read it.
                                        file.delete();
                                    }
                                }

                                return( null );
                            }

                            protected void onPicked(Void result)
                            {
                                dialog2.dismiss();

                                if( (pictureField != null) && (attachment != null) )
                                    pictureField.showAttachment(FormActivity.this, this.attachment);
                                else
                                    DialogHelper.showErrorDialog(FormActivity.this, R.string.form_picture_error);
                            }
                        };

                        AppUtils.executeTask(task);
                    }

                    break;

                case 3: // Picture taken
                case 4: // Signature taken
                    {
                        final ProgressDialog dialog2 = DialogHelper.showProgressDialog(this, R.string.loading);

                        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>()
                        {
                            private PictureField pictureField = null;
                            private Attachment attachment = null;

                            @Override
                            protected Void doInBackground(Void... voids)
                            {
                                return(this.loadCamera(voids));
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                this.onPicked(result);
                            }

                            protected Void loadCamera(Void... voids)
                            {
                                // Both the camera and the signature pad write to getImagePath; no
                                // file means the user produced nothing, and the error dialog
                                // follows.
                                File file = CacheManager.getFile(FormActivity.this.getImagePath());

                                if(file.exists())
                                {
                                    // Rename the file with current date
                                    SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
                                    // The pattern yields names of year, month and day, an
                                    // underscore, then hour, minute and second joined by hyphens,
                                    // so each capture gets a distinct name from the fixed
                                    // temporary one.
                                    sdf.applyPattern("yyyy-MM-dd'_'HH-mm-ss");

                                    String fileName = sdf.format( GregorianCalendar.getInstance().getTime() ) + ".jpg";

                                    File newFile = new File( file.getParent(), fileName );
                                    // The rename frees the fixed temporary name for the next
                                    // capture; the renamed file is deleted after it has been
                                    // attached.
                                    file.renameTo(newFile);

                                    this.pictureField = (PictureField) FormActivity.this.form.findFieldByPath(FormActivity.this.targetFieldXPath);

                                    if(this.pictureField != null)
                                    {
                                        CacheManager.clearAll();
                                        System.gc();

                                        if( UiUtils.compressImageFile(newFile, this.pictureField.getMaxSize(), this.pictureField.getQuality()) )
                                            this.attachment = this.pictureField.addFile(FormActivity.this, newFile.getAbsolutePath());
                                    }

                                    newFile.delete();
                                }

                                return( null );
                            }

                            protected void onPicked(Void result)
                            {
                                dialog2.dismiss();

                                if( (this.pictureField != null) && (this.attachment != null) )
                                    this.pictureField.showAttachment(FormActivity.this, this.attachment);
                                else
                                    DialogHelper.showErrorDialog(FormActivity.this, R.string.form_picture_error);
                            }
                        };

                        AppUtils.executeTask(task);
                    }

                    break;

                case 5: // Scan
                    // The scanner returns its text under "scanned_value"; a blank value is
                    // ignored.
                    final String scannedValue = intent.getStringExtra("scanned_value");

                    if( !AppUtils.isAnyBlank(scannedValue) )
                    {
                        CaptureField field = (CaptureField) this.form.findFieldByPath(this.targetFieldXPath);
                        // The value is applied at the row stored when the scanner was launched.
                        if(field != null)
                            field.applyValue(this, this.targetIndex, scannedValue);
                    }

                    break;
            }
        }
    }

    @Override
    protected boolean usesAppIcon()
    {
        // Reports that this activity shows the app icon in its bar.
        return(true);
    }

    @Override
    protected String getTabKey()
    {
        // Gives the base class the tab key read from the launching intent.
        return(this.tabKey);
    }

    /**
     * Progress statuses published by saveForm; each run publishes exactly one of them.
     */
    private enum SaveStatus
    {
        SAVED,
        INVALID,
        ERROR
    }

    /**
     * Loads the form on a background thread and publishes non-fatal error codes as toasts while
     * continuing; a null result means a fatal error stored in errorCode.
     */
    private class FormLoader
            extends
                AsyncTask<Void,Integer,FormManager>
    {
        /**
         * -1 means no error. Fatal paths set a code before returning null, and onFormLoaded shows
         * it.
         */
        private int errorCode = -1;

        @Override
        protected FormManager doInBackground(Void... params)
        {
            return( this.loadForm(params) );
        }

        @Override
        protected void onPostExecute(FormManager result)
        {
            this.onFormLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Each published code becomes a toast; loading goes on.
            this.showLoadError(values);
        }

        protected FormManager loadForm(Void... params)
        {
            FormManager ret = null;

            try
            {
                AppConfig config = AppGlobals.appConfig;
                // Without an app config loading stops with a null result while errorCode may still
                // be -1.
                if( config == null )
                    return(null);

                String appKey = config.getAppKey();

                CacheEntry response;

                CouchbaseManager cmForm = CouchbaseManager.getInstance();

                // Runs before the form config so confirmationItemId is known by the time a save
                // can happen.
                this.loadConfirmationItem();

                // Form config: read from the local store, refreshed from the server when online
                CouchbaseManager cm = CouchbaseManager.getInstance();

                String formKey = DocumentKeys.formKey(FormActivity.this.formId);

                Map<String,Object> formConfig = cm.getDocument(formKey);

                // The server is asked only when online and either the app is not in synchro mode
                // or no local config exists; in synchro mode a stored config is used as is.
                if( DataManager.isOnline(FormActivity.this) && (!config.isSynchro() || (formConfig == null) ) )
                {
                    response = DataManager.fetchFormData(appKey, FormActivity.this.formId);
                    this.errorCode = ResponseHelper.getErrorCode(response);

                    // A 304 response or an error keeps the local config; a fresh config is stored
                    // under the form key.
                    if( (response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) && (this.errorCode == -1) )
                    {
                        formConfig = (Map<String,Object>) response.headers.get("resultSet");

                        try
                        {
                            cm.saveDocument(formKey, formConfig);
                        }
                        catch( CouchbaseLiteException e )
                        {
                            // A store failure clears the response but keeps the fetched config for
                            // this load.
                            response.clear();

                            e.printStackTrace();
                            ErrorReporter.logException(e);
                        }
                    }
                }

                // Without any config the load fails; offline this sets 42004, online the fetch's
                // own error code stays in errorCode.
                if( formConfig == null )
                {
                    if( !DataManager.isOnline(FormActivity.this) )
                        this.errorCode = 42004;

                    return(null);
                }

                // Reached with a config, so a fetch error here is reported as a toast and the
                // stored config is used.
                if(this.errorCode != -1)
                    this.publishProgress(this.errorCode);

                ret = new FormManager(FormActivity.this, formConfig, FormActivity.this.mode, FormActivity.this.tabKey);

                // Sub-forms are refreshed only online and outside synchro mode, so later sub-form
                // activities find their configs and instances in the store.
                if( DataManager.isOnline(FormActivity.this) && !config.isSynchro() )
                {
                    // Refresh the sub-form configs and their instances
                    for( String subFormId : ret.getSubFormIds() )
                    {
                        Map<String,Object> subFormConfig = null;
                        String subFormKey = DocumentKeys.formKey(subFormId);

                        response = DataManager.fetchFormData(appKey, subFormId);
                        int effectiveErrorCode = ResponseHelper.getErrorCode(response);

                        // A 304 reuses the stored sub-form config, a fresh one is stored, and an
                        // error is toasted and that sub-form's instances are skipped.
                        if(response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                            subFormConfig = cm.getDocument(subFormKey);
                        else if(effectiveErrorCode == -1)
                        {
                            subFormConfig = (Map<String, Object>) response.headers.get("resultSet");

                            try
                            {
                                cm.saveDocument(subFormKey, subFormConfig);
                            }
                            catch( CouchbaseLiteException e )
                            {
                                response.clear();

                                e.printStackTrace();
                                ErrorReporter.logException(e);
                            }
                        }
                        else
                            this.publishProgress(effectiveErrorCode);

                        if(subFormConfig != null)
                        {
                            // Cache the sub-form instances
                            CacheEntry instancesResponse = DataManager.fetchFormInstances( appKey, subFormId, null, null, 0, 1000, (FormManager.isOwnerViewable(subFormConfig)) ? DataManager.getUserId() : null );
                            int instancesErrorCode = ResponseHelper.getErrorCode(instancesResponse);

                            if( (instancesResponse.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) && (instancesErrorCode == -1) )
                            {
                                List<Map<String, Object>> instances = JsonMapHelper.getMapList("resultSet/instances", instancesResponse.headers);

                                try
                                {
                                    // Fetched instances are stored through the same manager used
                                    // for the main instance.
                                    cmForm.saveFormInstances(subFormId, instances);
                                }
                                catch( CouchbaseLiteException e )
                                {
                                    instancesResponse.clear();

                                    e.printStackTrace();
                                    ErrorReporter.logException(e);
                                }
                            }
                        }
                    }
                }

                if( FormActivity.this.instanceId != null )
                {
                    // The instance is read from the store under getInstanceKey, so callstack mode
                    // reads the "_callstack" document.
                    Map<String,Object> instance = cmForm.getDocument( FormActivity.this.getInstanceKey() );

                    // Only an instance found locally is marked as used.
                    if(instance != null)
                        DataManager.markFormUsed(AppGlobals.appConfig.getAppKey(), FormActivity.this.instanceId);

                    // The server is never asked in callstack mode; otherwise it is asked when not
                    // in synchro mode or when the local copy is missing.
                    if( DataManager.isOnline(FormActivity.this) && !FormActivity.this.callstackVersion && (!config.isSynchro() || (instance == null) ) )
                    {
                        response = DataManager.fetchInstance(appKey, FormActivity.this.instanceId);
                        int effectiveErrorCode = ResponseHelper.getErrorCode(response);

                        if( (response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) && (effectiveErrorCode == -1) )
                        {
                            instance = JsonMapHelper.getNestedMap("resultSet", response.headers);

                            try
                            {
                                cmForm.saveFormInstance(instance);
                            }
                            catch( CouchbaseLiteException e )
                            {
                                response.clear();

                                e.printStackTrace();
                                ErrorReporter.logException(e);
                            }
                        }
                        else if(effectiveErrorCode != -1)
                        {
                            // A fetch error is fatal only when there is no local copy; with a
                            // local copy it becomes a toast and the local copy loads.
                            if(instance == null)
                            {
                                this.errorCode = effectiveErrorCode;
                                return(null);
                            }

                            this.publishProgress(effectiveErrorCode);
                        }
                    }

                    if(instance == null)
                    {
                        // 42004 is set when the instance was missing while online outside
                        // callstack mode; every other missing case, including offline, sets 42001.
                        if( !FormActivity.this.callstackVersion && DataManager.isOnline(FormActivity.this) )
                            this.errorCode = 42004;
                        else
                            this.errorCode = 42001;

                        return(null);
                    }

                    // The second argument is false here and true for the restored pendingInstance
                    // below.
                    ret.loadData(instance, false);

                    CallStack stack = CallStack.getInstance();

                    // Load replicated attachment files
                    Hashtable<String,String> ids = ret.getLookupTable();

                    for( String replicationId : ids.keySet() )
                    {
                        String confPath = CacheManager.getAssetPath(ret.getDesignKey(), replicationId, ids.get(replicationId));

                        // Online, a file whose path is not queued in the CallStack is refreshed
                        // from the server; queued files are left alone.
                        if( DataManager.isOnline(FormActivity.this) && ((stack == null) || !stack.containsStorageKey(confPath)) )
                            DataManager.updateFormKey(appKey, replicationId, confPath, null);
                    }
                }
                else if( FormActivity.this.pendingInstance != null )
                    ret.loadData(FormActivity.this.pendingInstance, true);
                else if( FormActivity.this.mode == FormManager.FormMode.INSERT )
                    ret.initNew(); // New form: init fields

                return( ret );
            }
            catch( JSONException e)
            {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
            catch( CacheException e)
            {
                // Only a recoverable CacheException returns 42003 directly; other exceptions fall
                // through to 42001.
                if( e.getRecoverable() )
                {
                    this.errorCode = 42003;
                    return(null);
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }

            this.errorCode = 42001;
            return( null );
        }

        protected void showLoadError(final Integer... values)
        {
            // Shows the first published code; each publishProgress call here carries one code.
            ResponseHelper.showErrorToast(FormActivity.this, values[0]);
        }

        @SuppressLint("NewApi")
        protected void onFormLoaded(final FormManager result)
        {
            OnClickListener lst;

            boolean pendingScan = true;
            CaptureField targetField = null;

            // The form is stored even when null, so onActivityResult no longer defers results
            // after a failed load.
            FormActivity.this.form = result;

            // A failed load or a dead activity falls to the error dialog.
            if( (result != null) && AppUtils.isActivityAlive(FormActivity.this) )
            {
                FormActivity.this.canSync = ( DataManager.isLoggedIn() && !result.isAllowUnsafeSync() );

                // From here on instanceId is the design key, for a new form as well, so instance
                // and callstack keys point to this instance.
                FormActivity.this.instanceId = result.getDesignKey();

                result.getFormData().startLocationUpdates();
                result.buildPages();

                FormPagerAdapter adapter = result.getContainer();
                // Pages are refreshed before the adapter is attached to the pager.
                adapter.refreshPages();

                if( adapter.getCount() == 1 )
                    FormActivity.this.tabStrip.setVisibility(View.GONE);

                FormActivity.this.pager.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // With an intro page, a new form with no prefilled values starts on the intro at
                // item 0; any other case with an intro starts at the first form page at item 1.
                if( adapter.isIntroShown() && (!(FormActivity.this.mode == FormManager.FormMode.INSERT) || result.hasPrefilledValues()) )
                {
                    FormActivity.this.pager.setCurrentItem(1);
                }
                else
                    FormActivity.this.pager.setCurrentItem(0);

                FormManager.ViewMode viewMode = FormActivity.this.form.getEditMode();

                // OWNER mode lets only the form's owner edit, comparing the logged-in user id,
                // parsed as an integer, with the owner id; EVERYONE lets anyone edit; any other
                // mode, or OWNER without a login, forbids editing.
                if( (viewMode == FormManager.ViewMode.OWNER) && DataManager.isLoggedIn() )
                {
                    final int ownerId = FormActivity.this.form.getFormData().userId;

                    int userId = Integer.parseInt( DataManager.getUserId() );
                    FormActivity.this.canEdit = (userId == ownerId);
                }
                else if(viewMode == FormManager.ViewMode.EVERYONE)
                    FormActivity.this.canEdit = true;
                else
                    FormActivity.this.canEdit = false;

                // The menu is rebuilt now that form and canEdit are known.
                FormActivity.this.supportInvalidateOptionsMenu();

                FormActivity.this.pager.setVisibility(View.VISIBLE);
                FormActivity.this.findViewById(R.id.loading_layout).setVisibility(View.GONE);

                // Handle the scan case
                final Bundle extras = FormActivity.this.getIntent().getExtras();
                // A value scanned before the form opened arrives as the "scannedValue" extra and
                // goes to the form's primary field.
                final String scannedValue = extras.getString("scannedValue");

                if( !AppUtils.isAnyBlank(scannedValue) )
                {
                    targetField = FormActivity.this.form.findPrimaryField();

                    if(targetField == null)
                    {
                        DialogHelper.showErrorDialog(FormActivity.this, R.string.form_scan_no_target);
                        pendingScan = false;
                    }
                    else if( !(targetField instanceof SelectField) && !(targetField instanceof MultiSelectField) )
                    {
                        targetField.applyValue( FormActivity.this, targetField.getCurrentIndex(), scannedValue );
                        pendingScan = false;
                    }
                }
                else
                    pendingScan = false;

                // Select fields get the scanned value once their field has been loaded below
                final CaptureField scanTargetField = (pendingScan) ? targetField : null;

                AsyncTask<Void,CaptureLaunchField,Void> task = new AsyncTask<Void,CaptureLaunchField,Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        return(this.loadFields(params));
                    }

                    @Override
                    protected void onProgressUpdate(CaptureLaunchField... values)
                    {
                        this.onFieldsCaptured(values);
                    }

                    protected Void loadFields(Void... params)
                    {
                        // prepareAttachments runs in the background and reports each prepared
                        // field through the callback, which publishes it to the UI thread.
                        FormActivity.this.form.prepareAttachments( FormActivity.this, new CaptureLaunchField.CaptureCallback()
                        {
                            @Override
                            public void onCaptured(CaptureLaunchField field)
                            {
                                publishProgress(field);
                            }
                        } );

                        return( null );
                    }

                    protected void onFieldsCaptured(CaptureLaunchField... values)
                    {
                        CaptureLaunchField field = values[0];
                        // Each reported field is marked modified and redrawn, and the field at its
                        // index notifies its dependents; -1 means no index.
                        field.markModified();
                        field.updateDisplay();

                        // Update the dependent field
                        int fieldIndex = field.getFieldIndex();
                        if(fieldIndex != -1)
                        {
                            FormField formField = FormActivity.this.form.findFieldByIdentifier(fieldIndex);
                            if(formField != null)
                                formField.notifyDependents();
                        }

                        // The pending scan is applied once the reported field has the same id as
                        // the select target.
                        if( !AppUtils.isAnyBlank(scannedValue) && (scanTargetField != null) && (scanTargetField.getId() == field.getId()) )
                            scanTargetField.applyValue( FormActivity.this, scanTargetField.getCurrentIndex(), scannedValue );
                    }
                };

                AppUtils.executeTask(task);

                // The deferred result is cleared before it runs, because running it re-enters
                // onActivityResult, which must not defer again.
                if( FormActivity.this.pendingResult != null )
                {
                    Runnable pending = FormActivity.this.pendingResult;
                    FormActivity.this.pendingResult = null;
                    pending.run();
                }
            }
            else
            {
                lst = new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String appKey = null;
                        if(AppGlobals.appConfig != null)
                            appKey = AppGlobals.appConfig.getAppKey();

                        // After the error dialog, ResponseHelper handles the error code with the
                        // app key, which may be null, and the activity finishes.
                        ResponseHelper.handleResponseWithUrl(FormActivity.this, FormLoader.this.errorCode, appKey);
                        FormActivity.this.finish();
                    }
                };

                ResponseHelper.showErrorDialog(FormActivity.this, this.errorCode, lst);
            }
        }

        private void loadConfirmationItem()
        {
            // Runs at most until a confirmation JSON has been found once.
            if( FormActivity.this.confirmationChecked )
                return;

            // Item id "-1" has no confirmation, which counts as checked.
            if( FormActivity.this.itemId.equals("-1") )
            {
                FormActivity.this.confirmationChecked = true;
                return;
            }

            String appKey = AppGlobals.appConfig.getAppKey();
            String cacheKey = CacheManager.getFormItemConfPath(AppGlobals.appConfig.getAppKey(), FormActivity.this.itemId);
            JSONObject json = null;

            // Only online and outside synchro mode is the server asked; a CacheException there is
            // ignored and the cached copy is tried.
            if( DataManager.isOnline(FormActivity.this) && !AppGlobals.appConfig.isSynchro() )
            {
                try
                {
                    CacheEntry response = DataManager.fetchConfirmation(appKey, FormActivity.this.itemId);

                    // Only a 200 response without an error code replaces the cached JSON.
                    if( (ResponseHelper.getErrorCode(response) == -1) && (response.statusCode == HttpURLConnection.HTTP_OK) )
                    {
                        CacheManager.putJson(cacheKey, response.body);
                        json = response.body;
                    }
                }
                catch(CacheException e)
                {;}
            }

            if( (json == null) && CacheManager.contains(cacheKey) )
                json = CacheManager.getJson(cacheKey);

            if(json != null)
            {
                try
                {
                    JSONObject resultSet = json.getJSONObject("resultSet");
                    // The entry is keyed by form id; for resultSet {"34": {"confirmation_item_id":
                    // 77}} and form id "34", a save opens details of item 77; a missing key keeps
                    // -1.
                    JSONObject entry = resultSet.optJSONObject(FormActivity.this.formId);

                    if(entry != null)
                        FormActivity.this.confirmationItemId = entry.optInt("confirmation_item_id", -1);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    ErrorReporter.logException(e);
                }

                // Marked checked whenever JSON was found, even if parsing failed, so it is not
                // fetched again.
                FormActivity.this.confirmationChecked = true;
            }
        }
    }
}
