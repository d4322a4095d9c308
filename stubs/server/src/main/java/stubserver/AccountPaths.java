/*
 * Stand-in for the app's backend (stubs/server): the account paths the app's
 * cn.cydevex.module.account tasks post to (AccountApiPath), answered with the fields those
 * tasks read back: mid, token, pw, phone, loginident, member_info, ent.status, ent.ok, nonce; the
 * session refresh (uptoken), third-party login and the code exchange of WeChat's OAuth.
 * A verification code that would go out by SMS is written to the server's log instead.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import stubserver.Store.User;

final class AccountPaths {
    private AccountPaths() {
    }

    static void register(Map<String, Server.Handler> routes) {
        routes.put("/account/register_guest", r -> {
            User user = r.store.newUser(true);
            user.pw = r.store.randomHex(8);
            return Request.obj("mid", user.uid, "pw", user.pw, "token", r.store.login(user));
        });
        routes.put("/base/account/vcode/get", AccountPaths::sendCode);
        routes.put("/account/vcode/check", r -> Request.obj("ent", Request.obj("ok",
                r.need("code").equals(r.store.codes.get(codeKey(r, r.need("phone")))))));
        routes.put("/account/register", AccountPaths::register);
        routes.put("/account/login", r -> {
            User user = r.store.byPhone(r.body.optString("area"), r.need("phone"));
            if (user == null || !user.pw.equals(r.need("pw"))) {
                throw new Request.ApiError(-1, "手机号或密码错误");
            }
            return session(r, user).put("isneedbindphone", false);
        });
        routes.put("/account/reset_password", r -> {
            User user = r.store.byPhone(r.body.optString("area"), r.need("phone"));
            if (user == null) {
                throw new Request.ApiError(-1, "该手机号未注册");
            }
            useCode(r, r.need("phone"));
            user.pw = r.need("pw");
            return session(r, user);
        });
        routes.put("/account/up_password", r -> {
            User user = r.user();
            if (!r.body.optString("old_pw").equals(user.pw)) {
                throw new Request.ApiError(-1, "原密码错误");
            }
            user.pw = r.need("pw");
            return Request.obj("pw", user.pw);
        });
        routes.put("/account/update_phone", r -> {
            User user = r.user();
            String phone = r.need("phone");
            // An account without a password (a third-party login's) sets its first one here.
            String pw = user.pw.isEmpty() ? r.need("pw") : user.pw;
            if (!r.body.optString("pw").equals(pw)) {
                throw new Request.ApiError(-1, "密码错误");
            }
            if (r.store.byPhone(r.body.optString("area"), phone) != null) {
                throw new Request.ApiError(-1, "该手机号已注册");
            }
            useCode(r, phone);
            user.pw = pw;
            user.area = r.body.optString("area");
            user.phone = phone;
            user.guest = false;
            return Request.obj("phone", phone);
        });
        routes.put("/account/update_name", r -> {
            User user = r.user();
            user.name = r.need("name");
            return Request.obj("member_info", memberInfo(user));
        });
        routes.put("/account/update_birthday", r -> {
            User user = r.user();
            user.birthday = r.body.optLong("birthday");
            return Request.obj("member_info", memberInfo(user));
        });
        routes.put("/account/set_avatar", r -> {
            User user = r.user();
            user.avatar = AppPaths.save(r, r.file("image"), "jpg");
            return Request.obj("member_info", memberInfo(user));
        });
        routes.put("/account/userinfo", r ->
                Request.obj("userinfo", userInfo(r.store.user(r.body.optLong("owner")))));
        routes.put("/account/nonce_uptoken", r -> {
            User user = r.store.user(r.body.optLong("mid"));
            user.nonce = r.store.randomHex(8);
            return Request.obj("nonce", user.nonce);
        });
        // NonceAuthTask: key = md5(pw + nonce + mid) with the nonce just handed out; -11 logs out
        routes.put("/account/uptoken", r -> {
            User user = r.store.users.get(r.body.optLong("mid"));
            String nonce = user == null ? null : user.nonce;
            if (nonce == null || !nonce.equals(r.body.optString("nonce")) || !AppPaths.md5(
                    (user.pw + nonce + user.uid).getBytes(StandardCharsets.UTF_8)).equals(r.body.optString("key"))) {
                throw new Request.ApiError(-11, "请重新登录");
            }
            user.nonce = null;
            return session(r, user);
        });
        // LoginHelper: the openid and access token the platform's sign-in gave (wxAccessToken)
        routes.put("/account/thirdparty", r -> {
            String openId = r.need("openid");
            if (!openId.equals(r.store.accessTokens.get(r.need("access_token")))) {
                throw new Request.ApiError(-1, "授权已失效");
            }
            String thirdParty = r.body.optInt("type") + ":" + openId;
            User user = null;
            for (User known : r.store.users.values()) {
                if (thirdParty.equals(known.thirdParty)) {
                    user = known;
                }
            }
            if (user == null) {
                user = r.store.newUser(false);
                user.thirdParty = thirdParty;
                user.pw = "";
            }
            return session(r, user).put("isneedbindphone", user.phone.isEmpty());
        });
        // WechatQrLoginManager: the signature its QR login (WeChat's own service) starts with
        routes.put("/base/account/login/sdktsign", r -> {
            String nonce = r.store.randomHex(8);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            return Request.obj("ent", Request.obj("noncestr", nonce, "timestamp", timestamp, "signature",
                    AppPaths.md5((r.body.optString("appid") + nonce + timestamp).getBytes(StandardCharsets.UTF_8))));
        });
    }

    /**
     * Stands in for WeChat's OAuth code exchange (WeChatHelper.requestAccessToken, pointed here by
     * the app's environment switch): each code signs in the WeChat user it names and gives an
     * access token for /account/thirdparty. Answered as WeChat does, without the API envelope.
     */
    static JSONObject wxAccessToken(Store store, String code) {
        if (code == null || code.isEmpty()) {
            return Request.obj("errcode", 40029, "errmsg", "invalid code");
        }
        String openId = "o" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String token = store.randomHex(16);
        store.accessTokens.put(token, openId);
        return Request.obj("openid", openId, "access_token", token);
    }

    /** VerifyCodeTask: ent.status 1 would ask for a picture captcha; this server asks for none. */
    private static JSONObject sendCode(Request r) {
        String phone = r.need("phone");
        String vtype = r.need("vtype");
        boolean registered = r.store.byPhone(r.body.optString("area"), phone) != null;
        if (registered && ("register".equals(vtype) || "upphone".equals(vtype))) {
            throw new Request.ApiError(-1, "该手机号已注册");
        }
        if (!registered && "reset_passwd".equals(vtype)) {
            throw new Request.ApiError(-1, "该手机号未注册");
        }
        String code = r.store.randomDigits(6);
        r.store.codes.put(codeKey(r, phone), code);
        Server.LOG.info("vcode " + vtype + " +" + r.body.optString("area") + " " + phone + ": " + code);
        return Request.obj("ent", Request.obj("status", 0, "captchaid", 0, "captchaurl", ""));
    }

    private static JSONObject register(Request r) throws Exception {
        String area = r.body.optString("area");
        String phone = r.need("phone");
        if (r.store.byPhone(area, phone) != null) {
            throw new Request.ApiError(-1, "该手机号已注册");
        }
        String pw = r.need("pw");
        useCode(r, phone);
        // RegisterTask sends the guest's uid as mid: that account becomes the registered one
        User user = r.store.users.get(r.body.optLong("mid"));
        if (user == null || !user.guest) {
            user = r.store.newUser(false);
        }
        user.guest = false;
        user.area = area;
        user.phone = phone;
        user.pw = pw;
        user.name = r.body.optString("name");
        user.gender = r.body.optInt("gender");
        user.birthday = r.body.optLong("birthday");
        return session(r, user).put("pw", user.pw);
    }

    /** The codes of register and vcode/check come with "vtype"; the others use their own. */
    private static String codeKey(Request r, String phone) {
        String vtype = r.body.optString("vtype");
        if (r.path.equals("/account/register")) {
            vtype = "register";
        } else if (r.path.equals("/account/reset_password")) {
            vtype = "reset_passwd";
        } else if (r.path.equals("/account/update_phone")) {
            vtype = "upphone";
        }
        return vtype + "|" + r.body.optString("area") + "|" + phone;
    }

    private static void useCode(Request r, String phone) {
        String key = codeKey(r, phone);
        if (!r.body.optString("code").equals(r.store.codes.get(key))) {
            throw new Request.ApiError(-1, "验证码错误");
        }
        r.store.codes.remove(key);
    }

    private static JSONObject session(Request r, User user) {
        return Request.obj("mid", user.uid, "token", r.store.login(user), "phone", user.phone,
                "loginident", user.loginIdent, "member_info", memberInfo(user));
    }

    /** As AccountManagerImpl.updateFromJson reads it. */
    static JSONObject memberInfo(User user) {
        return Request.obj("name", user.name, "birthday", user.birthday, "avatar", user.avatar,
                "sign", user.sign, "gender", user.gender, "cate", 1);
    }

    /** As cn.cydevex.module.account.UserInfo.fromJson reads it. */
    static JSONObject userInfo(User user) {
        return Request.obj("id", user.uid, "name", user.name, "avatar", user.avatar,
                "origavatar", user.avatar, "gender", user.gender, "cate", 1, "sign", user.sign,
                "birthday", user.birthday);
    }
}
