/*
 * Robolectric tests that drive the launcher activity, the delegation service, the connect-link
 * activity and the home-screen widget against a local HTTPS API started per test. They check the
 * widget's texts, the stored key and cached day, and the URLs its buttons open. The helpers share
 * one flow: serve starts the API, refresh binds widget 1 and waits for its update, text reads a
 * view, and click follows a button to the launcher. The server field lives across a test and is
 * stopped after it; the stored texts "widget_llave" and "widget_ultimo" carry state between
 * refreshes.
 */
package mx.galrivel.app;

import static app.widget.res.WidgetViewIds.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpsServer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import widgetapi.WidgetApi;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * KEY is the only key the served API accepts. WEB is the base that opened URLs are compared
     * against.
     */
    private static final String KEY = "alw_abcdefghij0123456789", WEB = "https://widget-app.example/";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(ctx));
    private HttpsServer server;

    @After public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Creates LauncherActivity with the intent and asserts that it finished during onCreate.
     * Returns the data URI of the VIEW intent it started.
     */
    String opened(Intent intent) {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).create().get();
        assertTrue(launcher.isFinishing());
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Serves KEY a copy of the example day, which the test may change. */
    private Path serve() throws Exception {
        // The day is copied to a temporary file, so tests can overwrite or delete it without
        // touching the stub file.
        Path day = Files.createTempFile("dia", ".json");
        Files.writeString(day, Files.readString(Path.of("stubs/dia-ejemplo.json")));
        // The server reads the day file on each request, so edits to it show up at the next
        // refresh.
        server = WidgetApi.start(KEY, day);
        return day;
    }

    /**
     * Widget id 1 is bound to WidgetHoy before the trigger runs, so a provider-wide update has a
     * placed widget to reach. awaitUpdate runs the trigger, idles the main looper and waits up to
     * 20 seconds.
     */
    View refresh(Runnable trigger) throws InterruptedException {
        host.bindAppWidgetId(1, new ComponentName(ctx, WidgetHoy.class));
        ShadowWidgetHost.awaitUpdate(trigger);
        return host.getViewFor(1);
    }

    View refresh() throws InterruptedException {
        return refresh(() -> WidgetHoy.requestWidgetUpdate(ctx));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view, then takes the next activity started on the application. Every widget
     * button must go through LauncherActivity; the URL it carries is returned.
     */
    String click(View widget, int button) {
        widget.findViewById(button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        return started.getDataString();
    }

    @Test public void launcherOpensCarriedUrlElseHome() {
        // The app's own Application class from this package must be the one running.
        assertTrue(ctx instanceof Application);
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        assertEquals(LauncherActivity.class.getName(), ctx.getPackageManager().resolveActivity(icon, 0).activityInfo.name);
        // The launcher intent carries no data, so the home page opens; a VIEW intent's URL passes
        // through unchanged.
        assertEquals(WEB, opened(icon));
        assertEquals(WEB + "planear", opened(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "planear"))));
    }

    @Test public void delegationServiceResolvesAndBinds() {
        // The trusted web activity service action must resolve to DelegationService, and binding
        // must return a binder.
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE");
        assertEquals(DelegationService.class.getName(), ctx.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        assertNotNull(Robolectric.buildService(DelegationService.class, bind).create().get().onBind(bind));
    }

    @Test public void connectLinkStoresGoodKeyOnly() throws Exception {
        // A cached day is stored first to show that connecting clears it.
        WidgetHoy.writeStoredText(ctx, "widget_ultimo", "{}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("galrivel://conectar-widget?t=" + KEY));
        assertEquals(ConectarWidget.class.getName(), ctx.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // No server: the refresh with the new key finds no connection.
        View w = refresh(() -> Robolectric.buildActivity(ConectarWidget.class, link).create());
        assertEquals("Sin conexión. Se actualiza al volver la señal", text(w, statusView));
        assertEquals(KEY, WidgetHoy.readStoredText(ctx, "widget_llave"));
        assertNull(WidgetHoy.readStoredText(ctx, "widget_ultimo"));
        assertEquals("Widget de Galrivel conectado", ShadowToast.getTextOfLatestToast());

        // A key with a different prefix is refused: the stored key stays KEY and the failure toast
        // shows.
        link.setData(Uri.parse("galrivel://conectar-widget?t=xyz_abcdefghij0123456789"));
        Robolectric.buildActivity(ConectarWidget.class, link).create();
        assertEquals(KEY, WidgetHoy.readStoredText(ctx, "widget_llave"));
        assertEquals("No se pudo conectar el widget", ShadowToast.getTextOfLatestToast());
    }

    @Test public void noKeyShowsConnectPrompt() throws Exception {
        View w = refresh();
        assertEquals("Galrivel", text(w, titleView));
        assertEquals("Toque para conectar su día", text(w, statusView));
        assertEquals(View.GONE, w.findViewById(dataPanel).getVisibility());
        assertEquals(WEB + "ajustes/avisos#widget", click(w, mainButton));
    }

    @Test public void acceptedKeyShowsAndCachesDay() throws Exception {
        WidgetHoy.writeStoredText(ctx, "widget_llave", KEY);
        Path day = serve();
        View w = refresh();
        // The eight texts are joined into one line and compared with the values from the example
        // day.
        assertEquals("Taller Rivera 4 1 atrasado 1 Llamar a Ana 2 1 la abrió Ganado en el mes  $12,346", String.join(" ",
                text(w, titleView), text(w, pendingCountView), text(w, overdueView), text(w, tasksCountView),
                text(w, taskLabelView), text(w, waitingCountView), text(w, proposalsView), text(w, earningsView)));
        assertTrue(text(w, statusView).startsWith("al "));
        assertTrue(WidgetHoy.readStoredText(ctx, "widget_ultimo").contains("Taller Rivera"));
        // WEB is replaced by "/" so that only the paths are compared; the main button opens the
        // home page.
        assertEquals("/ /prospectos /planear /cotizaciones", String.join(" ", click(w, mainButton),
                click(w, prospectsButton), click(w, planButton), click(w, quotesButton)).replace(WEB, "/"));

        // With earnings set to null, the next refresh hides the earnings view.
        Files.writeString(day, "{\"ganado_mes\": null}");
        assertEquals(View.GONE, refresh().findViewById(earningsView).getVisibility());
    }

    @Test public void refusedKeyDisconnects() throws Exception {
        // The API answers 401 to any key but KEY, so this refresh clears both the key and the
        // cache.
        WidgetHoy.writeStoredText(ctx, "widget_llave", "alw_otra_llave_0123456789");
        WidgetHoy.writeStoredText(ctx, "widget_ultimo", "{}");
        serve();
        View w = refresh();
        assertNull(WidgetHoy.readStoredText(ctx, "widget_llave"));
        assertNull(WidgetHoy.readStoredText(ctx, "widget_ultimo"));
        assertEquals("Se desconectó. Toque para conectarlo de nuevo", text(w, statusView));
        assertEquals(WEB + "ajustes/avisos#widget", click(w, mainButton));
    }

    @Test public void failuresShowCachedDayElseMessage() throws Exception {
        WidgetHoy.writeStoredText(ctx, "widget_llave", KEY);
        Path day = serve();
        refresh();
        // With the server gone, the cached day is shown with a no-connection status.
        server.stop(0);
        assertTrue(text(refresh(), statusView).startsWith("Sin conexión · al "));
        server = WidgetApi.start(KEY, day);
        // A missing day file makes the API answer 503, which the widget shows as not updated,
        // still with the cache.
        Files.delete(day);
        assertTrue(text(refresh(), statusView).startsWith("Sin actualizar · al "));
        // With no cache left, a failed read shows only the retry message.
        WidgetHoy.getStorageFile(ctx, "widget_ultimo").delete();
        assertEquals("No se pudo leer su día. Se reintenta solo", text(refresh(), statusView));
        server.stop(0);
        // Cleared so that stopServer does not stop the server a second time.
        server = null;
        assertEquals("Sin conexión. Se actualiza al volver la señal", text(refresh(), statusView));
    }
}
