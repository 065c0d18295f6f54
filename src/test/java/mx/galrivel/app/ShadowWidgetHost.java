package mx.galrivel.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.RemoteViews;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen's part that Robolectric lacks: an update by provider reaches the placed widgets. */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
    private static final AtomicInteger updates = new AtomicInteger();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
        // Counted after delivery, so a waiter that sees the new count finds the views already in
        // place.
        updates.incrementAndGet();
    }

    /** Runs the trigger, delivers its broadcast, then waits (20 s at most) for the widget's next update. */
    static void awaitUpdate(Runnable trigger) throws InterruptedException {
        // Read before the trigger, so an update made during it still ends the wait.
        int before = updates.get();
        trigger.run();
        shadowOf(Looper.getMainLooper()).idle();
        // 400 × 50 ms = 20 s; on timeout it returns quietly and callers read the old views.
        for (int i = 0; i < 400 && updates.get() == before; i++) Thread.sleep(50);
    }
}
