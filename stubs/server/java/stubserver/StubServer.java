// Stand-in for the dealio app's backend (the real one is not here): a plain HTTP server on
// 127.0.0.1 that serves every endpoint the app calls, doing the work from in-memory state seeded
// from stubs/server/data.json. Started by the start command (main) and by the tests (start(0)).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    final Store store;
    private final HttpServer http;
    private final ExecutorService workers;

    private StubServer(int port, Path dir) throws IOException {
        store = new Store(dir.resolve("data.json"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        AccountRoutes accounts = new AccountRoutes(this);
        http.createContext("/oauth2/token", accounts);
        http.createContext("/api/profile", accounts);
        http.createContext("/api/users/", accounts);
        http.createContext("/user/", accounts);

        // "/" is the reachability probe and the campaign status call
        CampaignRoutes campaigns = new CampaignRoutes(this);
        http.createContext("/api/campaign", campaigns);
        http.createContext("/", campaigns);

        PointsRoutes points = new PointsRoutes(this);
        http.createContext("/api/winner", points);
        http.createContext("/api/vouchers", points);

        ContentRoutes content = new ContentRoutes(this);
        http.createContext("/api/version/", content);
        http.createContext("/api/dashboard/", content);
        http.createContext("/api/Article/", content);
        http.createContext("/api/horoscope/", content);
        http.createContext("/api/Learn/", content);

        http.createContext("/maps/api/place/", new PlacesRoute(this));

        FileRoutes files = new FileRoutes(this, dir.resolve("images").toAbsolutePath().normalize());
        for (String prefix : new String[]{"/images/", "/avatars/", "/pages/", "/thank-you", "/sorry", "/media/"})
            http.createContext(prefix, files);

        workers = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port), seeded from the data file. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port, dataDir());
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:<port>/" — the app's base URL when it talks to this server. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** Back to the seed data: accounts, counters, points, version; tokens and uploads dropped. */
    public void reset() {
        store.reset();
    }

    /** The build record api/version/get/1 answers (seed: 18, "0", ""). */
    public void setVersion(int androidName, String forceLogout, String description) {
        synchronized (store) {
            store.data.version.android_name = String.valueOf(androidName);
            store.data.version.android_force_logout = forceLogout;
            store.data.version.android_description = description;
        }
    }

    /**
     * stubs/server: the system property stubserver.dir, else stubs/server under the working
     * directory (the project root), else the working directory itself.
     */
    private static Path dataDir() {
        String configured = System.getProperty("stubserver.dir");
        if (configured != null)
            return Paths.get(configured);
        Path fromRoot = Paths.get("stubs", "server");
        if (Files.isRegularFile(fromRoot.resolve("data.json")))
            return fromRoot;
        return Paths.get(".");
    }

    /** args: [port]; prints the base URL and serves until killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = start(port);
        System.out.println(server.getBaseUrl());
    }
}
