/*
 * Activity opened from a link that stores the widget key from its t query parameter, clears the
 * cached summary, asks the widget to refresh, then toasts the outcome and finishes.
 */
package mx.galrivel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** Recibe la llave del widget por enlace y la guarda sin respaldo. */
public class ConectarWidget extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent intent = getIntent();
        Uri data = intent == null ? null : intent.getData();
        String token = data == null ? null : data.getQueryParameter("t");
        // Only alw_ followed by 20 to 80 letters, digits, underscores or hyphens passes, so 24 to
        // 84 characters in all.
        if (token != null && token.matches("^alw_[A-Za-z0-9_-]{20,80}$")) {
            WidgetHoy.writeStoredText(this, "widget_llave", token);
            // Removing the cache keeps WidgetHoy's failure fallback from showing data fetched with
            // an earlier key.
            WidgetHoy.getStorageFile(this, "widget_ultimo").delete();
            WidgetHoy.requestWidgetUpdate(this);
            Toast.makeText(this, "Widget de Galrivel conectado", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "No se pudo conectar el widget", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
