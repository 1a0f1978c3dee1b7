// Stand-in for the dealio app's backend (the real one is not here): accounts and sign-in.
// oauth2/token (password, client_credentials and refresh_token grants), api/profile,
// api/users/edit/0 (sign-up), api/users/update/<id> (profile, avatar, device ids),
// user/recordsbyemail and user/forgotpwd.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.UUID;

final class AccountRoutes extends Route {

    AccountRoutes(StubServer server) {
        super(server);
    }

    @Override
    void serve(Request r) throws IOException {
        String path = r.path;
        if (path.equals("/oauth2/token"))
            token(r);
        else if (path.equals("/api/profile"))
            profile(r);
        else if (path.equals("/api/users/edit/0"))
            signUp(r);
        else if (path.startsWith("/api/users/update/"))
            update(r, path.substring("/api/users/update/".length()));
        else if (path.equals("/user/recordsbyemail"))
            recordsByEmail(r);
        else if (path.equals("/user/forgotpwd"))
            forgotPassword(r);
        else
            r.error(404, "not_found", "No such endpoint: " + path);
    }

    /** POST oauth2/token: a token pair for a password, a social account or a refresh token. */
    private void token(Request r) throws IOException {
        if (!post(r) || !r.signed())
            return;
        Model.Account account;
        switch (r.f("grant_type")) {
            case "password":
                account = store.accountByEmail(r.f("username"));
                if (account == null || !"custom".equals(account.register_type)
                        || !account.password.equals(r.f("password"))) {
                    r.error(400, "invalid_grant", "Invalid username and password combination");
                    return;
                }
                break;
            case "client_credentials":
                String email = r.f("email").isEmpty() ? r.f("username") : r.f("email");
                account = store.accountByEmail(email);
                if (account == null) {
                    r.error(400, "invalid_grant", "No account is registered with this email address");
                    return;
                }
                if ("custom".equals(account.register_type)) {
                    r.error(400, "invalid_grant", "This account signs in with its email address and password");
                    return;
                }
                break;
            case "refresh_token":
                account = store.useRefreshToken(r.f("refresh_token"));
                if (account == null) {
                    r.error(400, "invalid_grant", "refresh_token is unknown or invalid");
                    return;
                }
                break;
            default:
                r.error(400, "unsupported_grant_type", "Grant type \"" + r.f("grant_type") + "\" is not supported");
                return;
        }
        r.json(200, store.issueTokens(account));
    }

    /** GET api/profile: the user of the access token. */
    private void profile(Request r) throws IOException {
        if (!r.signed())
            return;
        Model.Account account = user(r, r.q("access_token"), false);
        r.json(200, Store.profile(account));
    }

    /** POST api/users/edit/0: a new account from the sign-up form (custom or social). */
    private void signUp(Request r) throws IOException {
        if (!post(r) || !r.signed())
            return;
        String email = r.f("email").trim();
        String registerType = r.f("register_type").isEmpty() ? "custom" : r.f("register_type");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            r.error(400, "invalid_request", "A valid email address is required");
            return;
        }
        if (store.accountByEmail(email) != null) {
            r.error(400, "invalid_request", "The email address " + email + " is already registered");
            return;
        }
        if (registerType.equals("custom") && r.f("password").length() < 6) {
            r.error(400, "invalid_request", "A password of at least 6 characters is required");
            return;
        }

        Model.Account a = new Model.Account();
        a.email = email;
        a.username = r.f("username").isEmpty() ? email : r.f("username");
        a.password = r.f("password");
        a.firstname = r.f("firstname");
        a.lastname = r.f("lastname");
        a.phone = r.hasField("phone") ? r.f("phone") : r.f("phone_number");
        a.country_code = r.f("country_code");
        a.dob = r.f("dob");
        a.smoker = r.f("smoker");
        a.gender = r.f("gender");
        a.avatar = r.f("avatar");
        a.state = r.f("state");
        a.city = r.f("city");
        a.street = r.f("street");
        a.register_type = registerType;
        a.referred_by = r.f("referred_by");
        a.active = "1";
        // a social network has checked the address already
        a.email_verified = registerType.equals("custom") ? "0" : "1";
        a.player_id = r.f("player_id");
        a.adjust_id = r.f("adjust_id");
        a.user_os = userOs(r);
        a.app_version = r.f("app_version");
        a.ip_address = r.f("ip_address");
        store.addAccount(a);

