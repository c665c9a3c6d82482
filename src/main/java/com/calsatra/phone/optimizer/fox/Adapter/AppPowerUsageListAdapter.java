/*
 * Binds BackgroudAppModel items to app_usage_item rows in a RecyclerView. Each row gets the
 * model's icon and name, its percent as text with one decimal, and its progress rounded onto the
 * bar. The adapter keeps the caller's list itself, so later changes to that list show once the
 * caller notifies the adapter.
 */
package com.calsatra.phone.optimizer.fox.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsatra.phone.optimizer.fox.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows each app's icon, name and share of the measured energy.
 */
public class AppPowerUsageListAdapter extends RecyclerView.Adapter<AppPowerUsageListAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<BackgroudAppModel> mApps;

    public AppPowerUsageListAdapter(Context context, ArrayList<BackgroudAppModel> apps) {
        mContext = context;
        mApps = apps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.app_usage_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BackgroudAppModel app = mApps.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getAppName());
        // The default locale decides the decimal mark: 12.34 shows as "12.3%" in English and
        // "12,3%" in German.
        holder.percent.setText(String.format(Locale.getDefault(), "%.1f%%", app.getPercent()));
        // Rounded to the nearest whole step, so 49.5 fills 50; the bar's maximum comes from the
        // layout.
        holder.progress.setProgress((int) Math.round(app.getProgress()));
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

    /**
     * Looks up the row's views once, when the row is created, so binding doesn't search the layout
     * each time a row is reused.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, percent;
        ProgressBar progress;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name);
            percent = (TextView) itemView.findViewById(R.id.app_percent);
            progress = (ProgressBar) itemView.findViewById(R.id.app_progress);
        }
    }
}
