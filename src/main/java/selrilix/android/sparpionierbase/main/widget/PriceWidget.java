package selrilix.android.sparpionierbase.main.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget the app registers (manifest receiver with {@code R.xml.widget_info}).
 * All behaviour comes from {@link PriceWidgetProvider}, whose static initializer needs the
 * application context; this class hands each broadcast to one, so the provider class is loaded
 * only when a broadcast arrives, after the application has started, even on a host that
 * instantiates manifest receivers earlier.
 */
public class PriceWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh instance per broadcast, so instance fields of the provider never carry over from
        // one broadcast to the next.
        new Provider().onReceive(context, intent);
    }

    /**
     * Empty subclass; it is instantiated only inside onReceive.
     */
    static class Provider extends PriceWidgetProvider {
    }
}
