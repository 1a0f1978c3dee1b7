// Stand-in for the dealio app's backend (the real one is not here): what the app shows to read.
// api/version/get/1 (the build record), api/dashboard/list (tiles), api/Article/list (news,
// stream and event articles by category or type; form_action=likes_update counts a visit, like
// or share), api/horoscope/list (+ likes_update) and api/Learn/list (type Learn or Laugh).
// Lists answer [{"status", "count"}, [rows]] (the app reads element 1), or [] when empty.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ContentRoutes extends Route {

    ContentRoutes(StubServer server) {
        super(server);
    }

    @Override
    void serve(Request r) throws IOException {
        boolean likes = r.q("form_action").equals("likes_update");
        if (r.path.startsWith("/api/version/get/"))
            version(r, r.path.substring("/api/version/get/".length()));
        else if (r.path.equals("/api/dashboard/list"))
            dashboard(r);
        else if (r.path.equals("/api/Article/list") && likes)
            articleLikes(r);
        else if (r.path.equals("/api/Article/list"))
            articles(r);
        else if (r.path.equals("/api/horoscope/list") && likes)
            horoscopeLikes(r);
        else if (r.path.equals("/api/horoscope/list"))
            horoscopes(r);
        else if (r.path.equals("/api/Learn/list"))
            learn(r);
        else
            r.error(404, "not_found", "No such endpoint: " + r.path);
    }

    private void version(Request r, String id) throws IOException {
        Model.Version v = store.data.version;
        if (!v.id.equals(id)) {
            r.error(404, "not_found", "No version record " + id);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", v.id);
        body.addProperty("android_name", v.android_name);
        body.addProperty("android_force_logout", v.android_force_logout);
        body.addProperty("android_description", v.android_description);
        r.json(200, body);
    }

    /** {"data": [tiles by sort_order]}. */
    private void dashboard(Request r) throws IOException {
        List<Model.Tile> tiles = new ArrayList<>(store.data.tiles);
        tiles.sort(Comparator.comparingInt((Model.Tile t) -> Integer.parseInt(t.sort_order)));
        JsonArray data = new JsonArray();
        for (Model.Tile t : tiles) {
            JsonObject tile = new JsonObject();
            tile.addProperty("id", t.id);
            tile.addProperty("name1", t.name1);
            tile.addProperty("image1", t.image1);
            tile.addProperty("description1", t.description1);
            tile.addProperty("name2", t.name2);
            tile.addProperty("image2", t.image2);
            tile.addProperty("description2", t.description2);
            tile.addProperty("sort_order", t.sort_order);
            data.add(tile);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        r.json(200, body);
    }

    /** Articles of category (or type) news, stream or event; flags for referral_code's user. */
    private void articles(Request r) throws IOException {
        String category = r.q("category").isEmpty() ? r.q("type") : r.q("category");
        Model.Account reader = store.accountByReferralCode(r.q("referral_code"));
        JsonArray rows = new JsonArray();
        for (Model.Article a : store.data.articles) {
            if (category.isEmpty() || a.category.equalsIgnoreCase(category))
                rows.add(articleJson(a, reader));
        }
        r.json(200, listBody(rows));
    }

    private JsonObject articleJson(Model.Article a, Model.Account reader) {
        JsonObject json = new JsonObject();
        json.addProperty("id", a.id);
        json.addProperty("category", a.category);
        json.addProperty("title", a.title);
        json.addProperty("source", a.source);
        json.addProperty("address", a.address);
        json.addProperty("image", a.image);
        json.addProperty("image2", a.image2);
        json.addProperty("description", a.description);
        json.addProperty("start_date", a.start_date);
        json.addProperty("end_date", a.end_date);
        json.addProperty("featured", a.featured);
        json.addProperty("likes", String.valueOf(a.likes));
        json.addProperty("shares", String.valueOf(a.shares));
        json.addProperty("visits", String.valueOf(a.visits));
        json.addProperty("is_like", store.flag("article", a.id, "like", reader));
        json.addProperty("is_share", store.flag("article", a.id, "share", reader));
        json.addProperty("dateAdded", a.dateAdded);
        return json;
    }

    /** A visit (every time), like or share (once per user) of article_id. */
    private void articleLikes(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.Article article = null;
        for (Model.Article a : store.data.articles) {
            if (a.id.equals(r.q("article_id")))
                article = a;
        }
        if (article == null || (!r.q("category").isEmpty() && !article.category.equalsIgnoreCase(r.q("category")))) {
            r.error(404, "not_found", "No " + r.q("category") + " article " + r.q("article_id"));
            return;
        }
        String type = r.q("type");
        boolean counted;
        if (type.equals("visit")) {
            article.visits++;
            counted = true;
        } else if (type.equals("like") || type.equals("share")) {
            counted = store.addReaction("article", article.id, type, caller);
            if (counted && type.equals("like"))
                article.likes++;
            else if (counted)
                article.shares++;
        } else {
            r.error(400, "invalid_request", "type must be visit, like or share");
            return;
        }
        r.json(200, counts(counted, article.likes, article.shares, article.visits));
    }

    /** Horoscopes; flags for referral_code's user. */
    private void horoscopes(Request r) throws IOException {
        Model.Account reader = store.accountByReferralCode(r.q("referral_code"));
        JsonArray rows = new JsonArray();
        for (Model.Horoscope h : store.data.horoscopes) {
            JsonObject json = new JsonObject();
            json.addProperty("id", h.id);
            json.addProperty("title", h.title);
            json.addProperty("zodiac_name", h.zodiac_name);
            json.addProperty("description", h.description);
            json.addProperty("image1", h.image1);
            json.addProperty("image2", h.image2);
            json.addProperty("start_date", h.start_date);
            json.addProperty("end_date", h.end_date);
            json.addProperty("likes", String.valueOf(h.likes));
            json.addProperty("shares", String.valueOf(h.shares));
            json.addProperty("visits", String.valueOf(h.visits));
            json.addProperty("is_like", store.flag("horoscope", h.id, "like", reader));
            json.addProperty("is_share", store.flag("horoscope", h.id, "share", reader));
            rows.add(json);
        }
        r.json(200, listBody(rows));
    }

    /** A visit (every time), like or share (once per user) of horoscope_id. */
    private void horoscopeLikes(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.Horoscope horoscope = null;
        for (Model.Horoscope h : store.data.horoscopes) {
            if (h.id.equals(r.q("horoscope_id")))
                horoscope = h;
        }
        if (horoscope == null) {
            r.error(404, "not_found", "No horoscope " + r.q("horoscope_id"));
            return;
        }
        String type = r.q("type");
        boolean counted;
        if (type.equals("visit")) {
            horoscope.visits++;
            counted = true;
        } else if (type.equals("like") || type.equals("share")) {
            counted = store.addReaction("horoscope", horoscope.id, type, caller);
            if (counted && type.equals("like"))
                horoscope.likes++;
            else if (counted)
                horoscope.shares++;
        } else {
            r.error(400, "invalid_request", "type must be visit, like or share");
            return;
        }
        r.json(200, counts(counted, horoscope.likes, horoscope.shares, horoscope.visits));
    }

    /** Learn or Laugh items (type), for a signed-in user. */
    private void learn(Request r) throws IOException {
        if (!r.signed())
            return;
        user(r, r.q("access_token"), false);
        JsonArray rows = new JsonArray();
        for (Model.LearnItem item : store.data.learn) {
            if (!item.category.equalsIgnoreCase(r.q("type")))
                continue;
            JsonObject json = new JsonObject();
            json.addProperty("id", item.id);
            json.addProperty("category", item.category);
            json.addProperty("name", item.name);
            json.addProperty("description", item.description);
            json.addProperty("points", item.points);
            rows.add(json);
        }
        r.json(200, listBody(rows));
    }

    private static JsonArray listBody(JsonArray rows) {
        JsonArray body = new JsonArray();
        if (rows.size() == 0)
            return body;
        JsonObject meta = new JsonObject();
        meta.addProperty("status", "success");
        meta.addProperty("count", String.valueOf(rows.size()));
        body.add(meta);
        body.add(rows);
        return body;
    }

    private static JsonObject counts(boolean counted, int likes, int shares, int visits) {
        JsonObject body = new JsonObject();
        body.addProperty("status", counted ? "success" : "unchanged");
        body.addProperty("likes", String.valueOf(likes));
        body.addProperty("shares", String.valueOf(shares));
        body.addProperty("visits", String.valueOf(visits));
        return body;
    }
}
