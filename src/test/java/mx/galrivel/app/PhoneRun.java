/*
 * Prints what a phone user would see: the URL the app icon opens, the widget before and after an
 * optional connect link, and the URLs its buttons open. It extends AppTest to reuse its helpers
 * and starts no API server of its own.
 */
package mx.galrivel.app;

import static app.widget.res.WidgetViewIds.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The app as a phone runs it, for the README (mvn -q test -Dtest='PhoneRun#run'); not in the test run. */
public class PhoneRun extends AppTest {
    private static boolean shows(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Prints the title and status, the data row only when the panel is visible, and the earnings
     * only when shown. Returns the view so calls can be chained.
     */
    private static View print(View w) {
        System.out.println("Widget Hoy: " + text(w, titleView) + " | " + text(w, statusView));
        if (shows(w, dataPanel)) System.out.println("  " + String.join(" ", text(w, pendingCountView), text(w, overdueView),
                text(w, tasksCountView), text(w, taskLabelView), text(w, waitingCountView), text(w, proposalsView)));
        if (shows(w, earningsView)) System.out.println("  " + text(w, earningsView));
        return w;
    }

    @Test public void run() throws Exception {
        // ACTION_MAIN carries no data, so this prints the home page.
        System.out.println("App icon opens " + opened(new Intent(Intent.ACTION_MAIN)));
        View w = print(refresh());
        // The connect link comes from -Dlink. When set, the refresh after the activity shows the
        // connected widget and the toast.
        String link = System.getProperty("link");
        if (link != null) {
            w = refresh(() -> Robolectric.buildActivity(ConectarWidget.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create());
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            print(w);
        }
        for (int button : new int[] {mainButton, prospectsButton, planButton, quotesButton}) {
            // The main button is always tapped; the other buttons only while the data panel is
            // visible.
            if (button == mainButton || shows(w, dataPanel)) System.out.println("Tap opens " + click(w, button));
        }
    }
}
