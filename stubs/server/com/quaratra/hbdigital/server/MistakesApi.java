/*
 * STAND-IN (part of the backend stand-in, see BackendServer): photo question search (the text of
 * the picture is read by Debian's tesseract) and each user's own mistakes collection.
 */
package com.quaratra.hbdigital.server;

import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MistakesApi implements BackendServer.Area {

    /** One saved question (CTXQ's data.question; the list shows qid, question_text, question_image, created_at). */
    public static final class Mistake {
        public String qid;
        public String question_text;
        public String correct_answer;
        public String error_analysis = "";
        public String question_image;
        public String created_at;
    }

    /** Each user's mistakes by bid, newest first. */
    private final Map<String, List<Mistake>> mistakes = new ConcurrentHashMap<>();
    private final AtomicInteger nextQid = new AtomicInteger(1);

    @Override
    public void register(BackendServer server) {
        // NetConst.PZST {token, image (base64)} -> data.result_info[] (the lines tesseract reads).
        // The app unescapes the reply, so the lines carry no '"' or '\'.
        server.route("/api/pzst", req -> {
            server.requireUser(req.param("token"));
            String image = req.param("image", "");
            if (image.isEmpty()) throw new ApiError("1", "请上传图片");
            List<String> lines = readText(Base64.getMimeDecoder().decode(image));
            if (lines.isEmpty()) throw new ApiError("1", "未识别到题目，请重新拍摄");
            return Reply.ok(Map.of("result_info", lines));
        });
        // NetConst.ADDTK {token, question_text, correct_answer, question_image (base64 or its url)}
        // adds; with qid (and error_analysis) it updates that mistake.
        server.route("/api/addtk", req -> {
            User user = server.requireUser(req.param("token"));
            String qid = req.param("qid", "");
            String image = req.param("question_image", "");
            if (!image.isEmpty() && !image.startsWith("http")) {
                image = server.storeFile("question.jpg", Base64.getMimeDecoder().decode(image));
            }
            synchronized (this) {
                Mistake m;
                if (qid.isEmpty()) {
                    m = new Mistake();
                    m.qid = String.valueOf(nextQid.getAndIncrement());
                    m.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    listOf(user).add(0, m);
                } else {
                    m = find(user, qid);
                }
                m.question_text = req.param("question_text", "");
                m.correct_answer = req.param("correct_answer", "");
                m.error_analysis = req.param("error_analysis", m.error_analysis);
                m.question_image = image;
                return Reply.ok(Map.of("qid", m.qid));
            }
        });
        // NetConst.CTLIST {token, pagesize, pageno} -> data.list[]
        server.route("/api/ctlist", req -> {
            User user = server.requireUser(req.param("token"));
            synchronized (this) {
                return Reply.ok(Map.of("list", BackendServer.page(listOf(user), req)));
            }
        });
        // NetConst.CTXQ {token, qid} -> data.question
        server.route("/api/ctxq", req -> {
            User user = server.requireUser(req.param("token"));
            synchronized (this) {
                return Reply.ok(Map.of("question", find(user, req.param("qid", ""))));
            }
        });
        // NetConst.DELECTCT {token, qidstr ("1" or "1,2,3")}
        server.route("/api/delectct", req -> {
            User user = server.requireUser(req.param("token"));
            List<String> qids = Arrays.asList(req.param("qidstr", "").split(","));
            synchronized (this) {
                if (!listOf(user).removeIf(m -> qids.contains(m.qid))) {
                    throw new ApiError("1", "错题不存在");
                }
            }
            return Reply.ok(null);
        });
    }

    private List<Mistake> listOf(User user) {
        return mistakes.computeIfAbsent(user.bid, b -> new ArrayList<>());
    }

    private Mistake find(User user, String qid) {
        for (Mistake m : listOf(user)) {
            if (m.qid.equals(qid)) return m;
        }
        throw new ApiError("1", "错题不存在");
    }

    /** The non-empty lines that `tesseract in stdout` reads in the picture. */
    private static List<String> readText(byte[] picture) throws IOException, InterruptedException {
        Path in = Files.createTempFile("pzst", ".img");
        try {
            Files.write(in, picture);
            Process p = new ProcessBuilder("tesseract", in.toString(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroy();
            List<String> lines = new ArrayList<>();
            for (String line : out.split("\n")) {
                line = line.replace("\"", "").replace("\\", "").trim();
                if (!line.isEmpty()) lines.add(line);
            }
            return lines;
        } finally {
            Files.deleteIfExists(in);
        }
    }

    /** Test only: the user's mistakes, newest first. */
    public synchronized List<Mistake> of(User user) {
        return new ArrayList<>(listOf(user));
    }
}
