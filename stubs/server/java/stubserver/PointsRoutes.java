// Stand-in for the dealio app's backend (the real one is not here): points, winners, vouchers.
// api/winner: form_action=user_points (totals and the history by month, from the ledger of
// earnings and redemptions) and app_winners (featured / Deal of the month / Deal of the week);
// api/winner/list: form_action=likes_update (like or share a winner once per user);
// api/vouchers: the vouchers by group, and form_action=insert_voucher (redeem: points deducted,
// refused with a 400 past the available points).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PointsRoutes extends Route {

    /** The winner groups, in the order the app reads them. */
    private static final String[] WINNER_GROUPS = {"featured", "Deal of the month", "Deal of the week"};

    PointsRoutes(StubServer server) {
        super(server);
    }

    @Override
    void serve(Request r) throws IOException {
        String action = r.q("form_action");
        if (r.path.equals("/api/winner") && action.equals("user_points"))
            userPoints(r);
        else if (r.path.equals("/api/winner") && action.equals("app_winners"))
            winners(r);
        else if (r.path.equals("/api/winner/list") && action.equals("likes_update"))
            likeWinner(r);
        else if (r.path.equals("/api/vouchers") && action.isEmpty())
            vouchers(r);
        else if (r.path.equals("/api/vouchers") && action.equals("insert_voucher"))
            redeem(r);
        else
            r.error(404, "not_found", "No such endpoint: " + r.path + " form_action=" + action);
    }

    /**
     * {total, available, redemption_sum, "<MMM_yyyy>": {earnings: [...], redemption: [...]}},
     * months newest first, entries newest first.
     */
    private void userPoints(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        JsonObject body = store.pointTotals(caller);

        // newest first: later entries of the same second come first too
        List<Model.Earning> earnings = new ArrayList<>();
        for (int i = store.data.earnings.size() - 1; i >= 0; i--) {
            if (store.data.earnings.get(i).account_id.equals(caller.id))
                earnings.add(store.data.earnings.get(i));
        }
        earnings.sort(Comparator.comparing((Model.Earning e) -> e.dateAdded, Comparator.reverseOrder()));
        List<Model.Redemption> redemptions = new ArrayList<>();
        for (int i = store.data.redemptions.size() - 1; i >= 0; i--) {
            if (store.data.redemptions.get(i).account_id.equals(caller.id))
                redemptions.add(store.data.redemptions.get(i));
        }
        redemptions.sort(Comparator.comparing((Model.Redemption x) -> x.dateAdded, Comparator.reverseOrder()));

        List<String> dates = new ArrayList<>();
        for (Model.Earning e : earnings)
            dates.add(e.dateAdded);
        for (Model.Redemption x : redemptions)
            dates.add(x.dateAdded);
        dates.sort(Comparator.reverseOrder());

        Map<String, JsonObject> months = new LinkedHashMap<>();
        for (String date : dates) {
            months.computeIfAbsent(monthKey(date), k -> {
                JsonObject month = new JsonObject();
                month.add("earnings", new JsonArray());
                month.add("redemption", new JsonArray());
                return month;
            });
        }
        for (Model.Earning e : earnings)
            months.get(monthKey(e.dateAdded)).getAsJsonArray("earnings").add(earningJson(e));
        for (Model.Redemption x : redemptions)
            months.get(monthKey(x.dateAdded)).getAsJsonArray("redemption").add(redemptionJson(x));

        for (Map.Entry<String, JsonObject> month : months.entrySet())
            body.add(month.getKey(), month.getValue());
        r.json(200, body);
    }

    private JsonObject earningJson(Model.Earning e) {
        JsonObject json = new JsonObject();
        json.addProperty("reward", e.reward);
        json.addProperty("reward_type", e.reward_type);
        json.addProperty("audience_reward", nz(e.audience_reward));
        json.addProperty("audience_reward_type", nz(e.audience_reward_type));
        String name1 = "";
        String name2 = "";
        String actionName = "";
        String learnName = "";
        String isReferral;
        switch (e.kind) {
            case "campaign":
                isReferral = "0";
                Model.Campaign c = store.campaign(e.campaign_id);
                if (c != null) {
                    name1 = c.name1;
                    name2 = c.name2;
                    actionName = c.action == null ? "" : c.action.action_name;
                }
                break;
            case "signup":
                isReferral = "1";
                break;
            case "learn":
                isReferral = "2";
                Model.LearnItem item = store.learnItem(e.learn_id);
                learnName = item == null ? "" : item.name;
                break;
            default:
                isReferral = "3";
        }
        // the key is spelled "is_refferal" where the app reads it
        json.addProperty("is_refferal", isReferral);
        json.addProperty("name1", name1);
        json.addProperty("name2", name2);
        json.addProperty("action_name", actionName);
        json.addProperty("learn_name", learnName);
        json.addProperty("referral_code", nz(e.referral_code));
        json.addProperty("dateAdded", e.dateAdded);
        return json;
    }

    private JsonObject redemptionJson(Model.Redemption x) {
        Model.Voucher v = store.voucher(x.voucher_id);
        JsonObject json = new JsonObject();
        json.addProperty("points_redeemed", x.points_redeemed);
        json.addProperty("name", v == null ? "" : v.name);
        // the app shows the value of "points" as the voucher code (PointsFragment)
        json.addProperty("points", x.code);
        json.addProperty("code", x.code);
        json.addProperty("dateAdded", x.dateAdded);
        return json;
    }

    /** "2025-03-04 10:00:00" → "Mar_2025". */
    private static String monthKey(String dateAdded) {
        try {
            return new SimpleDateFormat("MMM_yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateAdded));
        } catch (ParseException e) {
            throw new IllegalStateException("Bad dateAdded " + dateAdded, e);
        }
    }

    /**
     * The winners by group. The app calls it with a token (signed) or, unsigned, with the
     * caller's referral_code only; either gives the caller's like/share flags.
     */
    private void winners(Request r) throws IOException {
        Model.Account caller;
        if (!r.q("access_token").isEmpty()) {
            if (!r.signed())
                return;
            caller = user(r, r.q("access_token"), true);
        } else {
            caller = store.accountByReferralCode(r.q("referral_code"));
        }

        JsonObject body = new JsonObject();
        for (String group : WINNER_GROUPS)
            body.add(group, new JsonArray());
        for (Model.Winner w : store.data.winners) {
            JsonArray group = body.getAsJsonArray(w.category);
            if (group != null)
                group.add(winnerJson(w, caller));
        }
        r.json(200, body);
    }

    private JsonObject winnerJson(Model.Winner w, Model.Account caller) {
        Model.Account a = store.accountById(w.account_id);
        Model.Campaign c = store.campaign(w.campaign_id);
        JsonObject json = new JsonObject();
        json.addProperty("id", w.id);
        json.addProperty("firstname", a == null ? "" : a.firstname);
        json.addProperty("lastname", a == null ? "" : a.lastname);
        json.addProperty("avatar", a == null ? "" : a.avatar);
        json.addProperty("campaign_name1", c == null ? "" : c.name1);
        json.addProperty("campaign_name2", c == null ? "" : c.name2);
        json.addProperty("start_date", c == null ? "" : c.start_date);
        json.addProperty("end_date", c == null ? "" : c.end_date);
        json.addProperty("winner_image", nz(w.winner_image));
        json.addProperty("notify_message", w.notify_message);
        json.addProperty("likes", String.valueOf(w.likes));
        json.addProperty("shares", String.valueOf(w.shares));
        json.addProperty("is_like", store.flag("winner", w.id, "like", caller));
        json.addProperty("is_share", store.flag("winner", w.id, "share", caller));
        return json;
    }

    /** Like or share a winner, once per user; answers the counts. */
    private void likeWinner(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.Winner winner = null;
        for (Model.Winner w : store.data.winners) {
            if (w.id.equals(r.q("winner_id")))
                winner = w;
        }
        String type = r.q("type");
        if (winner == null) {
            r.error(404, "not_found", "No winner " + r.q("winner_id"));
            return;
        }
        if (!type.equals("like") && !type.equals("share")) {
            r.error(400, "invalid_request", "type must be like or share");
            return;
        }
        boolean added = store.addReaction("winner", winner.id, type, caller);
        if (added && type.equals("like"))
            winner.likes++;
        else if (added)
            winner.shares++;

        JsonObject body = new JsonObject();
        body.addProperty("status", added ? "success" : "unchanged");
        body.addProperty("likes", String.valueOf(winner.likes));
        body.addProperty("shares", String.valueOf(winner.shares));
        r.json(200, body);
    }

    /** {"<group>": [{id, code, name, points, description, voucher_type, carrier, image}]}. */
    private void vouchers(Request r) throws IOException {
        if (!r.signed())
            return;
        user(r, r.q("access_token"), false);
        JsonObject body = new JsonObject();
        for (Model.Voucher v : store.data.vouchers) {
            if (!body.has(v.group))
                body.add(v.group, new JsonArray());
            JsonObject json = new JsonObject();
            json.addProperty("id", v.id);
            json.addProperty("code", v.code);
            json.addProperty("name", v.name);
            json.addProperty("points", v.points);
            json.addProperty("description", v.description);
            json.addProperty("voucher_type", v.voucher_type);
            json.addProperty("carrier", v.carrier);
            json.addProperty("image", v.image);
            body.getAsJsonArray(v.group).add(json);
        }
        r.json(200, body);
    }

    /** Redeems voucher_id: {user_points: {...}, status: "success"|"failed", message}; refused: 400. */
    private void redeem(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.Voucher v = store.voucher(r.q("voucher_id"));
        String status;
        String message;
        if (v == null) {
            status = "failed";
            message = "There is no voucher " + r.q("voucher_id");
        } else {
            int available = store.points(caller)[2];
            int needed = Integer.parseInt(v.points);
            if (needed > available) {
                status = "failed";
                message = "You need " + needed + " points to redeem " + v.name + "; you have " + available;
            } else {
                Model.Redemption x = store.redeem(caller, v);
                status = "success";
                message = "Your voucher code is " + x.code;
            }
        }
        JsonObject body = new JsonObject();
        body.add("user_points", store.pointTotals(caller));
        body.addProperty("status", status);
        body.addProperty("message", message);
        r.json(status.equals("success") ? 200 : 400, body);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
