// Replacement SDK server (a stand-in for the game's backend): the SDK routes selected by route_path, and their in-memory state.
package sdkserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each route reads the decrypted body (the SDK's fields plus the common params package_name, device_id,
 * id_type, screen, aid, firebase_id) and answers {code, msg, data}: code 1 is success, anything else a
 * failure whose msg the SDK shows to the player.
 *
 * <p>The init config comes from the data file named by the system property sdkserver.init (default
 * stubs/sdkserver/init_config.json), read again whenever it is needed, with "{server}" replaced by the
 * server's url. Its top-level "server" object holds this server's own settings and is not sent to the SDK:
 * <ul>
 * <li>payment: what order_init answers as payment, 1 = the Google Play billing path (InAppBilling), 3 = the
 * web charge page (the SDK opens payment_url); default 1.</li>
 * <li>upload_log_auto: 1 makes the SDK upload its log after each login; default 0.</li>
 * <li>sdk_rn: 1 = the player passed the age check (with sdk_rn_cfg 1, 0 makes the SDK show sdk_rn_link);
 * default 1.</li>
 * </ul>
 */
class SdkRoutes {

    static final class Account {
        String uid;
        String uname = "";
        String pwd = "";
        String email = "";
        String area = "";
        String phone = "";
        boolean guest;
    }

    static final class Order {
        String id;
        String uid;
        String productId;
        String roleId;
        int amount;
        boolean paid;
        String purchaseToken = "";
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SdkServer server;
    /**
     * Accounts, tokens, captchas, orders, roles and queued events are kept only in these maps in
     * memory, so restarting the server forgets every account and order, where a real game backend
     * keeps them.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();      // uid -> account
    private final Map<String, String> unames = new HashMap<>();               // uname -> uid
    private final Map<String, String> thirdIds = new HashMap<>();             // login_type + ":" + id -> uid
    private final Map<String, String> tokenUids = new HashMap<>();            // token -> uid
    private final Map<String, Boolean> tokenRegs = new HashMap<>();           // token -> is_reg_user of its login
    private final Map<String, String> captchas = new HashMap<>();             // "email a@b" or "phone 86 123" -> code
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> roles = new HashMap<>(); // uid -> role_id -> last report
    private final Map<String, Integer> noticeShown = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, List<String>> events = new HashMap<>();         // uid -> events not yet answered
    private int nextUid = 10001;
    private int nextOrder = 1;
    volatile String lastCaptcha = "";
    volatile String lastPassword = "";

    SdkRoutes(SdkServer server) {
        this.server = server;
    }

    /** A JSON object of the keys and values given in turn (org.json's put declares a checked exception). */
    static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject reply(int code, String msg, JSONObject data) {
        return data == null ? json("code", code, "msg", msg) : json("code", code, "msg", msg, "data", data);
    }

    private static JSONObject ok(String msg, JSONObject data) {
        return reply(1, msg, data);
    }

    private static JSONObject fail(String route, String msg) {
        SdkServer.print(route + " failed: " + msg);
        return reply(0, msg, null);
    }

    private static void log(String line) {
        SdkServer.print(line);
    }

    synchronized JSONObject handle(JSONObject body) {
        String route = body.optString("route_path");
        switch (route) {
            case "initialize": return initialize(body);
            case "login_verify": return loginVerify(body);
            case "member_register": return memberRegister(body);
            case "member_login": return memberLogin(body);
            case "third_plat_login": return thirdPlatLogin(body);
            case "email_captcha": return emailCaptcha(body);
            case "phone_captcha": return phoneCaptcha(body);
            case "bind_email": return bindEmail(body);
            case "bind_phone": return bindPhone(body);
            case "forgot_pwd_email_auto": return forgotPwdByEmail(body);
            case "forgot_pwd_auto": return forgotPwdByPhone(body);
            case "modify_pwd": return modifyPwd(body);
            case "bind_member_user": return bindMemberUser(body);
            case "read_notice": return readNotice(body);
            case "order_init": return orderInit(body);
            case "order_notify": return orderNotify(body);
            case "report_role_info": return reportRoleInfo(body);
            case "event_report": return eventReport(body);
            case "report_notification_token": return reportNotificationToken(body);
            default: return fail(route.isEmpty() ? "(no route_path)" : route, "Unknown route: " + route);
        }
    }

