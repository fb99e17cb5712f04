// Stand-in for the app's API server and image host, which can't be had here. It serves a folder of
// photos, one category per subfolder (its title is the folder's name): a POST to /jokes_api.php gets
// the JSON array of categories that GalleryActivity parses, computed from the folder, and
// /photos/<category>/<file> gets that image with its Content-Length. The app's URLs stay as they are:
// serve() points the JVM's HTTP proxy setting at this server, which sees them with their own Host.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Answers every path under "/" with one of three results: the category JSON, an image file, or
 * 404. Any exception in between becomes a 500 whose body is the exception text.
 */
public class ApiServer implements HttpHandler {

    /**
     * (?i) makes the match case-insensitive, so "a.JPG" and "b.jpeg" match but "c.tiff" does not.
     */
    private static final String IMAGE = "(?i).*\\.(jpe?g|png|gif|webp|bmp)$";

    private final File root;

    public ApiServer(File root) {
        // Made absolute once at construction, so listing and the canonical-path check below use
        // the same base.
        this.root = root.getAbsoluteFile();
    }

    /** Serves the photo folder on this machine and points the app's HTTP traffic at it. */
    public static HttpServer serve(File root) throws IOException {
        return serve(new ApiServer(root));
    }

    /** Starts the handler on a free loopback port and makes it the JVM's HTTP proxy. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        // The cached pool handles requests on their own threads; without an executor they would
        // run on the server's dispatcher thread one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // HttpURLConnection sends plain http URLs to http.proxyHost and http.proxyPort. Emptying
        // http.nonProxyHosts drops its default exemption for localhost and loopback addresses, so
        // even those go through this server.
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A proxied request carries the full URL, and only its path is used, so any host name
        // works.
        String path = exchange.getRequestURI().getPath();
        // Computed for every request but only used in the /photos/ branch.
        File file = new File(root, path.replaceFirst("^/photos/", ""));
        try {
            // Only a POST gets categories; a GET to the same path falls through to 404.
            if (path.equals("/jokes_api.php") && exchange.getRequestMethod().equals("POST")) {
                // The request's own Host is written into the image URLs, so the app asks the same
                // host again and the proxy setting routes it back here.
                String host = exchange.getRequestHeaders().getFirst("Host");
                send(exchange, 200, "application/json", categories(host).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/photos/") && file.isFile()
                    && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONArray categories(String host) throws Exception {
        JSONArray result = new JSONArray();
        // listFiles returns null when root is not a directory, and the result is then an empty
        // array.
        File[] folders = root.listFiles(File::isDirectory);
        if (folders == null) {
            return result;
        }
        // Sorting fixes the order of folders and images, and with it each category's id: the first
        // folder gets 1, the second 2.
        Arrays.sort(folders);
        for (File folder : folders) {
            File[] images = folder.listFiles(f -> f.isFile() && f.getName().matches(IMAGE));
            Arrays.sort(images);
            JSONArray urls = new JSONArray();
            for (File image : images) {
                // The multi-argument URI constructor quotes illegal characters, and toASCIIString
                // encodes non-ASCII ones. For example, folder "My Cats" and file "a b.jpg" give
                // /photos/My%20Cats/a%20b.jpg, which getPath decodes back when the image is
                // requested.
                urls.put(new URI("http", host, "/photos/" + folder.getName() + "/" + image.getName(), null, null)
                        .toASCIIString());
            }
            JSONObject category = new JSONObject();
            category.put("id", result.length() + 1);
            category.put("title", folder.getName());
            // A folder without images gets an empty thumb_url and has_images 0.
            category.put("thumb_url", urls.length() > 0 ? urls.getString(0) : "");
            category.put("has_images", urls.length());
            category.put("images", urls);
            category.put("medium_images", urls);
            result.put(category);
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer treats a length of 0 as chunked, so an empty image file is sent chunked
        // rather than with Content-Length 0.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
