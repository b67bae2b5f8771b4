/*
 * STAND-IN (part of the backend stand-in, see BackendServer): file conversion, done for real with
 * Apache PDFBox and POI. PDFZWD puts each PDF page's text into the Office file asked for, WDZPDF an
 * Office file's text into a PDF, WDZIMAG renders each PDF page to a picture; each conversion runs
 * in the background, is kept per user with its status (WDZHJG, WDZHLIST) and its results are
 * served for download. A .doc is written into a blank Word 97 file (blank.doc beside this class in
 * the test resources, made once with LibreOffice), as POI cannot make one from nothing.
 */
package com.quaratra.hbdigital.server;

import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.User;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextBox;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import javax.imageio.ImageIO;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConvertApi implements BackendServer.Area {

    static final List<String> OFFICE = List.of("docx", "doc", "pptx", "ppt", "xlsx", "xls");

    /** One conversion; its public fields are the WDZHLIST row (FileConversionBean). */
    public static final class Conversion {
        public String original_file_url;
        public String target_extension;
        public String create_time;
        /** "0" running, "1" done, "2" failed */
        public volatile String conversion_status = "0";
        public volatile List<String> conversion_result = new ArrayList<>();
        transient String bid;
    }

    private interface Job {
        List<Path> run(Path source) throws Exception;
    }

    private final Map<String, Conversion> byTask = new ConcurrentHashMap<>();
    private final Map<String, List<Conversion>> byUser = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-convert");
        t.setDaemon(true);
        return t;
    });
    private BackendServer server;

    @Override
    public void register(BackendServer server) {
        this.server = server;
        // NetConst.PDFZWD {token, fileUrl, type: docx|doc|pptx|ppt|xlsx|xls} -> data.convertTaskId
        server.route("/api/pdfzwd", req -> {
            String type = req.param("type", "");
            if (!OFFICE.contains(type)) throw new ApiError("1", "不支持转换为" + type);
            return submit(req.param("token"), req.param("fileUrl"), List.of("pdf"), type,
                    source -> List.of(pdfToOffice(source, type)));
        });
        // NetConst.WDZPDF {token, fileUrl} -> data.convertTaskId
        server.route("/api/wdzpdf", req -> submit(req.param("token"), req.param("fileUrl"), OFFICE, "pdf",
                source -> List.of(officeToPdf(source))));
        // NetConst.WDZIMAG {token, fileUrl, imageType} -> data.convertTaskId
        server.route("/api/wdzimag", req -> {
            String imageType = req.param("imageType", "png");
            return submit(req.param("token"), req.param("fileUrl"), List.of("pdf"), imageType,
                    source -> pdfToImages(source, imageType));
        });
        // NetConst.WDZHJG {token, convertTaskId}: the reply is the JSON text of
        // {"code":"200" done | "201" running, "data":{"urls":[...]}} sent as a JSON string.
        server.route("/api/wdzhjg", req -> {
            String json;
            try {
                User user = server.requireUser(req.param("token"));
                Conversion c = byTask.get(req.param("convertTaskId", ""));
                if (c == null || !c.bid.equals(user.bid)) throw new ApiError("1", "转换任务不存在");
                if (c.conversion_status.equals("2")) throw new ApiError("2", "转换失败");
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("code", c.conversion_status.equals("1") ? "200" : "201");
                result.put("data", Map.of("urls", c.conversion_result));
                json = BackendServer.GSON.toJson(result);
            } catch (ApiError e) {
                json = Reply.fail(e.code, e.getMessage()).json();
            }
            return Reply.raw(BackendServer.JSON, BackendServer.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        });
        // NetConst.WDZHLIST {token, pagesize, pageno} -> data.list (newest first)
        server.route("/api/wdzhlist", req -> {
            User user = server.requireUser(req.param("token"));
            List<Conversion> all = conversions(user.bid);
            List<Conversion> page;
            synchronized (all) {
                page = BackendServer.page(all, req);
            }
            return Reply.ok(Map.of("list", page));
        });
    }

    /** The user's conversions, newest first. */
    public List<Conversion> conversions(String bid) {
        return byUser.computeIfAbsent(bid, b -> new ArrayList<>());
    }

    private Reply submit(String token, String fileUrl, List<String> accepted, String target, Job job) {
        User user = server.requireUser(token);
        Path source = server.localFile(fileUrl);
        if (source == null) throw new ApiError("1", "请上传文档");
        if (!accepted.contains(extension(source))) throw new ApiError("1", "此类文档暂不支持转换");
        Conversion c = new Conversion();
        c.bid = user.bid;
        c.original_file_url = fileUrl;
        c.target_extension = target;
        c.create_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String taskId = UUID.randomUUID().toString().replace("-", "");
        byTask.put(taskId, c);
        List<Conversion> mine = conversions(user.bid);
        synchronized (mine) {
            mine.add(0, c);
        }
        worker.execute(() -> {
            try {
                List<String> urls = new ArrayList<>();
                for (Path out : job.run(source)) urls.add(server.fileUrl(out));
                c.conversion_result = urls;
                c.conversion_status = "1";
            } catch (Exception e) {
                e.printStackTrace();
                c.conversion_status = "2";
            }
        });
        return Reply.ok(Map.of("convertTaskId", taskId));
    }

    // ---- PDF to an Office file: the text of each page --------------------------------------

    private Path pdfToOffice(Path source, String type) throws IOException {
        List<String> pages = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(source.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pages.add(stripper.getText(pdf).strip());
            }
        }
        Path out = server.newFile(baseName(source) + "." + type);
        try (OutputStream os = Files.newOutputStream(out)) {
            switch (type) {
                case "docx":
                    try (XWPFDocument doc = new XWPFDocument()) {
                        for (int i = 0; i < pages.size(); i++) {
                            for (String line : pages.get(i).split("\\R")) doc.createParagraph().createRun().setText(line);
                            if (i < pages.size() - 1) doc.createParagraph().createRun().addBreak(BreakType.PAGE);
                        }
                        doc.write(os);
                    }
                    break;
                case "doc":
                    try (InputStream blank = ConvertApi.class.getResourceAsStream("blank.doc");
                         HWPFDocument doc = new HWPFDocument(blank)) {
                        StringBuilder text = new StringBuilder();
                        for (String page : pages) {
                            if (text.length() > 0) text.append('\f');
                            text.append(String.join("\r", page.split("\\R"))).append('\r');
                        }
                        doc.getRange().insertBefore(text.toString());
                        doc.write(os);
                    }
                    break;
                case "pptx":
                case "ppt":
                    try (SlideShow<?, ?> show = type.equals("ppt") ? new HSLFSlideShow() : new XMLSlideShow()) {
                        for (String page : pages) {
                            TextBox<?, ?> box = show.createSlide().createTextBox();
                            box.setText(page);
                            box.setAnchor(new Rectangle2D.Double(36, 36, show.getPageSize().width - 72, show.getPageSize().height - 72));
                        }
                        show.write(os);
                    }
                    break;
                default: // xlsx, xls: a sheet per page, a row per line
                    try (Workbook book = type.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook()) {
                        for (int i = 0; i < pages.size(); i++) {
                            Sheet sheet = book.createSheet("第" + (i + 1) + "页");
                            String[] lines = pages.get(i).split("\\R");
                            for (int r = 0; r < lines.length; r++) sheet.createRow(r).createCell(0).setCellValue(lines[r]);
                        }
                        book.write(os);
                    }
            }
        }
        return out;
    }

    // ---- an Office file to PDF: its text, line by line ---------------------------------------

    private Path officeToPdf(Path source) throws IOException {
        String text;
        try (POITextExtractor extractor = ExtractorFactory.createExtractor(source.toFile())) {
            text = extractor.getText();
        }
        Path out = server.newFile(baseName(source) + ".pdf");
        File cjk = cjkFont();
        try (PDDocument pdf = new PDDocument();
             TrueTypeCollection collection = cjk != null && cjk.getName().endsWith(".ttc") ? new TrueTypeCollection(cjk) : null) {
            PDFont font;
            if (collection != null) {
                TrueTypeFont[] first = new TrueTypeFont[1];
                collection.processAllFonts(f -> { if (first[0] == null) first[0] = f; });
                font = PDType0Font.load(pdf, first[0], true);
            } else if (cjk != null) {
                font = PDType0Font.load(pdf, cjk);
            } else {
                font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            }
            float size = 12, leading = 18, margin = 50;
            PDRectangle a4 = PDRectangle.A4;
            float width = a4.getWidth() - 2 * margin;
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\\R")) lines.addAll(wrap(encodable(font, line), font, size, width));
            int perPage = (int) ((a4.getHeight() - 2 * margin) / leading);
            for (int start = 0; start < Math.max(1, lines.size()); start += perPage) {
                PDPage page = new PDPage(a4);
                pdf.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.beginText();
                    cs.setFont(font, size);
                    cs.setLeading(leading);
                    cs.newLineAtOffset(margin, a4.getHeight() - margin - size);
                    for (String line : lines.subList(start, Math.min(lines.size(), start + perPage))) {
                        cs.showText(line);
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            pdf.save(out.toFile());
        }
        return out;
    }

    /** The line with each character the font cannot show replaced by "?" (tabs become spaces). */
    private static String encodable(PDFont font, String line) {
        StringBuilder sb = new StringBuilder();
        line.replace('\t', ' ').codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            if (Character.isISOControl(cp)) return;
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    private static List<String> wrap(String line, PDFont font, float size, float width) throws IOException {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int end = 1; end <= line.length(); end++) {
            if (font.getStringWidth(line.substring(start, end)) / 1000 * size > width && end - 1 > start) {
                out.add(line.substring(start, end - 1));
                start = end - 1;
            }
        }
        out.add(line.substring(start));
        return out;
    }

    private static volatile File cjkFont;
    private static volatile boolean cjkLooked;

    /** A TrueType font of the machine that has Chinese (fontconfig's list), or null. */
    private static File cjkFont() {
        if (!cjkLooked) {
            try {
                Process p = new ProcessBuilder("fc-list", ":lang=zh:fontformat=TrueType", "file").redirectErrorStream(true).start();
                String list = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor();
                for (String line : list.split("\\R")) {
                    String path = line.replaceAll(":\\s*$", "").trim();
                    if (path.endsWith(".ttf") || path.endsWith(".ttc")) {
                        cjkFont = new File(path);
                        break;
                    }
                }
            } catch (IOException e) {
                // no fontconfig: the standard font is used
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cjkLooked = true;
        }
        return cjkFont;
    }

    // ---- PDF to pictures: each page rendered -------------------------------------------------

    private List<Path> pdfToImages(Path source, String imageType) throws IOException {
        List<Path> out = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(source.toFile())) {
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                BufferedImage image = renderer.renderImageWithDPI(i, 96);
                Path file = server.newFile(baseName(source) + "_" + (i + 1) + "." + imageType);
                if (!ImageIO.write(image, imageType, file.toFile())) throw new IOException("no writer for " + imageType);
                out.add(file);
            }
        }
        return out;
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    private static String baseName(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
