/*
 * STAND-IN (part of the backend stand-in, see BackendServer): the video-ad switch that the start
 * reads, and the My tab's pages: the published app version and its update package, the feedback pictures and reports (kept per user), and
 * closing an account.
 */
package com.quaratra.hbdigital.server;

import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.User;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyApi implements BackendServer.Area {
    /** The published Android version (the app as built is versionCode 1, "1.0.0"). */
    private volatile String version = "1.0.1";
    private volatile int versionnum = 2;

    /** One report of ReportSuggestions. */
    public static final class Feedback {
        public final String contact, content;
        public final List<String> imgs;

        Feedback(String contact, String content, List<String> imgs) {
            this.contact = contact;
            this.content = content;
            this.imgs = imgs;
        }
    }

    private final Map<String, List<Feedback>> feedback = new ConcurrentHashMap<>();

    @Override
    public void register(BackendServer server) {
        // NetConst.GETISYC -> data.isyc: video ads are on (the member tab sells "no ads")
        server.route("/api/getisyc", req -> Reply.ok(Map.of("isyc", "true")));
        // NetConst.GETVERSION ?appchannel=&platform=Android -> data.appInfo.androidApp
        server.route("/api/getversion", req -> Reply.ok(Map.of("appInfo", Map.of("androidApp", Map.of(
                "version", version,
                "versionnum", versionnum,
                "changeLog", "版本 " + version + "：问题修复与体验优化",
                "download", server.url() + "/download/update.apk")))));
        // The update package that androidApp.download names. STAND-IN: a placeholder file of the
        // stand-in server, not an installable APK (there is no build of a newer app to serve).
        server.route("/download/update.apk", req -> Reply.raw("application/vnd.android.package-archive", updatePackage()));
        // NetConst.UPDATELOGO {token, base64} -> data.imgurl (a feedback picture)
        server.route("/api/updatelogo", req -> {
            server.requireUser(req.param("token"));
            byte[] bytes = Base64.getMimeDecoder().decode(req.param("base64", ""));
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            if (type == null || !type.startsWith("image/")) throw new ApiError("1", "请上传图片");
            return Reply.ok(Map.of("imgurl", server.storeFile("img." + type.substring(6), bytes)));
        });
        // NetConst.GETJBJY {token, contact, content, imgs (comma-joined urls)}
        server.route("/api/getjbjy", req -> {
            User user = server.requireUser(req.param("token"));
            String imgs = req.param("imgs", "");
            feedback.computeIfAbsent(user.bid, k -> new ArrayList<>()).add(new Feedback(req.param("contact", ""),
                    req.param("content", ""), imgs.isEmpty() ? List.of() : Arrays.asList(imgs.split(","))));
            return Reply.ok(null);
        });
        // NetConst.ZXZH {token}: closes the account; its reports are dropped
        server.route("/api/zxzh", req -> {
            User user = server.requireUser(req.param("token"));
            server.closeUser(user);
            feedback.remove(user.bid);
            return Reply.ok(null);
        });
    }

    private static byte[] updatePackage() {
        String line = "STAND-IN update package of the backend stand-in (not an APK)\n";
        return line.repeat(64 * 1024 / line.length()).getBytes(StandardCharsets.UTF_8);
    }

    /** Test only: publishes another version. */
    public void publish(String version, int versionnum) {
        this.version = version;
        this.versionnum = versionnum;
    }

    /** Test only: the user's reports. */
    public List<Feedback> feedback(String bid) {
        return feedback.getOrDefault(bid, List.of());
    }

    /** Test only: the stand-in update package. */
    public byte[] updatePackageBytes() {
        return updatePackage();
    }
}
