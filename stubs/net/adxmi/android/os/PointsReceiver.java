/*
 * Stand-in for the points receiver of the Adxmi ad SDK, which no registry serves: a broadcast
 * receiver that hands the SDK's two points broadcasts to the callbacks that
 * com.weltaren.appdown.AdxmiPointsReceiver overrides.
 */
package net.adxmi.android.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PointsReceiver extends BroadcastReceiver {
    public static final String ACTION_VIEW_POINTS = "net.adxmi.android.os.VIEW_POINTS";
    public static final String ACTION_EARN_POINTS = "net.adxmi.android.os.EARN_POINTS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_VIEW_POINTS.equals(intent.getAction())) {
            onViewPoints(context);
        } else if (ACTION_EARN_POINTS.equals(intent.getAction())) {
            onEarnPoints(context, new EarnPointsOrderList());
        }
    }

    protected abstract void onViewPoints(Context context);

    protected abstract void onEarnPoints(Context context, EarnPointsOrderList data);
}
