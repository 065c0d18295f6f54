/*
 * Stand-in for the browser-delegation library's base service, which no registry serves: a plain
 * Service whose onBind hands the binding browser a Binder. None of the library's delegation work.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BaseDelegationService extends Service {
    private final IBinder binder = new Binder();

    @Override public IBinder onBind(Intent intent) { return binder; }
}
