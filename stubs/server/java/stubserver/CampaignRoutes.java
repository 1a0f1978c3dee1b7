// Stand-in for the dealio app's backend (the real one is not here): campaigns (deals).
// api/campaign: form_action=api (list by did or featured, with the caller's like/share flags),
// api_insert (a like or share once per user; is_referral=2 pays a learn item once per user) and
// action_completion (the campaign's action_completion_url: points once per user, with or
// without a receipt). The base URL root: form_action=api_status_insert records a campaign
// status; with no form_action it is the reachability probe, {"ip": <caller's address>}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

final class CampaignRoutes extends Route {

    CampaignRoutes(StubServer server) {
        super(server);
    }

    @Override
    void serve(Request r) throws IOException {
        if (r.path.equals("/")) {
            if (r.q("form_action").equals("api_status_insert"))
                insertStatus(r);
            else if (r.q("form_action").isEmpty())
                probe(r);
            else
                r.error(400, "invalid_request", "Unknown form_action " + r.q("form_action"));
            return;
        }
        if (!r.path.equals("/api/campaign")) {
            r.error(404, "not_found", "No such endpoint: " + r.path);
            return;
        }
        switch (r.q("form_action")) {
            case "api":
                list(r);
                break;
            case "api_insert":
                if (r.q("is_referral").equals("2"))
                    creditLearn(r);
                else
                    react(r);
                break;
            case "action_completion":
                complete(r);
                break;
            default:
                r.error(400, "invalid_request", "Unknown form_action " + r.q("form_action"));
        }
    }

