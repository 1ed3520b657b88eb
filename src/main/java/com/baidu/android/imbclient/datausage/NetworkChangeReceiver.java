/*
 * Runs for each connectivity broadcast and hands the change to the shared DataSummaryMonitor, so
 * traffic is counted per network.
 */
package com.baidu.android.imbclient.datausage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * On every connectivity change, closes the traffic sample of the network that was active and
 * opens one for the network that is active now (none when offline).
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The monitor gets the application context, not the receiver's short-lived one.
        DataSummaryMonitor monitor = DataSummaryMonitor.getInstance(context.getApplicationContext());
        // Stopping first closes the previous network's sample before the new one opens.
        monitor.stopDataSample();
        monitor.startDataSample(cm.getActiveNetworkInfo());
    }
}
