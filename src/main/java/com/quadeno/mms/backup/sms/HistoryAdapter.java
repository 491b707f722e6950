/*
 * Shows backup records in a list, one row per BackupItem, with a two-line date and time label, an
 * optional message count and a name label. loadHistory fetches the items from the BackupStore
 * given to setSource on a background task, swaps them into the adapter in one batch and then
 * passes the result to the caller's callback. getView reuses rows through a ViewHolder and picks a
 * background for the time label by row position, so the rows look like one grouped block. Times
 * from a DriveBackupStore are treated as GMT and converted to local time before they are
 * formatted.
 */
package com.quadeno.mms.backup.sms;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.mms.R;
import app.backup.BackupItem;
import app.backup.BackupStore;
import app.backup3.DriveBackupStore;
import app.backup.client.BackupException;
import app.task.ErrorAwareTask;
import app.util.TimeZoneUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HistoryAdapter extends ArrayAdapter<BackupItem> {
    private static final class ViewHolder {
        TextView timeView;
        TextView countView;
        TextView labelView;

        /**
         * Builds the row time label with the date on the first line and the time on the second,
         * joined by a newline. It reads the adapter's static formats, so an adapter must have been
         * constructed first.
         */
        private static SpannableStringBuilder formatDateTime(Context context, long time, boolean isCloud) {
            // Cloud items carry GMT times and are shifted to local time here; local items are used
            // as they are.
            long localTime = isCloud ? TimeZoneUtils.gmtToLocal(time) : time;
            Date date = new Date(localTime);
            String datePart = HistoryAdapter.dateFormat.format(date);
            String timePart = "\n" + HistoryAdapter.timeFormat.format(date);
            String text = datePart + timePart;
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // bold date on the first line, normal time on the second
            builder.setSpan(HistoryAdapter.boldSpan, 0, datePart.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The +1 skips the newline. For example, with the date "Mar 05" (length 6), the bold
            // span covers 0 to 6 and the normal span runs from 7 to the end of the time.
            builder.setSpan(HistoryAdapter.normalSpan, datePart.length() + 1, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return builder;
        }
    }

    public final static StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public final static StyleSpan normalSpan = new StyleSpan(Typeface.NORMAL);
    /**
     * These formats are static, so each constructor call replaces the formats used by the rows of
     * every HistoryAdapter.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;
    private boolean isCloud;
    private BackupStore source;

    public HistoryAdapter(Context context) {
        super(context, 0, new ArrayList<BackupItem>());
        // Gives a month-first pattern in the configured locale. When that locale is null, or when
        // the default language code contains "vi", it gives a day-first pattern with Locale.US
        // month names.
        if(context.getResources().getConfiguration().locale != null && !Locale.getDefault().getLanguage().toString().contains("vi")){
            dateFormat = new SimpleDateFormat("MMM dd", context.getResources().getConfiguration().locale);
            timeFormat = new SimpleDateFormat("HH:mm",context.getResources().getConfiguration().locale);
        } else {
            dateFormat = new SimpleDateFormat("dd MMM", Locale.US);
            timeFormat = new SimpleDateFormat("HH:mm",Locale.US);
        }

    }

    /**
     * With no source set, it returns without starting a task and without calling the callback.
     */
    public void loadHistory(final ErrorAwareTask.Callback<List<BackupItem>> callback) {
        if (source == null) {
            return;
        }
        new ErrorAwareTask<Void, Void, List<BackupItem>>() {
            @Override
            protected List<BackupItem> doInBackground(Void... args) {
                try {
                    return source.list();
                } catch (BackupException e) {
                    // The exception is stored on the task with setError, and null is returned in
                    // place of a list.
                    this.setError(e);
                    return null;
                }
            }

            @Override
            public void onSuccess(List<BackupItem> result) {
                // Change notifications are turned off while clearing and refilling, so the list
                // redraws once at notifyDataSetChanged rather than after each add. They are turned
                // back on afterwards so later changes notify as usual.
                HistoryAdapter.this.setNotifyOnChange(false);
                HistoryAdapter.this.clear();
                for (BackupItem file : result) {
                    HistoryAdapter.this.add(file);
                }
                HistoryAdapter.this.notifyDataSetChanged();
                HistoryAdapter.this.setNotifyOnChange(true);

                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        }.start();
    }

    /**
     * Passing a DriveBackupStore marks the adapter as cloud, which makes getView convert each
     * item's time from GMT.
     */
    public void setSource(BackupStore source) {
        this.source = source;
        if(source instanceof DriveBackupStore)
            this.isCloud = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated, and its three TextViews are cached in the tag, only when no
        // recycled view is offered. Recycled rows reuse the cached holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_backup, null);
            holder = new ViewHolder();
            holder.timeView = (TextView) convertView.findViewById(R.id.text_backup_time);
            holder.labelView = (TextView) convertView.findViewById(R.id.text_backup_label);
            holder.countView = (TextView) convertView.findViewById(R.id.text_backup_msg);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BackupItem item = getItem(position);
        holder.timeView.setText(
                ViewHolder.formatDateTime(getContext(), item.getTime(), isCloud)
        );

        // set message count
        int msgCount = item.getMessageCount();
        // A count of zero or below hides the view with GONE, so it takes no space. Both branches
        // set the visibility, so a recycled row never keeps the state of its previous item.
        if(msgCount > 0) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(String.valueOf(msgCount));
        }else{
            holder.countView.setVisibility(View.GONE);
        }

        holder.labelView.setText(String.format(getContext().getString(R.string.device_backup_possession), item.getName()));

        // For example, with three items, positions 0, 1 and 2 get the top, middle and bottom
        // backgrounds. A list of one item gets the single background.
        if (getCount() == 1) {
            holder.timeView.setBackgroundResource(R.drawable.history_item_bg_single);
        } else {
            if (position == 0) {
                holder.timeView.setBackgroundResource(R.drawable.history_item_bg_top);
            } else if (position == getCount() - 1) {
                holder.timeView.setBackgroundResource(R.drawable.history_item_bg_bottom);
            } else {
                // position != 0 AND position != count - 1
                holder.timeView.setBackgroundResource(R.drawable.history_item_bg_middle);
            }
        }
        // The left padding is set after the background, because setBackgroundResource can replace
        // the padding with the drawable's own. At a scaledDensity of 2.0 this gives 56 px.
        holder.timeView.setPadding((int) (28 * getContext().getResources().getDisplayMetrics().scaledDensity), 0, 0, 0);
        return convertView;
    }

}
