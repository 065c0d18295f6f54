/*
 * Application subclass whose onCreate only calls the platform implementation.
 */
package mx.galrivel.app;

public class Application extends android.app.Application {
    @Override public void onCreate() {
        super.onCreate();
    }
}
