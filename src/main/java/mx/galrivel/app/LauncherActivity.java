package mx.galrivel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Abre la app web en el navegador: la dirección que trae el Intent, o la página de inicio. */
public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Uri data = getIntent() == null ? null : getIntent().getData();
        // With no intent or no data, as from the app icon, the home page opens instead.
        startActivity(new Intent(Intent.ACTION_VIEW, data != null ? data : Uri.parse("https://widget-app.example/"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Finishing at once leaves no screen of its own behind; AppTest requires isFinishing().
        finish();
    }
}
