/*
 * Listens for power disconnection, completion of the system media scan and device boot, and on any
 * of them starts a MediaScanner scan. The scan runs only when write access to external storage has
 * been granted; other actions match no case and do nothing.
 */
package com.briverel.andmovie;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class mediaListener extends BroadcastReceiver {
    private void startScan(Context context){
        // Checked on every broadcast, since the user can revoke the permission while the app stays
        // installed.
        boolean has_permission = ContextCompat.checkSelfPermission(context, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_GRANTED);
        if(has_permission){
            MediaScanner scanner;
            scanner = new MediaScanner(context, false);
            scanner.scan();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action){
            case Intent.ACTION_POWER_DISCONNECTED:
                startScan(context);
                break;
            case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                startScan(context);
                break;
            case  Intent.ACTION_BOOT_COMPLETED:
                startScan(context);
                break;
        }
    }
}