        store.earnSignup(a);
        Model.Account referrer = store.accountByReferralCode(a.referred_by);
        if (referrer != null)
            store.earnReferral(referrer, a);

        r.json(200, Store.profile(a));
    }

    /** POST api/users/update/<id>: the fields sent (and an avatar file part) onto the account. */
    private void update(Request r, String id) throws IOException {
        if (!post(r) || !r.signed())
            return;
        Model.Account target = store.accountById(id);
        if (target == null) {
            r.error(404, "not_found", "No user with id " + id);
            return;
        }
        Model.Account caller = user(r, r.f("access_token"), false);
        if (caller != target) {
            r.error(403, "forbidden", "The access token does not belong to this user");
            return;
        }

        if (r.hasField("firstname"))
            target.firstname = r.f("firstname");
        if (r.hasField("lastname"))
            target.lastname = r.f("lastname");
        if (r.hasField("state"))
            target.state = r.f("state");
        if (r.hasField("city"))
            target.city = r.f("city");
        if (r.hasField("street"))
            target.street = r.f("street");
        if (r.hasField("phone") || r.hasField("phone_number"))
            target.phone = r.hasField("phone") ? r.f("phone") : r.f("phone_number");
        if (r.hasField("player_id"))
            target.player_id = r.f("player_id");
        if (r.hasField("adjust_id"))
            target.adjust_id = r.f("adjust_id");
        if (r.hasField("app_version"))
            target.app_version = r.f("app_version");
        if (r.hasField("ip_address"))
            target.ip_address = r.f("ip_address");
        // "active" is sent by the app on every update; only the operator (data.json) deactivates
        // or reactivates an account, so it is not taken from here.
        if (!userOs(r).isEmpty())
            target.user_os = userOs(r);

        Multipart.FilePart avatar = r.form.files.get("avatar");
        if (avatar != null && avatar.bytes.length > 0) {
            String name = "avatar-" + target.id + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
            store.avatars.put(name, avatar.bytes);
            target.avatar = Request.BASE_PLACEHOLDER + "avatars/" + name;
        }
        r.json(200, Store.profile(target));
    }

    /** GET user/recordsbyemail: [{id, email, register_type}] of the account with that address. */
    private void recordsByEmail(Request r) throws IOException {
        JsonArray records = new JsonArray();
        Model.Account a = store.accountByEmail(r.q("email"));
        if (a != null) {
            JsonObject record = new JsonObject();
            record.addProperty("id", a.id);
            record.addProperty("email", a.email);
            record.addProperty("register_type", a.register_type);
            records.add(record);
        }
        r.json(200, records);
    }

    /** POST user/forgotpwd: records a reset for a password account; {error, response}. */
    private void forgotPassword(Request r) throws IOException {
        if (!post(r) || !r.signed())
            return;
        String email = r.f("email").trim();
        Model.Account a = store.accountByEmail(email);
        JsonObject body = new JsonObject();
        if (a == null) {
            body.addProperty("error", "true");
            body.addProperty("response", "No account is registered with " + email);
        } else if (!"custom".equals(a.register_type)) {
            body.addProperty("error", "true");
            body.addProperty("response", "This account signs in with " + a.register_type
                    + ". Please sign in with " + a.register_type + ".");
        } else {
            Model.PasswordReset reset = new Model.PasswordReset();
            reset.email = a.email;
            reset.token = UUID.randomUUID().toString();
            reset.dateAdded = Store.now();
            store.passwordResets.add(reset);
            body.addProperty("error", "false");
            body.addProperty("response", "A link to reset your password has been sent to " + a.email);
        }
        r.json(200, body);
    }

    /** The platform named by the User-Agent header the app sends ("Android"), or "". */
    private static String userOs(Request r) {
        String agent = r.header("User-Agent");
        return agent != null && agent.equalsIgnoreCase("android") ? "Android" : "";
    }

    private static boolean post(Request r) throws IOException {
        if (r.method.equals("POST"))
            return true;
        r.error(405, "invalid_request", r.method + " is not allowed here; use POST");
        return false;
    }
}
