// Stand-in for the app's login and user hosts: the account routes (UserHttpProtocol, BusinessHttpProtocol's login calls).
package yourpet.server;

import com.google.gson.JsonObject;

import callara.client.android.library.http.gpb.FYPB.CHECKSMSCODE_REQ;
import callara.client.android.library.http.gpb.FYPB.GETSMSCODE_REQ;
import callara.client.android.library.http.gpb.FYPB.LOGIN_REQ;
import callara.client.android.library.http.gpb.FYPB.REGISTR_REQ;

import yourpet.server.AppServer.Refusal;

/** Sign-up with an SMS code, login, logout and password reset; the version and launch configuration from the settings table (data/account.json). */
class AccountRoutes {
    private final AppServer server;

    AccountRoutes(AppServer server) {
        this.server = server;
        server.route("/login/checkVersion", (request, param) -> server.find("settings", "name", "version"));
        server.route("/login/getConfigure", (request, param) -> server.find("settings", "name", "configure"));
        server.route("/login/getSmsCode", (request, param) -> {
            GETSMSCODE_REQ req = request.getGetSmsReq();
            boolean registered = server.find("accounts", "name", req.getMobile()) != null;
            if (req.getType() == 1 && registered) {
                throw new Refusal(4104, "手机号码已被注册");
            } else if (req.getType() == 2 && !registered) {
                throw new Refusal(4105, "该手机号码尚未注册");
            }
            server.remove("sms", server.find("sms", "mobile", req.getMobile()));
            server.insert("sms", server.record("mobile", req.getMobile(), "type", req.getType(), "code", String.format("%04d", server.mRandom.nextInt(10000))));
            return new JsonObject();
        });
        server.route("/login/checkSmsCode", (request, param) -> {
            CHECKSMSCODE_REQ req = request.getCheckSmsReq();
            checkCode(req.getMobile(), req.getType(), req.getVerifyCode());
            return null;
        });
        server.route("/login/reg", (request, param) -> {
            REGISTR_REQ req = request.getRegistrReq();
            if (server.find("accounts", "name", req.getName()) != null) {
                throw new Refusal(req.getType() == 1 ? 4104 : 4100, "帐号已经注册");
            }
            if (req.getType() == 1) {
                checkCode(req.getName(), 1, req.getVerifyCode());
                server.remove("sms", server.find("sms", "mobile", req.getName()));
            }
            long uid = server.nextId();
            server.insert("users", server.record("uid", uid, "nickName", param.get("nickName"), "icon", param.get("icon"),
                    "gender", param.get("gender"), "cityId", param.get("city"), "address", param.get("address"), "level", 1));
            server.insert("accounts", server.record("uid", uid, "type", req.getType(), "name", req.getName(),
                    "password", req.getPassword(), "countryCode", req.getCountryCode()));
            return device(server.session(uid), param);
        });
        server.route("/login/login", (request, param) -> {
            LOGIN_REQ req = request.getLoginReq();
            JsonObject account = server.find("accounts", "name", req.getName());
            if (account == null) {
                throw new Refusal(4101, "帐号未注册");
            } else if (!account.get("password").getAsString().equals(req.getPassword())) {
                throw new Refusal(4102, "密码错误");
            }
            return device(server.session(account.get("uid").getAsLong()), param);
        });
        server.route("/login/logout", (request, param) -> {
            server.remove("sessions", server.find("sessions", "sessionId", request.getCommonReq().getClientInfo().getSessionId()));
            return null;
        });
        server.route("/login/resetPassword", (request, param) -> {
            String mobile = param.get("mobile").getAsString();
            JsonObject account = server.find("accounts", "name", mobile);
            if (account == null) {
                throw new Refusal(4105, "该手机号码尚未注册");
            }
            checkCode(mobile, 2, param.get("verifyCode").getAsString());
            server.remove("sms", server.find("sms", "mobile", mobile));
            account.add("password", param.get("password"));
            return null;
        });
    }

    /** The session keeps the phone's installation id (sysMac), with which the store's pages check their sign. */
    private JsonObject device(JsonObject login, JsonObject param) {
        server.find("sessions", "sessionId", login.get("sessionId")).add("deviceId", param.get("sysMac"));
        return login;
    }

    private void checkCode(String mobile, int type, String code) throws Refusal {
        JsonObject sms = server.find("sms", "mobile", mobile);
        if (sms == null || sms.get("type").getAsInt() != type || !sms.get("code").getAsString().equals(code)) {
            throw new Refusal(4106, "验证码错误");
        }
    }
}