    /** GET /: who is calling. */
    private void probe(Request r) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("ip", r.callerAddress());
        r.json(200, body);
    }

    /**
     * Started campaigns of deal type did (expired ones too: the app shows them as expired), or
     * with featured=1 the running featured ones. A guest ("no") gets no like/share flags.
     */
    private void list(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), true);
        String today = Store.today();
        boolean featured = r.q("featured").equals("1");
        String did = r.q("did");

        JsonArray campaigns = new JsonArray();
        for (Model.Campaign c : store.data.campaigns) {
            if (c.start_date.compareTo(today) > 0)
                continue;
            if (featured) {
                if (!"1".equals(c.featured) || c.end_date.compareTo(today) < 0)
                    continue;
            } else if (!did.isEmpty() && !c.deal_ids.contains(did)) {
                continue;
            }
            campaigns.add(campaignJson(c, caller));
        }
        r.json(200, campaigns);
    }

    /** One campaign in the shape api/Deal.java reads (key spellings included). */
    private JsonObject campaignJson(Model.Campaign c, Model.Account caller) {
        JsonObject json = new JsonObject();
        json.addProperty("id", c.id);

        JsonArray dealIds = new JsonArray();
        for (String did : c.deal_ids) {
            Model.DealType type = store.dealType(did);
            JsonObject dealId = new JsonObject();
            dealId.addProperty("id", did);
            dealId.addProperty("name", type == null ? "" : type.name);
            dealIds.add(dealId);
        }
        json.add("deal_id", dealIds);

        json.addProperty("name1", c.name1);
        json.addProperty("name2", c.name2);
        json.addProperty("description1", c.description1);
        json.addProperty("description2", c.description2);
        json.addProperty("english_potrait", c.english_potrait);
        json.addProperty("english_ls", c.english_ls);
        json.addProperty("bahasa_potrait", c.bahasa_potrait);
        json.addProperty("bahasa_ls", c.bahasa_ls);
        json.addProperty("banner_english", c.banner_english);
        json.addProperty("banner_bahasa", c.banner_bahasa);
        json.addProperty("redemption_image", c.redemption_image);
        json.addProperty("vendor", c.vendor);
        json.addProperty("upload_enabled", c.upload_enabled);
        json.addProperty("featured", c.featured);
        json.addProperty("registered_only", c.registered_only);
        json.addProperty("start_date", c.start_date);
        json.addProperty("end_date", c.end_date);
        json.addProperty("points", c.reward);
        json.addProperty("reward_type", c.reward_type);

        if (c.action == null) {
            // no action yet: an empty list, as such a campaign arrives
            json.add("campaing_actions", new JsonArray());
        } else {
            JsonObject actions = new JsonObject();
            actions.addProperty("action_completion_url", c.action_completion_url);
            actions.addProperty("action_completion_status",
                    caller != null && store.hasEarning(caller, "campaign", c.id));
            actions.addProperty("initial_action", caller != null && hasStatus(caller, c));
            JsonObject first = new JsonObject();
            first.addProperty("action", c.action.action);
            first.addProperty("action_name", c.action.action_name);
            first.addProperty("action_link", c.action.action_link);
            first.addProperty("days", c.action.days);
            actions.add("0", first);
            actions.addProperty("likes", String.valueOf(c.likes));
            actions.addProperty("shares", String.valueOf(c.shares));
            actions.addProperty("is_like", store.flag("campaign", c.id, "like", caller));
            actions.addProperty("is_share", store.flag("campaign", c.id, "share", caller));
            json.add("campaing_actions", actions);
        }

        JsonArray audience = new JsonArray();
        Model.Audience a = store.audience(c.audience_id);
        if (a != null) {
            JsonObject audienceId = new JsonObject();
            audienceId.addProperty("id", a.id);
            audienceId.addProperty("name", a.name);
            JsonArray ids = new JsonArray();
            ids.add(audienceId);
            JsonObject entry = new JsonObject();
            entry.add("audience_id", ids);
            audience.add(entry);
        }
        json.add("campaing_audience", audience);
        return json;
    }

    private boolean hasStatus(Model.Account account, Model.Campaign c) {
        for (Model.Status s : store.statuses) {
            if (s.account_id.equals(account.id) && s.campaign_id.equals(c.id))
                return true;
        }
        return false;
    }

    /** A like or share of a campaign, once per user: "1" when counted now, "0" when made before. */
    private void react(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.Campaign c = store.campaign(r.q("campaign_id"));
        String type = r.q("referral_type");
        if (c == null) {
            r.error(404, "not_found", "No campaign " + r.q("campaign_id"));
            return;
        }
        if (!type.equals("like") && !type.equals("share")) {
            r.error(400, "invalid_request", "referral_type must be like or share");
            return;
        }
        boolean added = store.addReaction("campaign", c.id, type, caller);
        if (added && type.equals("like"))
            c.likes++;
        else if (added)
            c.shares++;
        r.text(200, added ? "1" : "0");
    }

    /** is_referral=2: the points of learn item learn_id, once per user: "1" paid now, else "0". */
    private void creditLearn(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.LearnItem item = store.learnItem(r.q("learn_id"));
        if (item == null) {
            r.error(404, "not_found", "No learn item " + r.q("learn_id"));
            return;
        }
        r.text(200, store.earnLearn(caller, item) ? "1" : "0");
    }

    /**
     * The action completion URL (form_action=action_completion&id=<campaign>). A POST carries a
     * receipt (an "image" file part or receipt_text), which is kept. Points once per user:
     * "true" when paid now, "false" when paid before.
     */
    private void complete(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.Campaign c = store.campaign(r.q("id"));
        if (c == null || c.action == null) {
            r.error(404, "not_found", "No campaign action " + r.q("id"));
            return;
        }
        if (c.end_date.compareTo(Store.today()) < 0) {
            r.error(400, "campaign_expired", "This deal ended on " + c.end_date);
            return;
        }
        if (r.method.equals("POST")) {
            Multipart.FilePart image = r.form.files.get("image");
            String text = r.hasField("receipt_text") ? r.f("receipt_text") : r.q("receipt_text");
            if ((image == null || image.bytes.length == 0) && text.isEmpty()) {
                r.error(400, "invalid_request", "A receipt picture or code is required");
                return;
            }
            Model.Receipt receipt = new Model.Receipt();
            receipt.account_id = caller.id;
            receipt.campaign_id = c.id;
            receipt.image = image == null ? null : image.bytes;
            receipt.text = text;
            receipt.dateAdded = Store.now();
            store.receipts.add(receipt);
        }
        r.text(200, store.earnCampaign(caller, c) ? "true" : "false");
    }

    /** form_action=api_status_insert: the user's status of a campaign (2 opened, 3 done). */
    private void insertStatus(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account caller = user(r, r.q("access_token"), false);
        Model.Campaign c = store.campaign(r.q("campaign_id"));
        if (c == null) {
            r.error(404, "not_found", "No campaign " + r.q("campaign_id"));
            return;
        }
        Model.Status s = new Model.Status();
        s.account_id = caller.id;
        s.campaign_id = c.id;
        s.audience_id = r.q("audience_id");
        s.day = r.q("day");
        s.action_id = r.q("action_id");
        s.campaign_status = r.q("campaign_status");
        s.dateAdded = Store.now();
        store.statuses.add(s);

        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.addProperty("campaign_id", s.campaign_id);
        body.addProperty("campaign_status", s.campaign_status);
        body.addProperty("dateAdded", s.dateAdded);
        r.json(200, body);
    }
}
