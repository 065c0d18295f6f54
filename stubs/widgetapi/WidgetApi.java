/*
 * Stand-in for the web app's widget API, which no registry serves: HTTPS on 127.0.0.1:443 with
 * stubs/widget-app.p12. GET /api/widget: 401 unless "Bearer <key>", else 200 with the day file as
 * read now, or 503 when it can't be read. Run from the project root:
 * java stubs/widgetapi/WidgetApi.java <key> <day.json>
 */
package widgetapi;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WidgetApi {
    public static HttpsServer start(String key, Path day) throws Exception {
        char[] password = "galrivel".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/widget-app.p12")) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/widget", x -> {
            byte[] body = {};
            int status = 401;
            if (("Bearer " + key).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                try { body = Files.readAllBytes(day); status = 200; } catch (IOException e) { status = 503; }
            }
            x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], Path.of(args[1]));
        System.out.println("Widget API stand-in: https://widget-app.example/api/widget on 127.0.0.1:443");
    }
}
