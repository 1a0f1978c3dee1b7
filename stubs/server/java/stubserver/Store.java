// Stand-in for the dealio app's backend (the real one is not here): the in-memory state, seeded
// from stubs/server/data.json, with the lookups and the points ledger the handlers share.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataFile;

    Model.Seed data;
    final Map<String, Model.Token> accessTokens = new HashMap<>();
    final Map<String, Model.Token> refreshTokens = new HashMap<>();
    final List<Model.Status> statuses = new ArrayList<>();
    final List<Model.Receipt> receipts = new ArrayList<>();
    final List<Model.PasswordReset> passwordResets = new ArrayList<>();
    /** Uploaded avatars by file name, served under /avatars/. */
    final Map<String, byte[]> avatars = new HashMap<>();

    Store(Path dataFile) {
        this.dataFile = dataFile;
        reset();
    }

    /** Everything back to the data file: accounts, counters, ledger; tokens and uploads dropped. */
    synchronized void reset() {
        try {
            data = GSON.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Model.Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        accessTokens.clear();
        refreshTokens.clear();
        statuses.clear();
        receipts.clear();
        passwordResets.clear();
        avatars.clear();
    }

    // ---------------------------------------------------------------- time

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------- accounts and tokens

    Model.Account accountByEmail(String email) {
        for (Model.Account a : data.accounts) {
            if (a.email.equalsIgnoreCase(email.trim()))
                return a;
        }
        return null;
    }

    Model.Account accountById(String id) {
        for (Model.Account a : data.accounts) {
            if (a.id.equals(id))
                return a;
        }
        return null;
    }

    Model.Account accountByReferralCode(String code) {
        if (code == null || code.isEmpty())
            return null;
        for (Model.Account a : data.accounts) {
            if (a.referral_code.equalsIgnoreCase(code))
                return a;
        }
        return null;
    }

    /** The account an access token was issued to, or null when it is unknown or has expired. */
    Model.Account accountForToken(String accessToken) {
        Model.Token token = accessTokens.get(accessToken);
        if (token == null || token.expiresAt < System.currentTimeMillis())
            return null;
        return accountById(token.account_id);
    }

    /** A new access and refresh token pair for the account, as the token endpoint answers it. */
    JsonObject issueTokens(Model.Account account) {
        Model.Token access = newToken(account, data.config.access_token_lifetime);
        Model.Token refresh = newToken(account, data.config.refresh_token_lifetime);
        accessTokens.put(access.value, access);
        refreshTokens.put(refresh.value, refresh);

        JsonObject body = new JsonObject();
        body.addProperty("access_token", access.value);
        body.addProperty("expires_in", data.config.access_token_lifetime);
        body.addProperty("token_type", "Bearer");
        body.add("scope", null);
        body.addProperty("refresh_token", refresh.value);
        return body;
    }

    /** Spends a refresh token: its account, or null when it is unknown or has expired. */
    Model.Account useRefreshToken(String refreshToken) {
        Model.Token token = refreshTokens.remove(refreshToken);
        if (token == null || token.expiresAt < System.currentTimeMillis())
            return null;
        return accountById(token.account_id);
    }

    private static Model.Token newToken(Model.Account account, long lifetimeSeconds) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte b : bytes)
            value.append(String.format("%02x", b));
        Model.Token token = new Model.Token();
        token.value = value.toString();
        token.account_id = account.id;
        token.expiresAt = System.currentTimeMillis() + lifetimeSeconds * 1000L;
        return token;
    }

    /** Stores a new account with the next id and a referral code of its own. */
    Model.Account addAccount(Model.Account account) {
        int max = 0;
        for (Model.Account a : data.accounts)
            max = Math.max(max, Integer.parseInt(a.id));
        account.id = String.valueOf(max + 1);
        account.referral_code = String.format("DL%04d", max + 1);
        data.accounts.add(account);
        return account;
    }

    /** The user JSON the app's User.setUser reads (every value a string, no password). */
    static JsonObject profile(Model.Account a) {
        JsonObject user = new JsonObject();
        user.addProperty("id", a.id);
        user.addProperty("active", a.active);
        user.addProperty("referral_code", a.referral_code);
        user.addProperty("username", a.username);
        user.addProperty("email", a.email);
        user.addProperty("phone", a.phone);
        user.addProperty("firstname", a.firstname);
        user.addProperty("lastname", a.lastname);
        user.addProperty("dob", a.dob);
        user.addProperty("smoker", a.smoker);
        user.addProperty("gender", a.gender);
        user.addProperty("avatar", a.avatar);
        user.addProperty("state", a.state);
        user.addProperty("city", a.city);
        user.addProperty("street", a.street);
        user.addProperty("country_code", a.country_code);
        user.addProperty("register_type", a.register_type);
        user.addProperty("referred_by", a.referred_by);
        user.addProperty("player_id", a.player_id);
        user.addProperty("adjust_id", a.adjust_id);
        user.addProperty("email_verified", a.email_verified);
        user.addProperty("user_os", a.user_os);
        return user;
    }

    // ---------------------------------------------------------------- catalogue

    Model.Campaign campaign(String id) {
        for (Model.Campaign c : data.campaigns) {
            if (c.id.equals(id))
                return c;
        }
        return null;
    }

    Model.DealType dealType(String id) {
        for (Model.DealType t : data.deal_types) {
            if (t.id.equals(id))
                return t;
        }
        return null;
    }

    Model.Audience audience(String id) {
        for (Model.Audience a : data.audiences) {
            if (a.id.equals(id))
                return a;
        }
        return null;
    }

    Model.LearnItem learnItem(String id) {
        for (Model.LearnItem item : data.learn) {
            if (item.id.equals(id))
                return item;
        }
        return null;
    }

    Model.Voucher voucher(String id) {
        for (Model.Voucher v : data.vouchers) {
            if (v.id.equals(id))
                return v;
        }
        return null;
    }

    /** Whether the account belongs to the campaign's audience (its bonus is paid then). */
    boolean inAudience(Model.Account account, Model.Campaign campaign) {
        Model.Audience audience = audience(campaign.audience_id);
        if (audience == null)
            return false;
        return audience.state == null || audience.state.isEmpty() || audience.state.equalsIgnoreCase(account.state);
    }

    // ---------------------------------------------------------------- likes and shares

    boolean hasReaction(String kind, String itemId, String type, Model.Account account) {
        if (account == null)
            return false;
        for (Model.Reaction r : data.reactions) {
            if (r.kind.equals(kind) && r.item_id.equals(itemId) && r.type.equals(type) && r.account_id.equals(account.id))
                return true;
        }
        return false;
    }

    /** Records a like or share once per user; false when the user had already made it. */
    boolean addReaction(String kind, String itemId, String type, Model.Account account) {
        if (hasReaction(kind, itemId, type, account))
            return false;
        Model.Reaction r = new Model.Reaction();
        r.kind = kind;
        r.item_id = itemId;
        r.type = type;
        r.account_id = account.id;
        data.reactions.add(r);
        return true;
    }

    /** "1" when the user (null = guest) made this reaction, else "0". */
    String flag(String kind, String itemId, String type, Model.Account account) {
        return hasReaction(kind, itemId, type, account) ? "1" : "0";
    }

    // ---------------------------------------------------------------- points ledger

    boolean hasEarning(Model.Account account, String kind, String itemId) {
        for (Model.Earning e : data.earnings) {
            if (!e.account_id.equals(account.id) || !e.kind.equals(kind))
                continue;
            String id = kind.equals("learn") ? e.learn_id : e.campaign_id;
            if (itemId == null || itemId.equals(id))
                return true;
        }
        return false;
    }

    /** Pays a campaign's reward (and its audience bonus) once per user; false when paid before. */
    boolean earnCampaign(Model.Account account, Model.Campaign campaign) {
        if (hasEarning(account, "campaign", campaign.id))
            return false;
        Model.Earning e = newEarning(account, "campaign", campaign.reward, campaign.reward_type);
        e.campaign_id = campaign.id;
        if (inAudience(account, campaign)) {
            e.audience_reward = campaign.audience_reward;
            e.audience_reward_type = campaign.audience_reward_type;
        }
        data.earnings.add(e);
        return true;
    }

    /** Pays a learn item's points once per user; false when paid before or it pays nothing. */
    boolean earnLearn(Model.Account account, Model.LearnItem item) {
        if (hasEarning(account, "learn", item.id) || Integer.parseInt(item.points) <= 0)
            return false;
        Model.Earning e = newEarning(account, "learn", item.points, "points");
        e.learn_id = item.id;
        data.earnings.add(e);
        return true;
    }

    /** The sign-up bonus of a new account. */
    void earnSignup(Model.Account account) {
        data.earnings.add(newEarning(account, "signup", String.valueOf(data.config.signup_bonus), "points"));
    }

    /** The bonus a user gets when a friend signs up with the user's referral code. */
    void earnReferral(Model.Account referrer, Model.Account friend) {
        Model.Earning e = newEarning(referrer, "referral", String.valueOf(data.config.referral_bonus), "points");
        e.referral_code = friend.referral_code;
        data.earnings.add(e);
    }

    private static Model.Earning newEarning(Model.Account account, String kind, String reward, String rewardType) {
        Model.Earning e = new Model.Earning();
        e.account_id = account.id;
        e.kind = kind;
        e.reward = reward;
        e.reward_type = rewardType;
        e.audience_reward = "";
        e.audience_reward_type = "";
        e.referral_code = "";
        e.dateAdded = now();
        return e;
    }

    /** Points earned (rewards and bonuses of type "points"), points redeemed, and what is left. */
    int[] points(Model.Account account) {
        int total = 0;
        for (Model.Earning e : data.earnings) {
            if (!e.account_id.equals(account.id))
                continue;
            if ("points".equals(e.reward_type))
                total += Integer.parseInt(e.reward);
            if ("points".equals(e.audience_reward_type) && e.audience_reward != null && !e.audience_reward.isEmpty())
                total += Integer.parseInt(e.audience_reward);
        }
        int redeemed = 0;
        for (Model.Redemption r : data.redemptions) {
            if (r.account_id.equals(account.id))
                redeemed += Integer.parseInt(r.points_redeemed);
        }
        return new int[]{total, redeemed, total - redeemed};
    }

    /** {total, available, redemption_sum} as strings. */
    JsonObject pointTotals(Model.Account account) {
        int[] p = points(account);
        JsonObject totals = new JsonObject();
        totals.addProperty("total", String.valueOf(p[0]));
        totals.addProperty("available", String.valueOf(p[2]));
        totals.addProperty("redemption_sum", String.valueOf(p[1]));
        return totals;
    }

    /** Spends points on a voucher; the redemption gets a voucher code of its own. */
    Model.Redemption redeem(Model.Account account, Model.Voucher voucher) {
        Model.Redemption r = new Model.Redemption();
        r.account_id = account.id;
        r.voucher_id = voucher.id;
        r.points_redeemed = voucher.points;
        r.code = String.format("%s-%05d", voucher.code, data.redemptions.size() + 1);
        r.dateAdded = now();
        data.redemptions.add(r);
        return r;
    }
}
