/*
 * Gathers three status rows for display: battery percentage, the number of apps stored in the
 * package database, and the number of those marked enabled. getStatusData runs the three
 * collectors in that order. Each collector appends one StatusItem, holding a value and a localized
 * label, to a shared list, and getStatusData returns that list. Calling it again on the same
 * instance appends three more rows to the same list.
 */
package com.peltanor.calleridannounce.announcerid.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.database.PackageDatabaseHelper;
import com.peltanor.calleridannounce.announcerid.models.StatusItem;

import java.util.ArrayList;
import java.util.List;

public class StatusCollector {
    private Context  context  = null;
    private List<StatusItem> statusList = null;

    public StatusCollector(Context context) {
        this.context = context;
        statusList = new ArrayList<>();
    }

    private void addInstalledAppsStatus() {

        PackageDatabaseHelper databaseHelper = new PackageDatabaseHelper(context);

        int appCount = 0;
        try {
            Cursor mCursor = databaseHelper.getAllApps();
            // The count is read only when rows exist; an empty cursor leaves appCount at 0.
            if (mCursor != null && mCursor.getCount() > 0) {
                appCount = mCursor.getCount();
                mCursor.close();
            }

            // Closes the cursor in the empty case, which the block above skips. Any exception
            // leaves appCount at 0, so the row is still added.
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }

        } catch (Exception e) {

        }

        if (databaseHelper.isOpen()) {
            databaseHelper.close();
        }

        StatusItem statusItem = new StatusItem();
        statusItem.setStatusval(appCount+"");
        statusItem.setStatustext(context.getString(R.string.apps_installed));
        statusList.add(statusItem);

    }

    private void addEnabledAppsStatus() {

        PackageDatabaseHelper databaseHelper = new PackageDatabaseHelper(context);

        int appCount = 0;
        try {
            // Counts only rows whose pkg_enable column equals 1.
            Cursor mCursor = databaseHelper.fetchDistAll("pkg_enable = 1", null);
            if (mCursor != null && mCursor.getCount() > 0) {
                appCount = mCursor.getCount();
                mCursor.close();
            }

            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }

        } catch (Exception e) {

        }

        if (databaseHelper.isOpen()) {
            databaseHelper.close();
        }


        StatusItem statusItem = new StatusItem();
        statusItem.setStatusval(appCount+"");
        statusItem.setStatustext(context.getString(R.string.apps_enabled));
        statusList.add(statusItem);

    }


    private void addBatteryStatus() {

        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything, so nothing needs to be unregistered.
        Intent ibattery = context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int levelbat = ibattery.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scalebat = ibattery.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
        // Float division followed by truncation: level 2 of scale 3 gives 0.6667, then 66.67, and
        // finally "66%".
        float fraction = levelbat/((float) scalebat);
        int percentage = (int) (fraction*100);

        StatusItem statusItem = new StatusItem();
        statusItem.setStatusval(percentage+"%");
        statusItem.setStatustext(context.getString(R.string.battery_percent));
        statusList.add(statusItem);

    }


    public List<StatusItem> getStatusData() {

        addBatteryStatus();
        addInstalledAppsStatus();
        addEnabledAppsStatus();

        return statusList;
    }

}
