/* STAND-IN (part of the backend stand-in, see BackendServer): PPT generation. Outlines from pasted
 * text (CWBSCDG) or from an uploaded document (WDSCDG, its text read with PDFBox / POI), the template
 * catalogue it ships (GETPPTMBLIST, filtered by industry/style/colour, with a preview image each),
 * PPTs built for real with Apache POI from a topic (GETZT) or an outline (DGSCPPT) on a background
 * thread (GETPPTJG: "pending" -> "done" / "build_failed"; the file is served for download), and the
 * user's PPT list and delete (MYPPTLIST, DELECTPPT). The outline of a text or topic stands for the
 * AI's work: it is computed from the request (sentences grouped into chapters), not a fixed answer. */
package com.quaratra.hbdigital.server;

import com.google.gson.JsonParseException;
import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.User;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PptApi implements BackendServer.Area {

    // The filter values SelectTemplate offers (besides industry "全部").
    static final String[] INDUSTRIES = {"科技互联网", "教育培训", "政务", "学院", "电子商务", "金融战略",
            "法律", "医疗健康", "文旅体育", "艺术广告", "游戏娱乐", "人力资源"};
    static final String[] STYLES = {"简约", "卡通", "商务", "创意", "国风", "清新", "扁平", "插画", "节日"};
    static final String[] COLORS = {"蓝色", "绿色", "红色", "紫色", "黑色", "灰色", "黄色", "粉色", "橙色"};
    static final int[] RGB = {0x3172ED, 0x2E9E5B, 0xD93A3A, 0x7B4BD6, 0x222222, 0x8A8A8A, 0xE8B21A, 0xF07FA8, 0xF08A24};

    /** One template of the catalogue: one per industry, style and colour. */
    public static final class Template {
        public final String id;
        public final String industry;
        public final String style;
        public final String color;
        final int styleIndex;
        final Color rgb;

        Template(String id, int i, int s, int c) {
            this.id = id;
            this.industry = INDUSTRIES[i];
            this.style = STYLES[s];
            this.color = COLORS[c];
            this.styleIndex = s;
            this.rgb = new Color(RGB[c]);
        }
    }

    /** A PPT of a user. status: "pending" while it is built, then "done" (url set) or "build_failed". */
    public static final class Ppt {
        public final String pptsid;
        public final String owner;
        public final String title;
        public volatile String status = "pending";
        public volatile String url = "";
        public volatile Path file;

        Ppt(String pptsid, String owner, String title) {
            this.pptsid = pptsid;
            this.owner = owner;
            this.title = title;
        }
    }

    /** The outline as the app sends and reads it (WbGenerateBean's outline). */
    public static final class Outline {
        public String title;
        public String subTitle;
        public List<Chapter> chapters = new ArrayList<>();
    }

    public static final class Chapter {
        public String chapterTitle;
        public List<Item> chapterContents = new ArrayList<>();
    }

    public static final class Item {
        public String chapterTitle;

        Item(String chapterTitle) {
            this.chapterTitle = chapterTitle;
        }
    }

    private final List<Template> templates = new ArrayList<>();
    private final Map<String, Ppt> ppts = new ConcurrentHashMap<>();
    private final List<String> order = new ArrayList<>();
    private final AtomicInteger seq = new AtomicInteger();
    private final ExecutorService builder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ppt-builder");
        t.setDaemon(true);
        return t;
    });
    private BackendServer server;

    public PptApi() {
        for (int i = 0; i < INDUSTRIES.length; i++) {
            for (int s = 0; s < STYLES.length; s++) {
                for (int c = 0; c < COLORS.length; c++) {
                    templates.add(new Template(String.format(Locale.ROOT, "mb%03d", templates.size() + 1), i, s, c));
                }
            }
        }
    }

    @Override
    public void register(BackendServer server) {
        this.server = server;

        // NetConst.CWBSCDG {token, query} -> data {dagangsid, outline}
        server.route("/api/cwbscdg", req -> {
            server.requireUser(req.param("token"));
            String query = req.param("query", "").trim();
            if (query.isEmpty()) throw new ApiError("1", "请输入文本内容");
            return Reply.ok(outlineReply(outlineOfText(query, "根据文本生成")));
        });

        // NetConst.WDSCDG {token, fileurl} (an ADDFJ upload) -> data {dagangsid, outline}
        server.route("/api/wdscdg", req -> {
            server.requireUser(req.param("token"));
            Path file = server.localFile(req.param("fileurl"));
            if (file == null) throw new ApiError("1", "文档不存在，请重新上传");
            String text;
            try {
                text = documentText(file).trim();
            } catch (Exception e) {
                throw new ApiError("1", "文档无法读取");
            }
            if (text.isEmpty()) throw new ApiError("1", "文档中没有可用的文字");
            return Reply.ok(outlineReply(outlineOfText(text, "根据上传的文档生成")));
        });

        // NetConst.GETPPTMBLIST {token, pagesize, pageno, industry, style, color} -> data.list[{templateIndexId, image}]
        server.route("/api/getpptmblist", req -> {
            server.requireUser(req.param("token"));
            String industry = req.param("industry", "全部");
            String style = req.param("style", "");
            String color = req.param("color", "");
            List<Template> found = new ArrayList<>();
            for (Template t : templates) {
                if (("全部".equals(industry) || t.industry.equals(industry)) && t.style.equals(style) && t.color.equals(color)) {
                    found.add(t);
                }
            }
            List<Map<String, String>> list = new ArrayList<>();
            for (Template t : BackendServer.page(found, req)) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("templateIndexId", t.id);
                row.put("image", server.url() + "/pptmb/image?id=" + t.id);
                list.add(row);
            }
            return Reply.ok(Map.of("list", list));
        });

        // a template's preview image (the "image" of GETPPTMBLIST)
        server.route("/pptmb/image", req -> Reply.raw("image/png", preview(template(req.param("id")))));

        // NetConst.GETZT {token, query, templateIndexId} -> data.pptsid
        server.route("/api/getzt", req -> {
            User user = server.requireUser(req.param("token"));
            String query = req.param("query", "").trim();
            if (query.isEmpty()) throw new ApiError("1", "请输入主题");
            return Reply.ok(Map.of("pptsid", fromTopic(user, query, req.param("templateIndexId"))));
        });

        // NetConst.DGSCPPT {token, outline (JSON text), templateIndexId, dagangsid} -> data.pptsid
        server.route("/api/dgscppt", req -> {
            User user = server.requireUser(req.param("token"));
            Template template = template(req.param("templateIndexId"));
            Outline outline;
            try {
                outline = BackendServer.GSON.fromJson(req.param("outline", ""), Outline.class);
            } catch (JsonParseException e) {
                outline = null;
            }
            if (outline == null || outline.title == null || outline.chapters == null) {
                throw new ApiError("1", "大纲不完整，请重新生成");
            }
            return Reply.ok(Map.of("pptsid", build(user, outline, template).pptsid));
        });

        // NetConst.GETPPTJG {token, pptsid} -> data {pptStatus, pptUrl}
        server.route("/api/getpptjg", req -> {
            Ppt ppt = own(server.requireUser(req.param("token")), req.param("pptsid"));
            if (ppt == null) throw new ApiError("1", "PPT不存在");
            return Reply.ok(Map.of("pptStatus", ppt.status, "pptUrl", ppt.url));
        });

        // NetConst.MYPPTLIST {token, pagesize, pageno} -> data.list[{pptsid, title, ppturl}], newest first
        server.route("/api/mypptlist", req -> {
            User user = server.requireUser(req.param("token"));
            List<Ppt> mine = new ArrayList<>();
            synchronized (order) {
                for (int i = order.size() - 1; i >= 0; i--) {
                    Ppt p = ppts.get(order.get(i));
                    if (p != null && p.owner.equals(user.bid)) mine.add(p);
                }
            }
            List<Map<String, String>> list = new ArrayList<>();
            for (Ppt p : BackendServer.page(mine, req)) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("pptsid", p.pptsid);
                row.put("title", p.title);
                row.put("ppturl", p.url);
                list.add(row);
            }
            return Reply.ok(Map.of("list", list));
        });

        // NetConst.DELECTPPT {token, pptsidstr (comma-joined)} -> code
        server.route("/api/delectppt", req -> {
            User user = server.requireUser(req.param("token"));
            int removed = 0;
            for (String id : req.param("pptsidstr", "").split(",")) {
                Ppt p = own(user, id.trim());
                if (p != null) {
                    ppts.remove(p.pptsid);
                    removed++;
                }
            }
            if (removed == 0) throw new ApiError("1", "请选择要删除的PPT");
            return Reply.ok(null);
        });
    }

    /** Starts a PPT from a topic with that template (what GETZT does); the pptsid. */
    public String fromTopic(User user, String topic, String templateIndexId) {
        Template template = template(templateIndexId);
        Outline outline = new Outline();
        outline.title = topic;
        outline.subTitle = "主题演示";
        String[][] parts = {
                {topic + "概述", "什么是" + topic, topic + "的由来"},
                {topic + "的背景与现状", "发展历程", "当前现状"},
                {topic + "的核心内容", "关键要点", "主要方法"},
                {topic + "的实践与案例", "应用场景", "典型案例"},
                {"总结与展望", "主要结论", "未来方向"}};
        for (String[] p : parts) {
            Chapter ch = new Chapter();
            ch.chapterTitle = p[0];
            for (int i = 1; i < p.length; i++) ch.chapterContents.add(new Item(p[i]));
            outline.chapters.add(ch);
        }
        return build(user, outline, template).pptsid;
    }

    /** Test access: a PPT by its pptsid (null if none or deleted). */
    public Ppt ppt(String pptsid) {
        return pptsid == null ? null : ppts.get(pptsid);
    }

    private Ppt own(User user, String pptsid) {
        Ppt p = ppt(pptsid);
        return p != null && p.owner.equals(user.bid) ? p : null;
    }

    private Template template(String id) {
        for (Template t : templates) {
            if (t.id.equals(id)) return t;
        }
        throw new ApiError("1", "请选择模板");
    }


    private Map<String, Object> outlineReply(Outline outline) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dagangsid", "dg" + seq.incrementAndGet());
        data.put("outline", outline);
        return data;
    }

    // ---- outlines ---------------------------------------------------------------------------

    /** Title: the first line; chapters: the sentences after it, four to a chapter (its first is the chapter's title). */
    static Outline outlineOfText(String text, String subTitle) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\R")) {
            if (!line.isBlank()) lines.add(line.trim());
        }
        Outline outline = new Outline();
        outline.title = clip(sentences(lines.get(0)).get(0), 30);
        outline.subTitle = subTitle;
        List<String> rest = sentences(String.join("\n", lines.size() > 1 ? lines.subList(1, lines.size()) : lines));
        for (int i = 0; i < rest.size() && outline.chapters.size() < 6; i += 4) {
            Chapter ch = new Chapter();
            ch.chapterTitle = clip(rest.get(i), 20);
            for (int j = i + 1; j < Math.min(rest.size(), i + 4); j++) ch.chapterContents.add(new Item(clip(rest.get(j), 40)));
            outline.chapters.add(ch);
        }
        return outline;
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("[。！？；!?;\\n]|\\.(\\s|$)")) {
            s = s.replaceAll("\\s+", " ").trim();
            if (!s.isEmpty()) out.add(s);
        }
        if (out.isEmpty()) out.add(text.trim());
        return out;
    }

    private static String clip(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /** The text of an uploaded pdf (PDFBox) or Office document (POI: doc, docx, xls, xlsx, ppt, pptx). */
    static String documentText(Path file) throws IOException {
        if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            try (PDDocument doc = Loader.loadPDF(file.toFile())) {
                return new PDFTextStripper().getText(doc);
            }
        }
        try (POITextExtractor extractor = ExtractorFactory.createExtractor(file.toFile())) {
            return extractor.getText();
        }
    }

    // ---- building ---------------------------------------------------------------------------

    private Ppt build(User user, Outline outline, Template template) {
        String pptsid = "ppt" + seq.incrementAndGet();
        Ppt ppt = new Ppt(pptsid, user.bid, outline.title);
        ppts.put(pptsid, ppt);
        synchronized (order) {
            order.add(pptsid);
        }
        builder.execute(() -> {
            try {
                Path path = server.newFile(pptsid + ".pptx");
                write(outline, template, path);
                ppt.file = path;
                ppt.url = server.fileUrl(path);
                ppt.status = "done";
            } catch (Exception e) {
                e.printStackTrace();
                ppt.status = "build_failed";
            }
        });
        return ppt;
    }

    /** A title slide in the template's colour, then one slide per chapter with its items. */
    static void write(Outline outline, Template template, Path path) throws IOException {
        try (XMLSlideShow show = new XMLSlideShow()) {
            XSLFSlideMaster master = show.getSlideMasters().get(0);
            XSLFSlide first = show.createSlide(master.getLayout(SlideLayout.TITLE));
            first.getBackground().setFillColor(template.rgb);
            first.getPlaceholder(0).setText(outline.title).setFontColor(Color.WHITE);
            first.getPlaceholder(1).setText(outline.subTitle == null ? "" : outline.subTitle).setFontColor(Color.WHITE);
            for (Chapter ch : outline.chapters) {
                XSLFSlide slide = show.createSlide(master.getLayout(SlideLayout.TITLE_AND_CONTENT));
                slide.getPlaceholder(0).setText(ch.chapterTitle == null ? "" : ch.chapterTitle).setFontColor(template.rgb);
                XSLFTextShape body = slide.getPlaceholder(1);
                body.clearText();
                if (ch.chapterContents != null) {
                    for (Item item : ch.chapterContents) {
                        body.addNewTextParagraph().addNewTextRun().setText(item.chapterTitle == null ? "" : item.chapterTitle);
                    }
                }
            }
            try (OutputStream out = Files.newOutputStream(path)) {
                show.write(out);
            }
        }
    }

    /** A small preview: the template's colour with a white band placed by its style. */
    static byte[] preview(Template t) throws IOException {
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(t.rgb);
        g.fillRect(0, 0, 160, 100);
        g.setColor(Color.WHITE);
        g.fillRect(12, 12 + t.styleIndex * 8, 136, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
