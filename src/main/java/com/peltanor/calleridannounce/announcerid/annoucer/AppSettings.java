/*
 * Notification announcement settings, hosting AppSettingsFragment. It also builds the app picker:
 * a dialog listing every installed app other than this one, each with a switch. The list merges
 * the package table with the package manager, adding rows for newly found apps with the flag off,
 * and is sorted by label. Each switch writes its state straight back to the table. Without
 * notification listener access, the picker is replaced by a toast and the system's listener
 * settings screen.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.database.PackageDatabaseHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.SelectableApp;
import com.peltanor.calleridannounce.announcerid.timesettings.AppSettingsFragment;
import com.peltanor.calleridannounce.announcerid.viewholders.AppViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings screen for announcing other apps' notifications, hosting AppSettingsFragment. The app
 * picker is a dialog over the package table; without notification access the user is sent to
 * grant it first.
 */
public class AppSettings extends AppPrefHost {

    public AppSettings() {
        super(R.string.other_apps);
    }

    /**
     * Returns early after sending the user to grant access, so the dialog only opens once that
     * access is on; on-screen code can call this again later.
     */
    public void launchAppActivity() {
        if (!AnnouncerUtils.isNotificationListenerSettingsOn(this)) {
            Toast.makeText(this, R.string.notification_access, Toast.LENGTH_LONG).show();
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            return;
        }
        final RecyclerView appList = new RecyclerView(this);
        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setAdapter(new AppAdapter(loadApps()));
        // The OK button has no listener, since each switch already saved its change, so closing
        // only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.other_apps)
                .setView(appList)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Rows come from the table first, then any installed package not yet in it is added with its
     * flag at 0 and written back in one batch. The result has one entry per package.
     */
    private List<SelectableApp> loadApps() {
        final PackageDatabaseHelper database = new PackageDatabaseHelper(getApplicationContext());
        // Keyed by package name, so a package already stored is never added twice from the package
        // manager.
        final Map<String, SelectableApp> apps = new LinkedHashMap<>();
        final Cursor cursor = database.getAllApps();
        while (cursor.moveToNext()) {
            String pkgName = cursor.getString(cursor.getColumnIndexOrThrow(PackageDatabaseHelper.PACKAGE_NAME));
            String label = cursor.getString(cursor.getColumnIndexOrThrow(PackageDatabaseHelper.PACKAGE_LABEL));
            // Only a stored 1 counts as on; any other value reads as off.
            boolean enabled = cursor.getInt(cursor.getColumnIndexOrThrow(PackageDatabaseHelper.PACKAGE_ENABLED)) == 1;
            // A row with no label is shown and sorted by its package name instead.
            apps.put(pkgName, new SelectableApp(pkgName, label != null ? label : pkgName, enabled));
        }
        cursor.close();

        final PackageManager pm = getPackageManager();
        final List<ContentValues> missing = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // The app's own package is left out, so it can never be picked to announce itself.
            if (!apps.containsKey(info.packageName) && !info.packageName.equals(getPackageName())) {
                String label = pm.getApplicationLabel(info).toString();
                ContentValues values = new ContentValues();
                values.put(PackageDatabaseHelper.PACKAGE_NAME, info.packageName);
                values.put(PackageDatabaseHelper.PACKAGE_LABEL, label);
                // New rows get icon 0 and enabled 0; icons are fetched per row when the list is
                // bound.
                values.put(PackageDatabaseHelper.PACKAGE_ICON, 0);
                values.put(PackageDatabaseHelper.PACKAGE_ENABLED, 0);
                missing.add(values);
                apps.put(info.packageName, new SelectableApp(info.packageName, label, false));
            }
        }
        // Called even when nothing is missing, with an empty list.
        database.blukInsert(missing);
        database.close();

        final List<SelectableApp> sorted = new ArrayList<>(apps.values());
        Collections.sort(sorted, new Comparator<SelectableApp>() {
            @Override
            public int compare(SelectableApp first, SelectableApp second) {
                // Sorting ignores case, so "alarm" sorts before "Browser".
                return first.getLabel().compareToIgnoreCase(second.getLabel());
            }
        });
        return sorted;
    }

    @Override
    protected Fragment createFragment() {
        // Built with the application context rather than the activity.
        return new AppSettingsFragment(getApplicationContext());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: when access is off, the user is sent to the listener settings
        // right away instead of landing on the preferences.
        if (savedInstanceState == null && !AnnouncerUtils.isNotificationListenerSettingsOn(this)) {
            launchAppActivity();
        }
    }

    /**
     * Inner class so each row can load its icon with the activity as context.
     */
    class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {

        private final List<SelectableApp> apps;

        AppAdapter(List<SelectableApp> apps) {
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            final SelectableApp app = apps.get(position);
            holder.getAppTiltle().setText(app.getLabel());
            holder.getLogo().setImageDrawable(AnnouncerUtils.fetchAddonIcon(AppSettings.this, app.getPkgName()));
            final SwitchCompat enabledSwitch = holder.getEnabledswitch();
            // A recycled row still has the listener of the app it showed before; clearing it first
            // stops setChecked from writing that old app's flag.
            enabledSwitch.setOnCheckedChangeListener(null);
            enabledSwitch.setChecked(app.isIsselected());
            enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Updates the in-memory entry too, so scrolling back rebinds the switch in its
                    // new state.
                    app.setIsselected(isChecked);
                    // Opens and closes its own helper per toggle, so each flip is stored at once.
                    PackageDatabaseHelper database = new PackageDatabaseHelper(getApplicationContext());
                    database.updateSingle(app.getPkgName(), isChecked ? 1 : 0);
                    database.close();
                }
            });
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.callannouncer_app_item, parent, false));
        }

    }

}
