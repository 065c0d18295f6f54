/*
 * Service subclass whose onCreate only calls BaseDelegationService's implementation.
 */
package mx.galrivel.app;

import service.BaseDelegationService;

public class DelegationService extends BaseDelegationService {
    @Override public void onCreate() {
        super.onCreate();
    }
}
