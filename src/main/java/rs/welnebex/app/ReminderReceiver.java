package rs.welnebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires on reminder alarms and refreshes the reminders. */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Each alarm only triggers a refresh. The intent's contents are not read.
     */
    @Override public void onReceive(Context context, Intent intent) {
        Reminders.refresh(context);
    }
}
