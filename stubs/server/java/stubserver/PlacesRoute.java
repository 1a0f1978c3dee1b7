// Stand-in for the dealio app's backend (the real one is not here), serving as well the Places
// text search the map screen calls (no outside service is used):
// GET /maps/api/place/textsearch/json?query=<vendor>&location=<lat>,<lng>&radius=<m> answers the
// places of data.json whose name or vendor matches the query, nearest first.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PlacesRoute extends Route {

    PlacesRoute(StubServer server) {
        super(server);
    }

    @Override
    void serve(Request r) throws IOException {
        if (!r.path.equals("/maps/api/place/textsearch/json")) {
            r.error(404, "not_found", "No such endpoint: " + r.path);
            return;
        }
        String query = r.q("query").trim().toLowerCase();
        JsonObject body = new JsonObject();
        body.add("html_attributions", new JsonArray());
        JsonArray results = new JsonArray();
        body.add("results", results);
        if (query.isEmpty()) {
            body.addProperty("status", "INVALID_REQUEST");
            r.json(200, body);
            return;
        }

        double[] origin = null;
        String[] location = r.q("location").split(",");
        if (location.length == 2)
            origin = new double[]{Double.parseDouble(location[0].trim()), Double.parseDouble(location[1].trim())};
        double radius = r.q("radius").isEmpty() ? 50000 : Double.parseDouble(r.q("radius"));

        List<Model.Place> found = new ArrayList<>();
        for (Model.Place p : store.data.places) {
            boolean matches = p.name.toLowerCase().contains(query) || p.vendor.toLowerCase().contains(query);
            // Places farther than radius are dropped here, and the list is sorted nearest first
            // below; Google's text search only prefers places inside the circle and ranks results
            // by relevance.
            if (matches && (origin == null || metres(origin, p) <= radius))
                found.add(p);
        }
        if (origin != null) {
            final double[] from = origin;
            found.sort(Comparator.comparingDouble(p -> metres(from, p)));
        }

        for (Model.Place p : found) {
            JsonObject at = new JsonObject();
            at.addProperty("lat", p.lat);
            at.addProperty("lng", p.lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", at);
            // Each result has only name, address, icon and location, without the place_id and
            // other fields Google returns.
            JsonObject place = new JsonObject();
            place.addProperty("name", p.name);
            place.addProperty("formatted_address", p.formatted_address);
            place.addProperty("icon", Request.BASE_PLACEHOLDER + "images/red.png");
            place.add("geometry", geometry);
            results.add(place);
        }
        body.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        r.json(200, body);
    }

    /** Great-circle distance in metres. */
    private static double metres(double[] from, Model.Place to) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to.lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.lng - from[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
