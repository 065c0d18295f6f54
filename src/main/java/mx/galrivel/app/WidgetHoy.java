/*
 * Home-screen widget provider that fetches a JSON summary over HTTPS with a stored bearer key,
 * caches it and draws it with RemoteViews. onUpdate hands the work to a background thread running
 * refreshData. refreshData reads the key, calls the endpoint, saves the body as the cached copy
 * and passes it to renderWidget. On failure it renders the cached copy with a status note, or an
 * empty state. The key and cache files live in the no-backup directory and are shared with
 * ConectarWidget through the package-private storage helpers. requestWidgetUpdate broadcasts an
 * update that brings the flow back to onUpdate.
 */
package mx.galrivel.app;

import app.widget.res.WidgetLayoutIds;
import app.widget.res.WidgetViewIds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class WidgetHoy extends AppWidgetProvider {
    private static final Locale locale = new Locale("es", "MX");
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive while the network call runs off the main thread.
        // finish sits in finally so it is released even when refreshData throws.
        final BroadcastReceiver.PendingResult result = goAsync();
        // The thread holds the application context rather than the receiver's context.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try { refreshData(app); } finally { result.finish(); }
        }).start();
    }

    /**
     * Builds an ACTION_VIEW intent for the given path aimed at LauncherActivity. FLAG_IMMUTABLE is
     * added only on API 23 and later, where it exists. FLAG_UPDATE_CURRENT lets a rebuilt matching
     * PendingIntent replace the old one's contents.
     */
    private static PendingIntent buildPendingIntent(Context context, String path, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://widget-app.example" + path), context,
                LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void refreshData(Context context) {
        String token = readStoredText(context, "widget_llave");
        // With no stored key, the empty state is drawn with conectar true, so the main button
        // opens the settings path instead of the root.
        if (token == null) { renderWidget(context, null, "Toque para conectar su día", true); return; }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://widget-app.example/api/widget").openConnection();
            // Both timeouts bound how long the background thread, and so the held broadcast, can
            // wait on the server.
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            // trim drops surrounding whitespace or a trailing newline from the stored key before
            // it goes into the header.
            c.setRequestProperty("Authorization", "Bearer " + token.trim());
            c.setRequestProperty("Accept", "application/json");
            int status = c.getResponseCode();
            // A non-200 body is not read, so the connection is released here.
            if (status != 200) c.disconnect();
            // A 401 deletes both the key and the cache, so later updates fall into the no-key
            // branch and show the reconnect prompt.
            if (status == 401) {
                getStorageFile(context, "widget_llave").delete();
                getStorageFile(context, "widget_ultimo").delete();
                renderWidget(context, null, "Se desconectó. Toque para conectarlo de nuevo", true);
                return;
            }
            // The message prefix estado is what the catch block tests to tell an HTTP status
            // failure from a network failure.
            if (status != 200) throw new Exception("estado " + status);
            StringBuilder b = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) b.append(l);
            } finally { c.disconnect(); }
            JSONObject j = new JSONObject(b.toString());
            // The fetch time is stored inside the cached JSON, so a later render from cache shows
            // when the data was actually read, not when it was drawn.
            j.put("leido", System.currentTimeMillis());
            writeStoredText(context, "widget_ultimo", j.toString());
            renderWidget(context, j, null, false);
        } catch (Exception e) {
            // Un estado HTTP inesperado se distingue de la falta de red.
            boolean statusError = e.getMessage() != null && e.getMessage().startsWith("estado");
            try {
                String cached = readStoredText(context, "widget_ultimo");
                // A cached copy is drawn with Sin actualizar for a status failure or Sin conexión
                // otherwise. If the cache fails to parse, the exception is swallowed and the empty
                // state below is drawn instead.
                if (cached != null) { renderWidget(context, new JSONObject(cached), statusError ? "Sin actualizar" : "Sin conexión", false); return; }
            } catch (Exception ignored) {}
            renderWidget(context, null, statusError ? "No se pudo leer su día. Se reintenta solo" : "Sin conexión. Se actualiza al volver la señal", false);
        }
    }

    /**
     * Both the key file and the cache file are resolved here, so they always share the same
     * directory.
     */
    static File getStorageFile(Context context, String name) { return new File(context.getNoBackupFilesDir(), name); }
    /**
     * A null j hides the data and earnings views and shows estado alone. Otherwise every count is
     * filled, with missing integers read as 0 by optInt.
     */
    private static void renderWidget(Context context, JSONObject j, String estado, boolean conectar) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), WidgetLayoutIds.widgetLayout);
        if (j == null) {
            rv.setTextViewText(WidgetViewIds.titleView, "Galrivel");
            rv.setViewVisibility(WidgetViewIds.dataPanel, View.GONE);
            rv.setViewVisibility(WidgetViewIds.earningsView, View.GONE);
            rv.setTextViewText(WidgetViewIds.statusView, estado);
            rv.setOnClickPendingIntent(WidgetViewIds.mainButton, buildPendingIntent(context, conectar ? "/ajustes/avisos#widget" : "/", 1));
        } else {
            rv.setViewVisibility(WidgetViewIds.dataPanel, View.VISIBLE);
            rv.setTextViewText(WidgetViewIds.titleView, j.optString("negocio", "Galrivel"));
            int pendientes = j.optInt("por_contactar"), atrasados = j.optInt("atrasados");
            rv.setTextViewText(WidgetViewIds.pendingCountView, String.valueOf(pendientes));
            // For example, 1 overdue gives 1 atrasado, 3 gives 3 atrasados, and 0 shows por
            // contactar instead.
            rv.setTextViewText(WidgetViewIds.overdueView, atrasados > 0 ? atrasados + (atrasados == 1 ? " atrasado" : " atrasados") : "por contactar");
            int tareas = j.optInt("tareas"); String tarea = j.optString("tarea", "");
            rv.setTextViewText(WidgetViewIds.tasksCountView, String.valueOf(tareas));
            // The task's own text appears only when there is exactly one task and the text is
            // neither empty nor the literal null. Otherwise the label is tarea for one or tareas
            // for any other count.
            rv.setTextViewText(WidgetViewIds.taskLabelView, tareas == 1 && !tarea.isEmpty() && !"null".equals(tarea) ? tarea : (tareas == 1 ? "tarea" : "tareas"));
            rv.setTextViewText(WidgetViewIds.waitingCountView, String.valueOf(j.optInt("esperan")));
            int vistas = j.optInt("propuestas_vistas");
            rv.setTextViewText(WidgetViewIds.proposalsView, vistas > 0 ? vistas + (vistas == 1 ? " la abrió" : " las abrieron") : "esperan");
            // isNull is true both when ganado_mes is absent and when it is JSON null, and either
            // case hides the earnings line.
            if (j.isNull("ganado_mes")) rv.setViewVisibility(WidgetViewIds.earningsView, View.GONE);
            else {
                NumberFormat moneda = NumberFormat.getCurrencyInstance(locale);
                // Amounts are formatted in es-MX currency with no decimals, so a fractional amount
                // is rounded to a whole number.
                moneda.setMaximumFractionDigits(0);
                rv.setViewVisibility(WidgetViewIds.earningsView, View.VISIBLE);
                rv.setTextViewText(WidgetViewIds.earningsView, "Ganado en el mes  " + moneda.format(j.optDouble("ganado_mes")));
            }
            SimpleDateFormat hora = new SimpleDateFormat("h:mm a", locale);
            // With estado null the line reads al followed by the h:mm a time. With a note it
            // becomes the note, a middle dot, then that text. A missing leido falls back to the
            // current time.
            rv.setTextViewText(WidgetViewIds.statusView, (estado != null ? estado + " · " : "") + "al " + hora.format(new Date(j.optLong("leido", System.currentTimeMillis()))));
            rv.setOnClickPendingIntent(WidgetViewIds.mainButton, buildPendingIntent(context, "/", 2));
            rv.setOnClickPendingIntent(WidgetViewIds.prospectsButton, buildPendingIntent(context, "/prospectos", 3));
            rv.setOnClickPendingIntent(WidgetViewIds.planButton, buildPendingIntent(context, "/planear", 4));
            rv.setOnClickPendingIntent(WidgetViewIds.quotesButton, buildPendingIntent(context, "/cotizaciones", 5));
        }
        // Every instance of this provider gets the same views; the ids passed to onUpdate are not
        // used.
        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, WidgetHoy.class), rv);
    }

    /**
     * Each call replaces the whole file. Write failures are swallowed, so callers cannot tell
     * whether the value was saved.
     */
    static void writeStoredText(Context context, String name, String value) {
        try (FileOutputStream o = new FileOutputStream(getStorageFile(context, name))) {
            o.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    static String readStoredText(Context context, String name) {
        File f = getStorageFile(context, name);
        if (!f.exists()) return null;
        try (FileInputStream i = new FileInputStream(f)) {
            // At most 65536 bytes are read, in one read call. An empty file yields 0 bytes and
            // returns null, the same as a missing file.
            byte[] b = new byte[(int) Math.min(f.length(), 65536L)];
            int n = i.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE explicitly to this provider with its current instance ids,
     * which runs onUpdate and so refreshData.
     */
    static void requestWidgetUpdate(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetHoy.class));
        context.sendBroadcast(new Intent(context, WidgetHoy.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }
}
