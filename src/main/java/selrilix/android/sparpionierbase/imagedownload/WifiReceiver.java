/*
 * On each received broadcast whose active network is of type Wi-Fi, starts MDownloadService unless
 * a run is active or this receiver started one within the last minute. The static readyToStart
 * flag blocks repeated starts and is set back to true by a Handler 60 seconds after each start.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import selrilix.android.sparpionierbase.main.AppLog;

public class WifiReceiver extends BroadcastReceiver {

    /**
     * Static, so the one-minute block holds across receiver instances in the same process.
     */
    private static boolean readyToStart = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getActiveNetworkInfo();
        // Only the network type is checked here. MDownloadService checks the CONNECTED state
        // itself before downloading.
        if (wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            if (!MDownloadService.isRunning()) {
                if (readyToStart) {
                    AppLog.info(this, "WiFi is on: Starting MarketingDownloadService.");
                    readyToStart = false;
                    Intent downloadIntent = new Intent(context, MDownloadService.class);
                    context.startService(downloadIntent);

                    // 60 × 1000 = 60,000 ms. The Handler uses the looper of the thread running
                    // onReceive.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readyToStart = true;
                        }
                    }, 60 * 1000);
                }
            }
        }

    }
}
