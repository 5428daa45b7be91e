/*
 * Adapts a FormStats snapshot to an Android list. reload computes a fresh FormStats on a
 * background task, then swaps it in on the main thread and notifies registered observers and the
 * listener. Until the first load finishes, stats is null and the adapter reports no rows. getView
 * binds one row per form, showing user and others counts, with unsynced counts in a warning color
 * and failed ones in an error color. setStyled controls both the look of rows and, through
 * create's limitToApp argument, which forms are counted.
 */
package com.evlalor.cashew.forms.stats;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FormStatsAdapter implements ListAdapter {

    /**
     * Told when a reload starts, on the thread that called reload, and when the new stats are in
     * place, on the main thread.
     */
    public interface FormStatsListener {
        void onStatsLoading();
        void onStatsLoaded();
    }

    /**
     * Null until the first reload completes; each later reload replaces it wholesale.
     */
    private FormStats stats = null;
    private FormStatsListener listener = null;
    /**
     * Observers registered by the list; publishStats inside reload is where they are notified.
     */
    private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    /**
     * Read when rows are styled and again when a reload runs in the background, so a change
     * affects which forms are counted only on the next reload.
     */
    private boolean styled = false;
    /**
     * Holds the first tab name from the app config, passed to CellStyles in styled mode; null
     * otherwise.
     */
    private String currentUser;
    private FormStats.FormSource source;

    public FormStatsAdapter(FormStats.FormSource source) {
        this.source = source;
    }

    /**
     * Styled mode reads the first element of appConfig.getTabNames(), so appConfig must be non-null
     * with at least one tab. The same flag makes FormStats limit counts to the current app.
     */
    public void setStyled(boolean styled) {
        this.styled = styled;

        if (this.styled) {
            currentUser = AppGlobals.appConfig.getTabNames()[0];
        } else {
            currentUser = null;
        }
    }

    public void setListener(FormStatsListener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears onStatsLoading before the task is started. The task reads styled, source
     * and the user id when it runs in the background, so they reflect the state at that moment.
     * onPostExecute runs on the main thread, where the stats field is replaced.
     */
    public void reload() {
        if (listener != null) {
            listener.onStatsLoading();
        }

        AppUtils.executeTask(new AsyncTask<Void, Void, FormStats>() {
            @Override
            protected FormStats doInBackground(Void... params) {
                return loadStats(params);
            }

            @Override
            protected void onPostExecute(FormStats stats) {
                publishStats(stats);
            }

            protected FormStats loadStats(Void... params) {
                return FormStats.create(DataManager.getUserId(), source, styled);
            }

            protected void publishStats(FormStats stats) {
                // Observers get onInvalidated before the new stats are assigned and onChanged
                // after. The listener hears last, once the adapter already returns the new data.
                for (DataSetObserver observer : observers) {
                    observer.onInvalidated();
                }

                FormStatsAdapter.this.stats = stats;

                for (DataSetObserver observer : observers) {
                    observer.onChanged();
                }

                if (listener != null) {
                    listener.onStatsLoaded();
                }
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public int getCount() {
        // Zero rows before the first load completes; getItem, getItemId and getView read stats
        // directly and rely on positions coming from this count.
        return stats == null ? 0 : stats.size();
    }

    @Override
    public Object getItem(int position) {
        return stats.getCounts(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the numeric form id, which lets hasStableIds return true: a form keeps its
        // id across reloads even when sorting moves its row.
        return stats.getFormId(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = parent.getContext().getResources();

        View view;

        FormStats.FormCounts counts = stats.getCounts(position);

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated, its changing views are cached in a ViewHolder, and the fixed
        // header labels are styled once; recycled rows skip this and reuse the holder from the
        // tag. The synced, me and others title labels are not kept in the holder because nothing
        // changes them after inflation.
        if (convertView == null) {
            view = inflater.inflate(R.layout.form_stats_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.formName = (TextView) view.findViewById(R.id.form_name);
            holder.unsyncedTitle = (TextView) view.findViewById(R.id.form_stats_title_unsynced);
            holder.errorTitle = (TextView) view.findViewById(R.id.form_stats_title_error);
            holder.userSynced = (TextView) view.findViewById(R.id.form_stats_user_synced);
            holder.userUnsyncedForms = (TextView) view.findViewById(R.id.form_stats_user_unsynced_forms);
            holder.userUnsyncedFiles = (TextView) view.findViewById(R.id.form_stats_user_unsynced_files);
            holder.userErrorForms = (TextView) view.findViewById(R.id.form_stats_user_error_forms);
            holder.userErrorFiles = (TextView) view.findViewById(R.id.form_stats_user_error_files);
            holder.othersSynced = (TextView) view.findViewById(R.id.form_stats_others_synced);
            holder.othersUnsyncedForms = (TextView) view.findViewById(R.id.form_stats_others_unsynced_forms);
            holder.othersUnsyncedFiles = (TextView) view.findViewById(R.id.form_stats_others_unsynced_files);
            holder.othersErrorForms = (TextView) view.findViewById(R.id.form_stats_others_error_forms);
            holder.othersErrorFiles = (TextView) view.findViewById(R.id.form_stats_others_error_files);

            applyTitleStyle(holder.formName, res);
            applyCountStyle(holder.unsyncedTitle, res);
            applyCountStyle(holder.errorTitle, res);
            applyCountStyle((TextView) view.findViewById(R.id.form_stats_title_synced), res);
            applyCountStyle((TextView) view.findViewById(R.id.form_stats_title_me), res);
            applyCountStyle((TextView) view.findViewById(R.id.form_stats_title_others), res);

            view.setTag(holder);
        } else {
            view = convertView;
        }

        // Texts and colors are set on every call, for new and recycled rows alike, so no value
        // from a previously shown form survives.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.formName.setText(counts.formName);
        holder.userSynced.setText(Integer.toString(counts.userSyncedCount));
        holder.othersSynced.setText(Integer.toString(counts.othersSyncedCount));
        holder.userUnsyncedForms.setText(Integer.toString(counts.userUnsyncedForms));
        holder.userUnsyncedFiles.setText(Integer.toString(counts.userUnsyncedFiles));
        holder.othersUnsyncedForms.setText(Integer.toString(counts.othersUnsyncedForms));
        holder.othersUnsyncedFiles.setText(Integer.toString(counts.othersUnsyncedFiles));
        holder.userErrorForms.setText(Integer.toString(counts.userErrorForms));
        holder.userErrorFiles.setText(Integer.toString(counts.userErrorFiles));
        holder.othersErrorForms.setText(Integer.toString(counts.othersErrorForms));
        holder.othersErrorFiles.setText(Integer.toString(counts.othersErrorFiles));

        applyCountColors(holder, counts, res);

        return view;
    }

    /**
     * In styled mode this applies the CellStyles title style for currentUser and logs a
     * JSONException instead of failing the row; otherwise it uses the brand color. The size is set
     * last in both branches, so the name ends at 14sp whatever CellStyles set.
     */
    private void applyTitleStyle(TextView textView, Resources res) {
        if (styled) {
            try {
                CellStyles.applyTitleStyle(textView, currentUser, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        } else {
            textView.setTextColor(res.getColor(R.color.launcher_brand_color));
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    /**
     * Same scheme as applyTitleStyle, but with the default stats color and 12sp, for headers and
     * count labels.
     */
    private void applyCountStyle(TextView textView, Resources res) {
        if (styled) {
            try {
                CellStyles.applyTitleStyle(textView, currentUser, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        } else {
            textView.setTextColor(res.getColor(R.color.form_stats_default));
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }

    /**
     * Each unsynced count takes the warning color and each error count the error color when above
     * zero, else the default color; synced counts are not colored here. For example,
     * userErrorFiles 2 with all else 0 colors that cell and the error header with the error color.
     * When there is nothing to flag, the two section titles go back through applyCountStyle, which
     * resets a recycled row that was flagged for an earlier form.
     */
    private void applyCountColors(ViewHolder holder, FormStats.FormCounts counts, Resources res) {
        holder.userUnsyncedForms.setTextColor(res.getColor(counts.userUnsyncedForms > 0 ? R.color.form_stats_warning : R.color.form_stats_default));
        holder.userUnsyncedFiles.setTextColor(res.getColor(counts.userUnsyncedFiles > 0 ? R.color.form_stats_warning : R.color.form_stats_default));
        holder.userErrorForms.setTextColor(res.getColor(counts.userErrorForms > 0 ? R.color.form_stats_error : R.color.form_stats_default));
        holder.userErrorFiles.setTextColor(res.getColor(counts.userErrorFiles > 0 ? R.color.form_stats_error : R.color.form_stats_default));

        holder.othersUnsyncedForms.setTextColor(res.getColor(counts.othersUnsyncedForms > 0 ? R.color.form_stats_warning : R.color.form_stats_default));
        holder.othersUnsyncedFiles.setTextColor(res.getColor(counts.othersUnsyncedFiles > 0 ? R.color.form_stats_warning : R.color.form_stats_default));
        holder.othersErrorForms.setTextColor(res.getColor(counts.othersErrorForms > 0 ? R.color.form_stats_error : R.color.form_stats_default));
        holder.othersErrorFiles.setTextColor(res.getColor(counts.othersErrorFiles > 0 ? R.color.form_stats_error : R.color.form_stats_default));

        if (counts.hasUnsynced()) {
            holder.unsyncedTitle.setTextColor(res.getColor(R.color.form_stats_warning));
        } else {
            applyCountStyle(holder.unsyncedTitle, res);
        }

        if (counts.hasErrors()) {
            holder.errorTitle.setTextColor(res.getColor(R.color.form_stats_error));
        } else {
            applyCountStyle(holder.errorTitle, res);
        }
    }

    /**
     * Every row uses the same layout, so there is a single view type, 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return stats == null || stats.size() == 0;
    }

    /**
     * Cached lookups for one row's views, stored in the row's tag so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public TextView formName;
        public TextView unsyncedTitle;
        public TextView errorTitle;

        public TextView userSynced;
        public TextView userUnsyncedForms;
        public TextView userUnsyncedFiles;
        public TextView userErrorForms;
        public TextView userErrorFiles;

        public TextView othersSynced;
        public TextView othersUnsyncedForms;
        public TextView othersUnsyncedFiles;
        public TextView othersErrorForms;
        public TextView othersErrorFiles;
    }
}
