/*
 * STAND-IN (part of the backend stand-in, see BackendServer): log in with a phone number and a
 * code, the user's profile, and the agreement pages.
 */
package com.quaratra.hbdigital.server;

import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.User;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserApi implements BackendServer.Area {
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(BackendServer server) {
        // NetConst.FSYZM {phone}: the code stands for an SMS and is printed on the console
        server.route("/api/fsyzm", req -> {
            String phone = req.param("phone", "");
            if (phone.isEmpty()) throw new ApiError("1", "请输入手机号");
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(phone, code);
            System.out.println("[短信] " + phone + " 的验证码: " + code);
            return Reply.ok(null);
        });
        // NetConst.YZMDL {phone, code} -> data.token
        server.route("/api/yzmdl", req -> {
            String phone = req.param("phone", "");
            String code = req.param("code", "");
            if (code.isEmpty() || !code.equals(codes.get(phone))) throw new ApiError("1", "验证码错误");
            codes.remove(phone);
            return Reply.ok(Map.of("token", server.login(phone)));
        });
        // NetConst.GETUSERINFO ?token= -> data.userinfo {cover, nickname, bid, viptype, vipovertime}
        server.route("/api/getuserinfo", req -> {
            User user = server.requireUser(req.param("token"));
            return Reply.ok(Map.of("userinfo", user));
        });
        // NetConst.HYXY / YSXY / YHXY, opened in WebViewActivity
        server.route("/page/hyxy", req -> Reply.html("会员协议", "<p>会员服务的条款（本地服务器的占位文本）。</p>"));
        server.route("/page/ysxy", req -> Reply.html("隐私协议", "<p>隐私政策（本地服务器的占位文本）。</p>"));
        server.route("/page/yhxy", req -> Reply.html("用户协议", "<p>用户协议（本地服务器的占位文本）。</p>"));
    }

    /** Test only: the last code sent to this phone and not yet used. */
    public String lastCode(String phone) {
        return codes.get(phone);
    }
}
