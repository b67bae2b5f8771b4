/*
 * STAND-IN (part of the backend stand-in, see BackendServer): the AI tools. The tool catalogue and
 * each tool's parameters (data this server ships), AI tasks (the text is a plain stand-in for the
 * AI, made from the request's values and its draft number, handed out in chunks over a few polls;
 * pause), the
 * user's creation records (their own tasks, which they may delete), and the first-open device report.
 */
package com.quaratra.hbdigital.server;

import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.User;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public class AiApi implements BackendServer.Area {
    /** Chunks of text one poll hands out beyond what the task had produced before. */
    static final int CHUNKS_PER_POLL = 4;
    /** Characters in one chunk. */
    static final int CHUNK_CHARS = 12;

    /** A tool of the catalogue (GETAPPMODULE data.list[]). */
    static final class Tool {
        final String template_type;
        final String template_name;
        final String toolcate;
        final String cate;        // remengonju | shiyonggonju
        final int color;
        final List<Param> params;

        Tool(String type, String name, String toolcate, String cate, int color, Param... params) {
            this.template_type = type;
            this.template_name = name;
            this.toolcate = toolcate;
            this.cate = cate;
            this.color = color;
            this.params = List.of(params);
        }
    }

    /** A tool's parameter (GETMBINFO data.paramlist[]). */
    static final class Param {
        final String param_type;
        final String param_key;
        final String param_name;
        final String placeholder;
        final List<String> placeolderarr;

        Param(String type, String key, String name, String placeholder, String... options) {
            this.param_type = type;
            this.param_key = key;
            this.param_name = name;
            this.placeholder = placeholder;
            this.placeolderarr = List.of(options);
        }
    }

    static final List<Tool> TOOLS = List.of(
            new Tool("zuowenxiezuo", "作文写作", "1", "remengonju", 0x5B8DEF,
                    new Param("other", "zwzt", "主题", "请输入作文主题，如：我的家乡"),
                    new Param("select", "zwwt", "文体", "", "记叙文", "议论文", "说明文"),
                    new Param("length", "zwzs", "字数", "请输入字数，如：800")),
            new Tool("gongzuozongjie", "工作总结", "1", "remengonju", 0x34B37A,
                    new Param("other", "gzzt", "主题", "请输入总结的主题，如：第三季度工作"),
                    new Param("select", "gzzq", "周期", "", "周报", "月报", "年终总结"),
                    new Param("other", "gznr", "主要内容", "请输入做过的主要工作"),
                    new Param("length", "gzzs", "字数", "请输入字数，如：500")),
            new Tool("wenjianzhuanhuan", "文件格式转换", "3", "remengonju", 0xE8914A),
            new Tool("xiaohongshuwenan", "小红书文案", "1", "remengonju", 0xE0505B,
                    new Param("other", "xhszt", "主题", "请输入文案主题，如：周末露营"),
                    new Param("select", "xhsfg", "风格", "", "活泼", "种草", "干货")),
            new Tool("yanjianggao", "演讲稿", "1", "shiyonggonju", 0x8E6BD8,
                    new Param("other", "yjzt", "主题", "请输入演讲主题"),
                    new Param("select", "yjcj", "场合", "", "开学典礼", "年会", "竞聘")),
            new Tool("shipinjiaoben", "短视频脚本", "1", "shiyonggonju", 0x2FA5B8,
                    new Param("other", "spzt", "主题", "请输入视频主题"),
                    new Param("select", "spsc", "时长", "", "30秒", "1分钟", "3分钟"),
                    new Param("length", "spzs", "字数", "请输入字数，如：300")));

    /** Task types that are not tools of the catalogue but are sent by screens of their own. */
    static final Map<String, String> OTHER_TYPES = Map.of(
            "tscsjq", "提示词生成",
            "paizhaosoutidaan", "拍照搜题");

    /** One AI task; also the user's creation record. */
    static final class Task {
        final String id;
        final String bid;
        final String template_type;
        /** The request without the token (the same request again makes a new draft). */
        final String request;
        final List<String> chunks;
        /** Chunks produced so far (what polls may hand out). */
        int produced;
        /** Chunks in all (lowered by a pause). */
        int total;

        Task(String id, String bid, String type, String request, List<String> chunks) {
            this.id = id;
            this.bid = bid;
            this.template_type = type;
            this.request = request;
            this.chunks = chunks;
            this.total = chunks.size();
        }

        synchronized String text() {
            return String.join("", chunks.subList(0, total));
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /** Every task in creation order (records are listed newest first). */
    private final List<Task> order = new ArrayList<>();
    private final AtomicInteger nextTask = new AtomicInteger(1);
    private final List<Map<String, String>> deviceReports = new ArrayList<>();
    private final Map<String, String> images = new ConcurrentHashMap<>();

    @Override
    public void register(BackendServer server) {
        // NetConst.ONEADDDATE {version, appchannel, android_id, oaid, imei}: the first-open report
        server.route("/api/oneadddate", req -> {
            Map<String, String> report = new LinkedHashMap<>();
            for (String k : new String[]{"version", "appchannel", "android_id", "oaid", "imei"}) {
                report.put(k, req.param(k, ""));
            }
            synchronized (deviceReports) {
                deviceReports.add(report);
            }
            return Reply.ok(null);
        });
        // NetConst.GETAPPMODULE {cate_type} -> data.list[] {image, template_name, toolcate, template_type}
        server.route("/api/getappmodule", req -> {
            String cate = req.param("cate_type", "");
            List<Map<String, String>> list = new ArrayList<>();
            for (Tool t : TOOLS) {
                if (!t.cate.equals(cate)) continue;
                Map<String, String> m = new LinkedHashMap<>();
                m.put("image", image(server, t));
                m.put("template_name", t.template_name);
                m.put("toolcate", t.toolcate);
                m.put("template_type", t.template_type);
                list.add(m);
            }
            return Reply.ok(Map.of("list", list));
        });
        // NetConst.GETMBINFO {template_type} -> data.paramlist[]
        server.route("/api/getmbinfo", req -> {
            Tool t = tool(req.param("template_type", ""));
            if (t == null || !t.toolcate.equals("1")) throw new ApiError("1", "模板不存在");
            return Reply.ok(Map.of("paramlist", t.params));
        });
        // NetConst.GETAI {token, template_type, ...the tool's params} -> top-level taskid
        server.route("/api/getai", req -> {
            User user = server.requireUser(req.param("token"));
            String type = req.param("template_type", "");
            JsonObject request = req.json().deepCopy();
            request.remove("token");
            String id = "T" + nextTask.getAndIncrement();
            synchronized (order) {
                int draft = 1;
                for (Task t : order) {
                    if (t.bid.equals(user.bid) && t.request.equals(request.toString())) draft++;
                }
                Task task = new Task(id, user.bid, type, request.toString(), chunk(compose(type, req, draft)));
                tasks.put(id, task);
                order.add(task);
            }
            return Reply.ok(null).with("taskid", id);
        });
        // NetConst.GETSCJG ?token=&taskid=&lenth= -> data = chunks after lenth, top-level finished "0"/"1"
        server.route("/api/getscjg", req -> {
            Task task = task(server, req);
            int from = Math.max(0, req.intParam("lenth", 0));
            List<String> out;
            boolean done;
            synchronized (task) {
                task.produced = Math.min(task.total, task.produced + CHUNKS_PER_POLL);
                out = from < task.produced ? new ArrayList<>(task.chunks.subList(from, task.produced)) : new ArrayList<>();
                done = task.produced >= task.total;
            }
            return Reply.ok(out).with("finished", done ? "1" : "0");
        });
        // NetConst.GETZTAI ?token=&taskid=&lenth=: pause; the task ends with what it has produced
        server.route("/api/getztai", req -> {
            Task task = task(server, req);
            synchronized (task) {
                task.total = task.produced;
            }
            return Reply.ok(null);
        });
        // NetConst.CZFL {token} -> data.list[] {template_name, template_type}: the kinds of the user's tasks
        server.route("/api/czfl", req -> {
            User user = server.requireUser(req.param("token"));
            Map<String, Map<String, String>> kinds = new LinkedHashMap<>();
            for (Task t : records(user.bid, "")) {
                kinds.computeIfAbsent(t.template_type, k -> {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("template_name", typeName(k));
                    m.put("template_type", k);
                    return m;
                });
            }
            return Reply.ok(Map.of("list", new ArrayList<>(kinds.values())));
        });
        // NetConst.CZJLLIST {token, pagesize, template_type, pageno} -> data.list[] {id, template_res}
        server.route("/api/czjllist", req -> {
            User user = server.requireUser(req.param("token"));
            List<Map<String, String>> list = new ArrayList<>();
            for (Task t : BackendServer.page(records(user.bid, req.param("template_type", "")), req)) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("id", t.id);
                m.put("template_res", t.text());
                list.add(m);
            }
            return Reply.ok(Map.of("list", list));
        });
        // NetConst.DELECTCZJL {token, idstr (comma-joined ids)}: deletes those of the user's own records
        server.route("/api/delectczjl", req -> {
            User user = server.requireUser(req.param("token"));
            List<String> ids = Arrays.asList(req.param("idstr", "").split(","));
            Predicate<Task> chosen = t -> t.bid.equals(user.bid) && ids.contains(t.id);
            synchronized (order) {
                if (!order.removeIf(chosen)) {
                    throw new ApiError("1", "记录不存在");
                }
            }
            tasks.values().removeIf(chosen);
            return Reply.ok(null).with("msg", "删除成功");
        });
    }

    private static Tool tool(String type) {
        for (Tool t : TOOLS) {
            if (t.template_type.equals(type)) return t;
        }
        return null;
    }

    private static String typeName(String type) {
        Tool t = tool(type);
        return t != null ? t.template_name : OTHER_TYPES.getOrDefault(type, type);
    }

    private Task task(BackendServer server, BackendServer.Req req) {
        User user = server.requireUser(req.param("token"));
        Task task = tasks.get(req.param("taskid", ""));
        if (task == null || !task.bid.equals(user.bid)) throw new ApiError("1", "任务不存在");
        return task;
    }

    /** The user's tasks of that kind ("" = all), newest first. */
    private List<Task> records(String bid, String type) {
        List<Task> out = new ArrayList<>();
        synchronized (order) {
            for (int i = order.size() - 1; i >= 0; i--) {
                Task t = order.get(i);
                if (t.bid.equals(bid) && (type.isEmpty() || t.template_type.equals(type))) out.add(t);
            }
        }
        return out;
    }

    /** A value as the text may carry it: no quotes or backslashes (some screens unescape the reply). */
    private static String clean(String v) {
        return v == null ? "" : v.replace("\"", "").replace("\\", "").trim();
    }

    /** The stand-in text of a task, woven from the request's values. */
    static String compose(String type, BackendServer.Req req, int draft) {
        if (type.equals("tscsjq")) {
            String role = clean(req.param("tscsjqrnss"));
            String what = clean(req.param("tscsjqnyzsm"));
            String need = clean(req.param("tscsjqrwyq"));
            if (role.isEmpty() || what.isEmpty() || need.isEmpty()) throw new ApiError("1", "请把角色、任务和要求填写完整");
            return "你是一名" + role + "。现在请你" + what + "。\n"
                    + "要求：" + need + "。\n"
                    + "请先说明你对任务的理解，再分步骤给出结果；每一步都要写清楚依据，最后用三句话总结要点。\n"
                    + "（第" + draft + "稿。以上提示词由本地服务器按你填写的角色、任务和要求拼成，用来代替AI的回答。）";
        }
        if (type.equals("paizhaosoutidaan")) {
            String questions = clean(req.param("questions"));
            if (questions.isEmpty()) throw new ApiError("1", "没有识别到题目");
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (String line : questions.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                n++;
                sb.append("第").append(n).append("题：").append(line).append("\n")
                        .append("思路：先找出题中给出的条件（").append(line.length() > 10 ? line.substring(0, 10) + "……" : line)
                        .append("），再按题目所问一步步推出结果。\n");
            }
            sb.append("（共").append(n).append("道题，第").append(draft).append("稿。以上解答由本地服务器按识别出的题目拼成，用来代替AI的回答。）");
            return sb.toString();
        }
        Tool tool = tool(type);
        if (tool == null || !tool.toolcate.equals("1")) throw new ApiError("1", "模板不存在");
        StringBuilder sb = new StringBuilder();
        String subject = "";
        List<String> parts = new ArrayList<>();
        for (Param p : tool.params) {
            String v = clean(req.param(p.param_key));
            if (v.isEmpty()) throw new ApiError("1", "请填写" + p.param_name);
            if (p.param_name.equals("主题")) subject = v;
            parts.add(p.param_name + "为" + v);
        }
        sb.append("《").append(subject.isEmpty() ? tool.template_name : subject).append("》\n");
        sb.append("这是一篇").append(tool.template_name).append("，").append(String.join("，", parts)).append("。\n");
        for (Param p : tool.params) {
            String v = clean(req.param(p.param_key));
            if (p.param_type.equals("length")) {
                sb.append("全文按").append(v).append("字左右安排篇幅，开头点题，中间展开，结尾收束。\n");
            } else if (p.param_type.equals("select")) {
                sb.append("写法上取").append(v).append("的路子，语气和结构都照它来。\n");
            } else {
                sb.append("围绕").append(v).append("，先讲清它是什么，再讲它为什么重要，最后讲接下来怎么做。\n");
            }
        }
        sb.append("（第").append(draft).append("稿。以上内容由本地服务器按你填写的参数拼成，用来代替AI的回答。）");
        return sb.toString();
    }

    /** The text cut into chunks of CHUNK_CHARS characters. */
    static List<String> chunk(String text) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i += CHUNK_CHARS) {
            out.add(text.substring(i, Math.min(text.length(), i + CHUNK_CHARS)));
        }
        return out;
    }

    /** A tool's icon: a square of its colour, stored once and served at /files/. */
    private String image(BackendServer server, Tool t) throws IOException {
        String url = images.get(t.template_type);
        if (url != null) return url;
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(t.color));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        url = server.storeFile(t.template_type + ".png", out.toByteArray());
        images.put(t.template_type, url);
        return url;
    }

    /** Test only: the first-open reports received. */
    public List<Map<String, String>> deviceReports() {
        synchronized (deviceReports) {
            return new ArrayList<>(deviceReports);
        }
    }

    /** Test only: a task's whole text (as far as it goes), or null. */
    public String taskText(String taskid) {
        Task t = tasks.get(taskid);
        return t == null ? null : t.text();
    }
}
