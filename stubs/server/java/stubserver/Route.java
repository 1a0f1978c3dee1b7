// Stand-in for the dealio app's backend (the real one is not here): the base of every endpoint
// family. It wraps the exchange, serialises access to the shared state and turns faults into 500s.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

abstract class Route implements HttpHandler {

    final StubServer server;
    final Store store;

    Route(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, server.getBaseUrl());
            synchronized (store) {
                try {
                    serve(request);
                } catch (Handled answered) {
                    // user() has sent the 401
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JsonObject body = new JsonObject();
                body.addProperty("error", "server_error");
                body.addProperty("error_description", String.valueOf(e));
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (IOException ignored) {
                // the response was already under way
            }
        } finally {
            exchange.close();
        }
    }

    abstract void serve(Request r) throws IOException;

    /**
     * The account of the request's access token. "no" (a guest) gives null when guests are
     * allowed; a guest where they are not, or an unknown or expired token, answers 401 and
     * throws Handled.
     */
    Model.Account user(Request r, String accessToken, boolean guestAllowed) throws IOException {
        if (guestAllowed && "no".equals(accessToken))
            return null;
        Model.Account account = store.accountForToken(accessToken);
        if (account == null) {
            Model.Token known = store.accessTokens.get(accessToken);
            r.error(401, "invalid_token", known != null
                    ? "The access token provided has expired"
                    : "The access token provided is invalid");
            throw new Handled();
        }
        return account;
    }

    /** Ends a request that has already been answered. */
    static final class Handled extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Handled() {
            super(null, null, false, false);
        }
    }
}
