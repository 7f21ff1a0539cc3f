/*
 * Listens for the boot-completed broadcast and issues three start requests to the server updater
 * service. The requests cover the general update, order notification and the calling-code refresh.
 */
package app.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bratania.android.underdogs.Permissions;

import static app.services.ServerUpdaterService.IntentBuilder.newCountryCallingCodesUpdater;
import static app.services.ServerUpdaterService.IntentBuilder.newOrdersNotifier;
import static app.services.ServerUpdaterService.IntentBuilder.newUpdater;

@Permissions(names = Manifest.permission.RECEIVE_BOOT_COMPLETED)
public class CommonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every other action is ignored. Each builder carries one of the service's three actions,
        // and onStartCommand dispatches each one to its own handler.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            newUpdater(context).start();
            newOrdersNotifier(context).start();
            newCountryCallingCodesUpdater(context).start();
        }
    }//onReceive()
}//CommonReceiver
