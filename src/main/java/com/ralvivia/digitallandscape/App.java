/*
 * Supplies the values the shared AppBase asks of this app: beacon UUID prefix, app name and
 * analytics key from string resources, plus the intent, icon and color for notifications.
 */
package com.ralvivia.digitallandscape;

import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.velsaro.digitallandscapecommon.AppBase;
import com.ralvivia.digitallandscape.activities.MainActivity;

public class App extends AppBase {

    @Override
    public String getUUIDPrefix() {
        return getString(R.string.beacon_uuid_prefix);
    }

    @Override
    public Intent getNotificationIntent() {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP makes a notification tap reuse MainActivity when it is already on top instead
        // of stacking a second copy.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notifyIntent;
    }

    @Override
    public int getNotificationIconId() {
        // Lollipop (API 21) and later get the dedicated notification drawable; older versions fall
        // back to the launcher mipmap.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.notification_icon_big : R.mipmap.ic_launcher;
    }

    @Override
    public int getNotificationColor() {
        return ContextCompat.getColor(this, R.color.honda_blue);
    }

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public String getFlurryKey() {
        return getString(R.string.FLURRY_KEY);
    }
}
