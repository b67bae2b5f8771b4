/*
 * STAND-IN (part of the backend stand-in, see BackendServer): the member plans and agreement text,
 * and orders for a plan. An order is only data (an Alipay order string and a WeChat pay order);
 * nothing is ever paid by it and this area never makes anyone a member.
 */
package com.quaratra.hbdigital.server;

import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PayApi implements BackendServer.Area {

    /** A plan as data.membershipplan[] carries it. */
    public static final class Plan {
        public final String packgeid;
        public final String package_name;
        public final String current_price;
        public final String original_price;

        Plan(String packgeid, String package_name, String current_price, String original_price) {
            this.packgeid = packgeid;
            this.package_name = package_name;
            this.current_price = current_price;
            this.original_price = original_price;
        }
    }

    /** An order made for a user and a plan; it stays unpaid. */
    public static final class Order {
        public final String orderNo;
        public final String packgeid;
        public final String chargetype;

        Order(String orderNo, String packgeid, String chargetype) {
            this.orderNo = orderNo;
            this.packgeid = packgeid;
            this.chargetype = chargetype;
        }
    }

    // The texts go through the app's unescapeJava: no '"', '\' or line breaks in them.
    private final List<Plan> plans = List.of(
            new Plan("1", "月度会员", "28", "38"),
            new Plan("2", "季度会员", "68", "98"),
            new Plan("3", "年度会员", "198", "298"));
    private final List<String> agreement = List.of(
            "1. 会员有效期内可直接使用全部AI工具，无需观看广告；",
            "2. 支付完成后会员即时生效；",
            "3. 会员为虚拟服务，开通后不支持退款。");

    private final Map<String, List<Order>> orders = new ConcurrentHashMap<>();
    private final AtomicInteger orderSeq = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(BackendServer server) {
        // NetConst.GETWAINFO ?test=1 -> data {membershipplan[], agreement[]}
        server.route("/api/getwainfo", req -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("membershipplan", plans);
            data.put("agreement", agreement);
            return Reply.ok(data);
        });
        // NetConst.GETPAYCS {token, packgeid, chargetype "1" Alipay | "3" WeChat} -> data PlayBean;
        // a token it does not know answers "10006" (the app logs in again)
        server.route("/api/getpaycs", req -> {
            User user;
            try {
                user = server.requireUser(req.param("token"));
            } catch (ApiError e) {
                throw new ApiError("10006", e.getMessage());
            }
            String packgeid = req.param("packgeid", "");
            Plan plan = plans.stream().filter(p -> p.packgeid.equals(packgeid)).findFirst()
                    .orElseThrow(() -> new ApiError("1", "请选择套餐"));
            String chargetype = req.param("chargetype", "");
            if (!chargetype.equals("1") && !chargetype.equals("3")) throw new ApiError("1", "请选择支付方式");

            Order order = new Order(String.format("HB%d%04d", System.currentTimeMillis(), orderSeq.incrementAndGet()),
                    plan.packgeid, chargetype);
            orders.computeIfAbsent(user.bid, b -> new CopyOnWriteArrayList<>()).add(order);

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("zfb_orderInfo", "out_trade_no=" + order.orderNo + "&total_amount=" + plan.current_price
                    + "&subject=" + plan.package_name);
            Map<String, String> wx = new LinkedHashMap<>();
            wx.put("appid", "wx0000000000000000");
            wx.put("partnerid", "0000000000");
            wx.put("prepayid", "wx" + order.orderNo);
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            wx.put("noncestr", hex(nonce));
            wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.put("packtab", "Sign=WXPay");
            // stands for the merchant's signature: a digest of the order's fields
            wx.put("sign", hex(MessageDigest.getInstance("SHA-256")
                    .digest(String.join("&", wx.values()).getBytes(StandardCharsets.UTF_8))).toUpperCase());
            data.put("wx_orderInfo", wx);
            return Reply.ok(data);
        });
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Test only: the orders made for this user. */
    public List<Order> orders(String bid) {
        return new ArrayList<>(orders.getOrDefault(bid, List.of()));
    }
}