    // --- init config ------------------------------------------------------------------------------------

    static Path configPath() {
        return Path.of(System.getProperty("sdkserver.init", "stubs/sdkserver/init_config.json"));
    }

    /** The data file as JSON with {server} replaced by the url; null if it can't be read. */
    private JSONObject config() {
        try {
            String text = Files.readString(configPath(), StandardCharsets.UTF_8).replace("{server}", server.url());
            return new JSONObject(text);
        } catch (IOException | JSONException e) {
            log("init config " + configPath() + " unreadable: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        }
    }

    private JSONObject settings() {
        JSONObject config = config();
        JSONObject settings = config == null ? null : config.optJSONObject("server");
        return settings == null ? new JSONObject() : settings;
    }

    /** initialize {channel_init_ext} -> {self_config: the init config without the server's own settings}. */
    private JSONObject initialize(JSONObject body) {
        JSONObject config = config();
        if (config == null) {
            return fail("initialize", "Init config not found: " + configPath());
        }
        config.remove("server");
        log("initialize device=" + body.optString("device_id") + " package=" + body.optString("package_name")
                + " ui=" + config.optString("sdk_ui_code", "0") + " config=" + configPath());
        return ok("ok", json("self_config", config));
    }

    // --- accounts and logins ----------------------------------------------------------------------------

    private Account newAccount(boolean guest) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.guest = guest;
        accounts.put(account.uid, account);
        return account;
    }

    private static String random(String chars, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    /** The answer every login gives (register, member login, third-party and guest login), with a new token. */
    private JSONObject loginAnswer(Account account, boolean isReg) {
        String token = random("0123456789abcdef", 32);
        tokenUids.put(token, account.uid);
        tokenRegs.put(token, isReg);
        JSONObject settings = settings();
        return json("uid", account.uid, "uname", account.uname, "token", token,
                "is_reg_user", isReg ? 1 : 0,
                "has_bind_account", account.uname.isEmpty() ? 0 : 1,
                "phone_num", account.phone, "email", account.email,
                "upload_log_auto", settings.optInt("upload_log_auto", 0),
                "sdk_rn", settings.optInt("sdk_rn", 1), "sdk_rn_link", server.url() + "/page/realname");
    }

    /** member_register {login_type 4, uname, pwd} -> the login answer, is_reg_user 1. */
    private JSONObject memberRegister(JSONObject body) {
        String uname = body.optString("uname").trim();
        String pwd = body.optString("pwd");
        if (uname.isEmpty() || pwd.isEmpty()) {
            return fail("member_register", "Please enter an account name and a password");
        }
        if (unames.containsKey(uname)) {
            return fail("member_register", "The account name " + uname + " is already taken");
        }
        Account account = newAccount(false);
        account.uname = uname;
        account.pwd = pwd;
        unames.put(uname, account.uid);
        log("member_register uname=" + uname + " uid=" + account.uid);
        return ok("Registered", loginAnswer(account, true));
    }

    /** member_login {login_type 4, uname, pwd} -> the login answer, is_reg_user 0. */
    private JSONObject memberLogin(JSONObject body) {
        String uname = body.optString("uname").trim();
        Account account = accounts.get(unames.get(uname));
        if (account == null) {
            return fail("member_login", "The account " + uname + " does not exist");
        }
        if (!account.pwd.equals(body.optString("pwd"))) {
            return fail("member_login", "Wrong password for " + uname);
        }
        log("member_login uname=" + uname + " uid=" + account.uid);
        return ok("Logged in", loginAnswer(account, false));
    }

    /**
     * third_plat_login {login_type, third_plat_id, third_plat_token}: 0 = guest, keyed by the common param
     * device_id; 1 = Facebook, 3 = Google, keyed by third_plat_id (its token can't be checked here). The first
     * login creates the account and answers is_reg_user 1.
     */
    private JSONObject thirdPlatLogin(JSONObject body) {
        int type = body.optInt("login_type", -1);
        String id;
        if (type == 0) {
            id = body.optString("device_id");
            if (id.isEmpty()) {
                return fail("third_plat_login", "Guest login needs a device id");
            }
        } else if (type == 1 || type == 3) {
            id = body.optString("third_plat_id");
            if (id.isEmpty()) {
                return fail("third_plat_login", (type == 1 ? "Facebook" : "Google") + " login returned no account id");
            }
        } else {
            return fail("third_plat_login", "Unsupported login type " + type);
        }
        String key = type + ":" + id;
        Account account = accounts.get(thirdIds.get(key));
        boolean isReg = account == null;
        if (isReg) {
            account = newAccount(type == 0);
            thirdIds.put(key, account.uid);
        }
        log("third_plat_login type=" + (type == 0 ? "guest" : type == 1 ? "facebook" : "google") + " id=" + id
                + " uid=" + account.uid + (isReg ? " (new)" : ""));
        return ok("Logged in", loginAnswer(account, isReg));
    }

    /**
     * login_verify {channel_ext}: channel_ext is the login answer the channel got (a JSON string); for the SDK's own
     * channel it has uid and token, and only a token this server issued for that uid passes; a vendor channel's is
     * checked in vendorVerify. -> {uid, token, is_reg_user}.
     */
    private JSONObject loginVerify(JSONObject body) {
        JSONObject ext;
        try {
            ext = new JSONObject(body.optString("channel_ext"));
        } catch (JSONException e) {
            return fail("login_verify", "Login verification failed: no login data");
        }
        String uid = ext.optString("uid");
        String token = ext.optString("token");
        if (uid.isEmpty() || token.isEmpty()) {
            return vendorVerify(ext);
        }
        if (!uid.equals(tokenUids.get(token))) {
            return fail("login_verify", "Login verification failed: invalid token, please log in again");
        }
        boolean isReg = tokenRegs.getOrDefault(token, false);
        log("login_verify uid=" + uid + " ok");
        return ok("ok", json("uid", uid, "token", token, "is_reg_user", isReg ? 1 : 0));
    }

    /**
     * login_verify for a vendor channel: the channel's login answer is {access_token} (Huawei), {token, ssoid, type 0}
     * (OPPO; type 1 with OPPO's Facebook option: the Facebook token and user id), {openid, authtoken} (vivo) or
     * {userId, token} (LDPlayer). The vendor's server is asked which account it issued the token for (and it must be
     * the one claimed); that vendor account is tied to an SDK account, made at its first login (is_reg_user 1).
     */
    private JSONObject vendorVerify(JSONObject ext) {
        String vendor;
        String token;
        String claimed;
        if (ext.has("access_token")) {
            vendor = "huawei";
            token = ext.optString("access_token");
            claimed = null;
        } else if (ext.has("ssoid") && (ext.optInt("type", -1) == 0 || ext.optInt("type", -1) == 1)) {
            vendor = ext.optInt("type") == 0 ? "oppo" : "facebook";
            token = ext.optString("token");
            claimed = ext.optString("ssoid");
        } else if (ext.has("openid")) {
            vendor = "vivo";
            token = ext.optString("authtoken");
            claimed = ext.optString("openid");
        } else if (ext.has("userId")) {
            vendor = "ld";
            token = ext.optString("token");
            claimed = ext.optString("userId");
        } else {
            return fail("login_verify", "Login verification failed: unknown login data " + ext);
        }
        String id = device.VendorAccounts.accountOf(vendor, token);
        if (id == null || (claimed != null && !claimed.equals(id))) {
            return fail("login_verify", "Login verification failed: the " + vendor + " token is invalid, please log in again");
        }
        String key = vendor + ":" + id;
        Account account = accounts.get(thirdIds.get(key));
        boolean isReg = account == null;
        if (isReg) {
            account = newAccount(false);
            thirdIds.put(key, account.uid);
        }
        String sdkToken = random("0123456789abcdef", 32);
        tokenUids.put(sdkToken, account.uid);
        tokenRegs.put(sdkToken, isReg);
        log("login_verify " + vendor + " id=" + id + " uid=" + account.uid + (isReg ? " (new)" : "") + " ok");
        return ok("ok", json("uid", account.uid, "token", sdkToken, "is_reg_user", isReg ? 1 : 0));
    }

    /** bind_member_user {uid, login_type, uname, pwd}: gives a guest or third-party account a name and password. */
    private JSONObject bindMemberUser(JSONObject body) {
        Account account = accounts.get(body.optString("uid"));
        String uname = body.optString("uname").trim();
        String pwd = body.optString("pwd");
        if (account == null) {
            return fail("bind_member_user", "Please log in first");
        }
        if (!account.uname.isEmpty()) {
            return fail("bind_member_user", "This account is already bound to " + account.uname);
        }
        if (uname.isEmpty() || pwd.isEmpty()) {
            return fail("bind_member_user", "Please enter an account name and a password");
        }
        if (unames.containsKey(uname)) {
            return fail("bind_member_user", "The account name " + uname + " is already taken");
        }
        log("bind_member_user uid=" + account.uid + (account.guest ? " (guest)" : " (third-party)") + " uname=" + uname);
        account.uname = uname;
        account.pwd = pwd;
        account.guest = false;
        unames.put(uname, account.uid);
        return ok("Account bound", json("uid", account.uid, "uname", uname, "has_bind_account", 1));
    }

    /** modify_pwd {uid, pwd, new_pwd}. */
    private JSONObject modifyPwd(JSONObject body) {
        Account account = accounts.get(body.optString("uid"));
        if (account == null || account.uname.isEmpty()) {
            return fail("modify_pwd", "This account has no password; bind an account first");
        }
        if (!account.pwd.equals(body.optString("pwd"))) {
            return fail("modify_pwd", "The old password is wrong");
        }
        String newPwd = body.optString("new_pwd");
        if (newPwd.isEmpty()) {
            return fail("modify_pwd", "Please enter a new password");
        }
        account.pwd = newPwd;
        log("modify_pwd uid=" + account.uid + " uname=" + account.uname);
        return ok("Password changed", null);
    }

    // --- captchas, binding and forgotten passwords ------------------------------------------------------

    private String sendCaptcha(String key) {
        String code = random("0123456789", 6);
        captchas.put(key, code);
        lastCaptcha = code;
        return code;
    }

    /** Checks and uses up the captcha under key; null when it matches, else the failure message. */
    private String useCaptcha(String key, String code) {
        String sent = captchas.get(key);
        if (sent == null) {
            return "Please request a verification code first";
        }
        if (!sent.equals(code.trim())) {
            return "Wrong verification code";
        }
        captchas.remove(key);
        return null;
    }

    /** email_captcha {sms_type, email}: "mails" a 6-digit code (printed; also lastCaptcha()). */
    private JSONObject emailCaptcha(JSONObject body) {
        String email = body.optString("email").trim();
        if (!email.contains("@")) {
            return fail("email_captcha", "Please enter a valid email address");
        }
        String code = sendCaptcha("email " + email);
        log("email_captcha mail to=" + email + " type=" + body.optString("sms_type") + " code=" + code);
        return ok("The verification code has been sent to " + email, null);
    }

    /** phone_captcha {sms_type, area_code, phone_number}: "texts" a 6-digit code (printed; also lastCaptcha()). */
    private JSONObject phoneCaptcha(JSONObject body) {
        String area = body.optString("area_code").trim();
        String phone = body.optString("phone_number").trim();
        if (area.isEmpty() || phone.isEmpty()) {
            return fail("phone_captcha", "Please enter the area code and the phone number");
        }
        String code = sendCaptcha("phone " + area + " " + phone);
        log("phone_captcha sms to=+" + area + " " + phone + " type=" + body.optString("sms_type") + " code=" + code);
        return ok("The verification code has been sent to +" + area + " " + phone, null);
    }

    /** bind_email {uid, email, sms_code}. */
    private JSONObject bindEmail(JSONObject body) {
        Account account = accounts.get(body.optString("uid"));
        String email = body.optString("email").trim();
        if (account == null) {
            return fail("bind_email", "Please log in first");
        }
        for (Account other : accounts.values()) {
            if (other != account && other.email.equalsIgnoreCase(email)) {
                return fail("bind_email", "This email is bound to another account");
            }
        }
        String error = useCaptcha("email " + email, body.optString("sms_code"));
        if (error != null) {
            return fail("bind_email", error);
        }
        account.email = email;
        log("bind_email uid=" + account.uid + " email=" + email);
        return ok("Email bound", null);
    }

    /**
     * bind_phone {uid, phone_number, sms_code}: the SDK sends no area code here, so the captcha sent to that
     * number (under any area code) is the one checked, and its area code is kept.
     */
    private JSONObject bindPhone(JSONObject body) {
        Account account = accounts.get(body.optString("uid"));
        String phone = body.optString("phone_number").trim();
        if (account == null) {
            return fail("bind_phone", "Please log in first");
        }
        for (Account other : accounts.values()) {
            if (other != account && other.phone.equals(phone)) {
                return fail("bind_phone", "This phone number is bound to another account");
            }
        }
        String key = null;
        for (String k : captchas.keySet()) {
            if (k.startsWith("phone ") && k.endsWith(" " + phone)) {
                key = k;
            }
        }
        if (key == null) {
            return fail("bind_phone", "Please request a verification code first");
        }
        String error = useCaptcha(key, body.optString("sms_code"));
        if (error != null) {
            return fail("bind_phone", error);
        }
        account.area = key.split(" ")[1];
        account.phone = phone;
        log("bind_phone uid=" + account.uid + " phone=+" + account.area + " " + phone);
        return ok("Phone number bound", null);
    }

    /** Sets a new random password, "sent" by mail or SMS (printed; also lastPassword()). */
    private JSONObject resetPassword(String route, Account account, String via) {
        String pwd = random("abcdefghjkmnpqrstuvwxyz23456789", 8);
        account.pwd = pwd;
        lastPassword = pwd;
        log(route + " " + via + " uname=" + account.uname + " new password=" + pwd);
        return ok("A new password has been sent to " + via.substring(via.indexOf('=') + 1),
                json("uname", account.uname, "new_pwd", pwd));
    }

    /** forgot_pwd_email_auto {uname, email}: the email must be the one bound to that account. */
    private JSONObject forgotPwdByEmail(JSONObject body) {
        String uname = body.optString("uname").trim();
        String email = body.optString("email").trim();
        Account account = accounts.get(unames.get(uname));
        if (account == null) {
            return fail("forgot_pwd_email_auto", "The account " + uname + " does not exist");
        }
        if (account.email.isEmpty() || !account.email.equalsIgnoreCase(email)) {
            return fail("forgot_pwd_email_auto", "This email is not bound to " + uname);
        }
        return resetPassword("forgot_pwd_email_auto", account, "mail to=" + email);
    }

    /** forgot_pwd_auto {uname, area_code, phone_number}: the number must be the one bound to that account. */
    private JSONObject forgotPwdByPhone(JSONObject body) {
        String uname = body.optString("uname").trim();
        String area = body.optString("area_code").trim();
        String phone = body.optString("phone_number").trim();
        Account account = accounts.get(unames.get(uname));
        if (account == null) {
            return fail("forgot_pwd_auto", "The account " + uname + " does not exist");
        }
        if (account.phone.isEmpty() || !account.phone.equals(phone) || !account.area.equals(area)) {
            return fail("forgot_pwd_auto", "This phone number is not bound to " + uname);
        }
        return resetPassword("forgot_pwd_auto", account, "sms to=+" + area + " " + phone);
    }

    // --- notices, roles, push tokens, events ------------------------------------------------------------

    /** read_notice {uid, action}: popup 1 while the uid has been shown the notice fewer than notice_cfg.show_count times. */
    private JSONObject readNotice(JSONObject body) {
        String uid = body.optString("uid");
        if (!accounts.containsKey(uid)) {
            return fail("read_notice", "Please log in first");
        }
        JSONObject config = config();
        JSONObject notice = config == null ? null : config.optJSONObject("notice_cfg");
        int showCount = notice == null || notice.optInt("cfg_s") != 1 ? 0 : notice.optInt("show_count");
        int shown = noticeShown.getOrDefault(uid, 0);
        int popup = shown < showCount ? 1 : 0;
        if (popup == 1) {
            noticeShown.put(uid, shown + 1);
        }
        log("read_notice uid=" + uid + " shown=" + shown + "/" + showCount + " popup=" + popup);
        return ok("ok", json("popup", popup));
    }

    /** report_role_info {report_role_type (createRole / enterGame), uid, role_id, role_name, role_level, ...}. */
    private JSONObject reportRoleInfo(JSONObject body) {
        String uid = body.optString("uid");
        if (!accounts.containsKey(uid)) {
            return fail("report_role_info", "Unknown user " + uid);
        }
        String[] keys = {"report_role_type", "role_id", "role_name", "role_level", "role_power", "role_gold",
                "role_change", "role_ctime", "party_id", "party_name", "server_id", "server_name", "vip_level"};
        Object[] fields = new Object[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            fields[2 * i] = keys[i];
            fields[2 * i + 1] = body.opt(keys[i]);
        }
        JSONObject role = json(fields);
        roles.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(body.optString("role_id"), role);
        log("report_role_info " + body.optString("report_role_type") + " uid=" + uid + " role=" + body.optString("role_id")
                + " name=" + body.optString("role_name") + " level=" + body.optString("role_level")
                + " server=" + body.optString("server_id"));
        return ok("ok", null);
    }

    /** report_notification_token {uid, token}. */
    private JSONObject reportNotificationToken(JSONObject body) {
        String uid = body.optString("uid");
        String token = body.optString("token");
        if (!accounts.containsKey(uid)) {
            return fail("report_notification_token", "Unknown user " + uid);
        }
        if (token.isEmpty()) {
            return fail("report_notification_token", "Empty push token");
        }
        pushTokens.put(uid, token);
        log("report_notification_token uid=" + uid + " token=" + token);
        return ok("ok", null);
    }

    /**
     * event_report {uid} -> {events: [names]}: the events queued for that uid (e.g. first_purchase after its
     * first paid order), each answered once. With none queued, data is {} without "events", because the SDK
     * turns an empty list into one event with an empty name.
     */
    private JSONObject eventReport(JSONObject body) {
        String uid = body.optString("uid");
        List<String> queued = events.remove(uid);
        log("event_report uid=" + uid + " events=" + (queued == null ? "[]" : queued));
        return ok("ok", queued == null ? new JSONObject() : json("events", new JSONArray(queued)));
    }

    // --- orders -----------------------------------------------------------------------------------------

    /**
     * order_init {uid, role_id, role_name, role_level, role_ctime, server_id, server_name, amount, product_id,
     * product_name, product_desc, cp_order_id, cp_ext, channel_ext} -> {order_id, notify_url, payment,
     * payment_url}. payment is the data file's server.payment (1 = Play billing, 3 = web charge page at
     * payment_url), read at each order, so a run switches it by editing the file or pointing sdkserver.init at
     * another one.
     */
    private JSONObject orderInit(JSONObject body) {
        String uid = body.optString("uid");
        if (!accounts.containsKey(uid)) {
            return fail("order_init", "Please log in before paying");
        }
        String productId = body.optString("product_id");
        int amount = body.optInt("amount");
        if (productId.isEmpty() || amount <= 0) {
            return fail("order_init", "Invalid product or amount");
        }
        Order order = new Order();
        order.id = String.format("SO%06d", nextOrder++);
        order.uid = uid;
        order.productId = productId;
        order.roleId = body.optString("role_id");
        order.amount = amount;
        orders.put(order.id, order);
        int payment = settings().optInt("payment", 1);
        log("order_init order=" + order.id + " uid=" + uid + " product=" + productId + " amount=" + amount
                + " cp_order=" + body.optString("cp_order_id") + " payment=" + payment);
        return ok("ok", json("order_id", order.id, "notify_url", server.url() + "/pay/done", "payment", payment,
                "payment_url", server.url() + "/pay?order_id=" + order.id));
    }

    /**
     * order_notify {order_id, order_notify_data}: order_notify_data is the store's purchase JSON (Google:
     * productId, purchaseToken, ...; Huawei: {purchase_data, signature} with the purchase JSON inside). Marks the
     * order paid -> code 1. An unknown order fails; a repeat fails too, with code 2 when it carries the same
     * purchase token (already delivered: the SDK then consumes the purchase left in the store).
     */
    private JSONObject orderNotify(JSONObject body) {
        String orderId = body.optString("order_id");
        Order order = orders.get(orderId);
        if (order == null) {
            return fail("order_notify", "Unknown order " + orderId);
        }
        JSONObject purchase = parse(body.opt("order_notify_data"));
        if (purchase != null && purchase.has("purchase_data")) {
            purchase = parse(purchase.opt("purchase_data"));
        }
        String token = purchase == null ? "" : purchase.optString("purchaseToken");
        if (token.isEmpty()) {
            return fail("order_notify", "Order " + orderId + ": no purchase token");
        }
        String productId = purchase.optString("productId");
        if (!productId.isEmpty() && !productId.equals(order.productId)) {
            return fail("order_notify", "Order " + orderId + " is for " + order.productId + ", not " + productId);
        }
        if (order.paid) {
            if (token.equals(order.purchaseToken)) {
                log("order_notify order=" + orderId + " repeated (already delivered)");
                return reply(2, "Order " + orderId + " was already delivered", null);
            }
            return fail("order_notify", "Order " + orderId + " is already paid");
        }
        order.purchaseToken = token;
        markPaid(order, "order_notify", "store");
        return ok("Order " + orderId + " paid", null);
    }

    private static JSONObject parse(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return value == null ? null : new JSONObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    private void markPaid(Order order, String route, String via) {
        boolean first = true;
        for (Order other : orders.values()) {
            if (other != order && other.paid && other.uid.equals(order.uid)) {
                first = false;
            }
        }
        order.paid = true;
        if (first) {
            events.computeIfAbsent(order.uid, k -> new ArrayList<>()).add("first_purchase");
        }
        log(route + " order=" + order.id + " uid=" + order.uid + " product=" + order.productId + " amount="
                + order.amount + " role=" + order.roleId + " paid via " + via + (first ? " (first purchase)" : ""));
    }

    /** The web charge page (payment 3): the order and a link that pays it. */
    synchronized String payPage(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return SdkServer.Pages.html("Top up", "Unknown order " + orderId + ".");
        }
        String state = order.paid ? "This order is paid." : "Pay " + order.amount + " cents for " + order.productId + ".";
        return SdkServer.Pages.html("Top up", "Order " + order.id + ": " + state).replace("</body>",
                order.paid ? "</body>" : "<p><a href=\"/pay/done?order_id=" + order.id + "\">Pay now</a></p></body>");
    }

    /** What the payment provider's callback would do for a web payment: pays the order. */
    synchronized String webPayDone(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            log("pay done unknown order " + orderId);
            return "Unknown order " + orderId + ".";
        }
        if (order.paid) {
            log("pay done order=" + orderId + " already paid");
            return "Order " + orderId + " is already paid.";
        }
        order.purchaseToken = "web-" + orderId;
        markPaid(order, "pay done", "web page");
        return "Order " + orderId + " is paid. Thank you!";
    }
}
