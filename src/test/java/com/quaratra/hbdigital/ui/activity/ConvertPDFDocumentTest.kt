/*
 * Tests the document conversion screen, which runs in a fixed order: pick a file, which is
 * uploaded to the addfj endpoint; tap convert, which sends a task and polls for the result; then
 * go to a preview or to the picture results. The real converted files are read back with PDFBox
 * and POI to check their text. PDF to docx and to ppt, office to PDF with Chinese text, and PDF to
 * pictures are each covered. Refusals of the wrong file kind, a broken PDF, a down backend at each
 * step, and leaving while the task is still polling are also covered.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.ConvertApi
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.SpUtil
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.extractor.ExtractorFactory
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class ConvertPDFDocumentTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
        TestBackend.login()
    }

    /** A PDF with one small page per text, written into the app's files. */
    private fun pdf(activity: Activity, vararg pages: String): File {
        val file = File(activity.filesDir, "in.pdf")
        PDDocument().use { doc ->
            for (text in pages) {
                // Each page is 300 by 150 points with the text at (20, 70) in Helvetica 14, a font
                // that covers only Latin text, so these pages use ASCII.
                val page = PDPage(PDRectangle(300f, 150f))
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                    it.newLineAtOffset(20f, 70f); it.showText(text); it.endText()
                }
            }
            // Every call writes the same in.pdf, replacing the previous file.
            doc.save(file)
        }
        return file
    }

    private fun docx(activity: Activity, text: String): File {
        val file = File(activity.filesDir, "in.docx")
        XWPFDocument().use { doc -> doc.createParagraph().createRun().setText(text); file.outputStream().use(doc::write) }
        return file
    }

    /** Taps the upload box, answers the picker with the file and waits for the upload; the picker's MIME types. */
    private fun pick(activity: ConvertPDFDocument, file: File, upload: Boolean = true): Array<String> {
        // The count before the pick, so a higher count afterwards is this pick's upload.
        val uploads = server.hits("/api/addfj")
        activity.findViewById<View>(R.id.linear_pdf).performClick()
        val picker = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The upload is done once addfj has been hit and the latest dialog is closed; callers pass
        // false when the pick must be refused or fail.
        if (upload) waitFor("upload") { server.hits("/api/addfj") > uploads && ShadowDialog.getLatestDialog()?.isShowing == false }
        // The MIME types the picker was opened with, which the callers assert.
        return picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(ConvertPDFDocument::class.java, intent).setup().get()

    private fun convert(activity: ConvertPDFDocument): Intent {
        activity.findViewById<View>(R.id.relaitve_xyb).performClick()
        // peekNextStartedActivity does not consume the intent, so the line below can still take
        // it.
        waitFor("result", 20000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun RecyclerView.clickRow(position: Int) {
        // Sizes the list exactly so that its row views exist for the click.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun pdfToDocxFromTheGridIsConvertedAndPreviewed() {
        val grid = Robolectric.buildActivity(FileFormatConversion::class.java).setup().get()
        // Row 0 of the grid is the PDF-to-docx entry, as the "docx" assertion below confirms.
        grid.findViewById<RecyclerView>(R.id.list_view).clickRow(0)
        val activity = open(shadowOf(grid).nextStartedActivity)
        assertEquals("docx", activity.findViewById<TextView>(R.id.text_type).text.toString())

        assertArrayEquals(arrayOf("application/pdf"), pick(activity, pdf(activity, "page one", "page two")))
        val preview = convert(activity)
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        assertEquals("docx", preview.getStringExtra("fileExt"))
        // ExtractorFactory chooses an extractor from the file's content, so the same read works
        // for both docx and ppt.
        val text = File(preview.getStringExtra("filePath")!!).inputStream().use { ExtractorFactory.createExtractor(it).text }
        assertTrue(text, text.contains("page one") && text.contains("page two"))
        // The screen closes after it opens the preview.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun formatChosenInTheDialogIsTheFormatMade() {
        // a slides format (docx is the first test's)
        val activity = open(Intent().putExtra("type", "1").putExtra("gstype", "docx"))
        activity.findViewById<View>(R.id.linear_type).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Row 3 of the format dialog is ppt; choosing a row both sets the label and closes the
        // dialog.
        dialog.findViewById<RecyclerView>(R.id.list_viewtk).clickRow(3)
        assertEquals("ppt", activity.findViewById<TextView>(R.id.text_type).text.toString())
        assertTrue(!dialog.isShowing)

        pick(activity, pdf(activity, "first", "second"))
        val preview = convert(activity)
        assertEquals("ppt", preview.getStringExtra("fileExt"))
        val text = File(preview.getStringExtra("filePath")!!).inputStream().use { ExtractorFactory.createExtractor(it).text }
        assertTrue(text, text.contains("first") && text.contains("second"))
    }

    @Test
    fun officeToPdfKeepsChineseText() {
        val activity = open(Intent().putExtra("type", "2"))
        pick(activity, docx(activity, "你好，世界 hello"))
        val preview = convert(activity)
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        // Reading the PDF text back shows that the Chinese characters survived the conversion.
        val text = Loader.loadPDF(File(preview.getStringExtra("filePath")!!)).use { PDFTextStripper().getText(it) }
        assertTrue(text, text.contains("你好，世界 hello"))
    }

    @Test
    fun pdfToPicturesPicksAPdfAndShowsEachPageInGenerateResults() {
        val grid = Robolectric.buildActivity(FileFormatConversion::class.java).setup().get()
        // The pictures entry of the grid leads to the same screen, set up for PDF to pictures.
        grid.findViewById<View>(R.id.relative_pzimag).performClick()
        val activity = open(shadowOf(grid).nextStartedActivity)
        assertArrayEquals(arrayOf("application/pdf"), pick(activity, pdf(activity, "one", "two")))
        val next = convert(activity)
        assertEquals(GenerateResults::class.java.name, next.component!!.className)
        // One picture path per page, two in all.
        assertEquals(2, next.getStringArrayListExtra("zhlist")!!.size)

        val results = Robolectric.buildActivity(GenerateResults::class.java, next).setup().get()
        val list = results.findViewById<LinearLayout>(R.id.linear_list)
        assertEquals(2, list.childCount)
        // The pictures load after the rows are added, so the test waits for both drawables.
        waitFor("pictures", 20000) { (0..1).all { (list.getChildAt(it) as ImageView).drawable != null } }
    }

    @Test
    fun refusals() {
        // The total over the upload and both task endpoints; none of the refusals below may add to
        // it.
        val calls = { server.hits("/api/addfj") + server.hits("/api/pdfzwd") + server.hits("/api/wdzpdf") }
        val before = calls()
        val activity = open(Intent().putExtra("type", "1").putExtra("gstype", "docx"))
        // Converting before any upload is refused with a toast.
        activity.findViewById<View>(R.id.relaitve_xyb).performClick()
        assertEquals("请上传文档", ShadowToast.getTextOfLatestToast())
        // A docx on the PDF-to-docx screen is refused before it is uploaded.
        pick(activity, docx(activity, "x"), upload = false)
        assertEquals("请选择PDF文档", ShadowToast.getTextOfLatestToast())

        val toPdf = open(Intent().putExtra("type", "2"))
        // A PDF on the office-to-PDF screen is refused as well.
        pick(toPdf, pdf(toPdf, "x"), upload = false)
        assertEquals("此类文档暂不支持转换", ShadowToast.getTextOfLatestToast())
        // Gives any request that slipped out time to reach the server before the count is
        // compared.
        Thread.sleep(300)
        assertEquals(before, calls())
    }

    @Test
    fun aBrokenPdfEndsWithTheServersMessage() {
        val activity = open(Intent().putExtra("type", "1").putExtra("gstype", "docx"))
        // The text file uploads like any file; the failure comes only from the conversion, and the
        // toast shows the server's message.
        pick(activity, File(activity.filesDir, "broken.pdf").apply { writeText("not a pdf") })
        activity.findViewById<View>(R.id.relaitve_xyb).performClick()
        waitFor("failure", 20000) { ShadowToast.getTextOfLatestToast() == "转换失败" }
        // On failure no next screen is started.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withTheBackendDownEachStepEndsWithTheFailure() {
        val activity = open(Intent().putExtra("type", "1").putExtra("gstype", "docx"))
        val file = pdf(activity, "page")
        TestBackend.down()
        // Down before the pick, so the upload itself fails.
        pick(activity, file, upload = false)
        TestBackend.waitForFailure() // the upload
        TestBackend.use()
        // With the backend back up, the upload succeeds, so the next failure can only come from
        // the task request.
        pick(activity, file)
        TestBackend.down()
        ShadowToast.reset()
        activity.findViewById<View>(R.id.relaitve_xyb).performClick()
        TestBackend.waitForFailure() // the task
        TestBackend.use()
        ShadowToast.reset()
        activity.findViewById<View>(R.id.relaitve_xyb).performClick()
        TestBackend.down() // the task is sent; its first poll is not
        TestBackend.waitForFailure() // the poll
        ShadowToast.reset()
        // Calls download directly with a URL built from the saved host; with the backend down it
        // ends in the download-failed toast.
        activity.download(SpUtil[ConstantUtil.HOST, ""] + "/files/1/预览.docx", "预览.docx", "docx")
        TestBackend.waitForFailure("下载失败")
    }

    /** PDF to docx with a PDF picked and 一键转换 tapped; the screen's controller. */
    private fun converting(): ActivityController<ConvertPDFDocument> {
        // The controller is returned so callers can drive the screen's lifecycle after the
        // conversion has started.
        val screen = Robolectric.buildActivity(ConvertPDFDocument::class.java, Intent().putExtra("type", "1").putExtra("gstype", "docx")).setup()
        pick(screen.get(), pdf(screen.get(), "page"))
        screen.get().findViewById<View>(R.id.relaitve_xyb).performClick()
        return screen
    }

    @Test
    fun leavingWhileConvertingStopsThePolling() {
        // the stand-in's converter is kept busy, so each poll answers 201 (still converting)
        val busy = CountDownLatch(1)
        // Reads ConvertApi's private worker by reflection and fills it with a task that waits on
        // the latch; the finally block releases the latch so later tests are not left with a
        // blocked worker.
        val worker = ConvertApi::class.java.getDeclaredField("worker").apply { isAccessible = true }
        (worker.get(server.area(ConvertApi::class.java)) as ExecutorService).execute { busy.await() }
        try {
            val polls = server.hits("/api/wdzhjg")
            // This screen is destroyed before its first poll, so it must add no polls at all.
            converting().pause().stop().destroy() // left before the first poll
            val screen = converting()
            waitFor("the first poll") { server.hits("/api/wdzhjg") > polls }
            // Gives the poll's reply time to arrive; idling then handles it and schedules the next
            // poll.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            screen.pause().stop().destroy() // left with the next poll due in 3 s
            // Waits past the 3 s delay and then idles, so a poll still scheduled after the screen
            // was destroyed would be sent and counted.
            Thread.sleep(3500)
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly one poll in all: the second screen's first poll.
            assertEquals(polls + 1, server.hits("/api/wdzhjg"))
        } finally {
            busy.countDown()
        }
    }
}
