/*
 * On any broadcast, without checking the intent's action, calls SyncJobs.ensure with true and then
 * refreshes reminders.
 */
package rs.welnebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncJobs.ensure(context, true);
        Reminders.refresh(context);
    }
}
