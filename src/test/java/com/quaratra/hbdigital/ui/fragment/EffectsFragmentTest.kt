/*
 * Drives the home screen's Effects tab through three inputs: a topic, pasted text and an uploaded
 * document. Each is taken all the way to a generated PPT, and the tests also cover refusals, a
 * failed second upload and the three-ad gate. effectsTab, which each test calls first, sets home.
 * click clicks a view on it and drains the looper, started pops and checks the next started
 * activity, and pick answers the document picker with a file URI. A topic goes straight to
 * SelectTemplate, while text and documents pass through GenerateOutline, opened by outline and
 * left by next. The shared generateToPreview and slideTexts helpers then build and read the PPT.
 */
package com.quaratra.hbdigital.ui.fragment

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.ui.activity.FullScreen
import com.quaratra.hbdigital.ui.activity.GenerateOutline
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.ui.activity.PreviewActivity
import com.quaratra.hbdigital.ui.activity.SelectTemplate
import com.quaratra.hbdigital.ui.activity.generateToPreview
import com.quaratra.hbdigital.ui.activity.slideTexts
import com.quaratra.hbdigital.utils.SpUtil
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class EffectsFragmentTest {
    private val server = TestBackend.server
    /**
     * Set by effectsTab; every helper that touches it must run after that call.
     */
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    private fun effectsTab() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        click(R.id.linear_effects)
    }

    private fun click(id: Int) {
        home.findViewById<View>(id).performClick()
        // Idling runs the work the click posted, such as a panel switch, before the next lookup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun started(type: Class<*>): Intent {
        val next = shadowOf(home).nextStartedActivity
        assertEquals(type.name, next.component!!.className)
        return next
    }

    /** Picks the file in the document picker the upload panel opens. */
    private fun pick(file: File) {
        click(R.id.relaive_wd)
        // The upload panel's button starts the system document picker for a result.
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(home).nextStartedActivity // the picker, also in the list of started activities
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Opens GenerateOutline from [intent], waits for the outline; the screen. */
    private fun outline(intent: Intent): GenerateOutline {
        val screen = Robolectric.buildActivity(GenerateOutline::class.java, intent).setup().get()
        // The outline is ready once its list has at least one row.
        waitFor("outline") { screen.findViewById<LinearLayout>(R.id.linear_list).childCount > 0 }
        return screen
    }

    private fun next(screen: GenerateOutline): Intent {
        screen.findViewById<View>(R.id.relaitve_xyb).performClick()
        // The start happens during the click, with no server wait, so it is read at once.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(SelectTemplate::class.java.name, next.component!!.className)
        return next
    }

    @Test
    fun topicGoesToAPptThatIsPreviewedAndDownloaded() {
        TestBackend.login()
        effectsTab()
        home.findViewById<EditText>(R.id.edit_srzt).setText("人工智能")
        click(R.id.relative_sc)
        val next = started(SelectTemplate::class.java)
        // The topic is passed on in the "srk" extra.
        assertEquals("人工智能", next.getStringExtra("srk"))

        val preview = generateToPreview(next)
        val slides = slideTexts(preview)
        assertEquals(6, slides.size) // title slide + 5 chapters
        assertTrue(slides[0], slides[0].startsWith("人工智能"))

        val screen = Robolectric.buildActivity(PreviewActivity::class.java, preview).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // PreviewActivity shows the opened file as a TextView in its content frame, with the
        // opened-file prefix.
        val shown = screen.findViewById<FrameLayout>(R.id.content).getChildAt(0) as TextView
        assertTrue(shown.text.startsWith("已打开文件："))
        screen.findViewById<View>(R.id.relaitve_xyb).performClick()
        // The download button queues exactly one DownloadManager request, for the intent's "url".
        val downloads = shadowOf(screen.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(preview.getStringExtra("url"), shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun textGoesThroughAnEditedOutlineToThePpt() {
        TestBackend.login()
        effectsTab()
        click(R.id.relative_wbsc)
        val text = "年度工作总结\n今年完成了三个项目。团队扩大到十人。客户满意度提升。成本下降一成。明年开拓新市场。加强培训。"
        home.findViewById<EditText>(R.id.edit_wbsc).setText(text)
        // The counter shows the text length over the 2000 limit.
        assertEquals("${text.length}/2000", home.findViewById<TextView>(R.id.text_wz).text.toString())
        click(R.id.relative_sc)
        val intent = started(GenerateOutline::class.java)
        assertEquals(text, intent.getStringExtra("srk"))

        val screen = outline(intent)
        // The first line of the text becomes the outline's title.
        assertEquals("年度工作总结", screen.findViewById<EditText>(R.id.text_dbt).text.toString())
        val list = screen.findViewById<LinearLayout>(R.id.linear_list)
        val before = list.getChildAt(0)
        screen.findViewById<View>(R.id.linear_hyh).performClick() // 换一换 asks again
        // !== compares identity, so the first row must be a new view object, not the one kept
        // before.
        waitFor("new outline") { list.childCount > 0 && list.getChildAt(0) !== before }
        (list.getChildAt(0) as ViewGroup).findViewById<EditText>(R.id.text_name).setText("改过的章节")

        val slides = slideTexts(generateToPreview(next(screen)))
        assertEquals(3, slides.size)
        // The edited first chapter name must head slides[1], the slide after the title.
        assertTrue(slides[1], slides[1].startsWith("改过的章节"))
    }

    @Test
    fun documentIsUploadedAndItsTextBecomesThePpt() {
        TestBackend.login()
        effectsTab()
        click(R.id.relative_scwd)
        // A real .docx is written with POI, holding three paragraphs whose first becomes the
        // title.
        val docx = File(RuntimeEnvironment.getApplication().cacheDir, "plan.docx")
        XWPFDocument().use { doc ->
            listOf("项目计划书", "第一阶段完成调研。第二阶段开发产品。", "第三阶段上线推广。")
                .forEach { doc.createParagraph().createRun().setText(it) }
            FileOutputStream(docx).use { doc.write(it) }
        }
        val uploads = server.hits("/api/addfj")
        pick(docx)
        // The upload is done once the counter has risen and the latest dialog is no longer
        // showing.
        waitFor("upload") { server.hits("/api/addfj") > uploads && !ShadowDialog.getLatestDialog().isShowing }
        click(R.id.relative_sc)
        val intent = started(GenerateOutline::class.java)
        // Document input is passed on with tztype "3".
        assertEquals("3", intent.getStringExtra("tztype"))

        val screen = outline(intent)
        assertEquals("项目计划书", screen.findViewById<EditText>(R.id.text_dbt).text.toString())
        val slides = slideTexts(generateToPreview(next(screen)))
        assertTrue(slides[0], slides[0].startsWith("项目计划书"))
        // Text from the document's second paragraph must reach the slides.
        assertTrue(slides[1], slides[1].contains("第二阶段开发产品"))
    }

    @Test
    fun withTheBackendDownASecondDocumentFailsToUploadAndTheFirstIsNotSent() {
        TestBackend.login()
        effectsTab()
        click(R.id.relative_scwd)
        val uploads = server.hits("/api/addfj")
        pick(File(RuntimeEnvironment.getApplication().cacheDir, "a.pdf").apply { writeText("a") })
        // The first upload succeeds.
        waitFor("upload") { server.hits("/api/addfj") > uploads && !ShadowDialog.getLatestDialog().isShowing }
        TestBackend.down()
        pick(File(RuntimeEnvironment.getApplication().cacheDir, "b.pdf").apply { writeText("b") })
        TestBackend.waitForFailure()
        click(R.id.relative_sc)
        // After the second upload fails, generation is refused as if no document were held, so the
        // first upload is not sent either.
        assertEquals("请上传文档", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    @Test
    fun generateAsksForLoginThenRefusesMissingInput() {
        effectsTab()
        click(R.id.relative_sc)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        started(PasswordLogin::class.java)

        TestBackend.login()
        click(R.id.relative_sc)
        assertEquals("请输入主题", ShadowToast.getTextOfLatestToast())
        click(R.id.relative_wbsc)
        click(R.id.relative_sc)
        assertEquals("请输入文本内容", ShadowToast.getTextOfLatestToast())
        click(R.id.relative_scwd)
        click(R.id.relative_sc)
        assertEquals("请上传文档", ShadowToast.getTextOfLatestToast())

        val txt = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("x") }
        val uploads = server.hits("/api/addfj")
        pick(txt)
        // A .txt file is refused on the client; the pause gives any stray upload time to reach the
        // server before the counter is compared.
        assertEquals("此类文档暂不支持转换", ShadowToast.getTextOfLatestToast())
        Thread.sleep(200)
        assertEquals(uploads, server.hits("/api/addfj"))
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    @Test
    fun adGateWantsThreeWatchedAdsBeforeGenerating() {
        SpUtil.put("isyc", "true")
        TestBackend.login()
        effectsTab()
        val button = home.findViewById<TextView>(R.id.text_sc)
        assertEquals("看广告3次免费生成", button.text.toString())
        home.findViewById<EditText>(R.id.edit_srzt).setText("主题")
        // Each gated click starts FullScreen for a result; the result is fed back under
        // "key_result".
        fun watchAd(result: String) {
            click(R.id.relative_sc)
            val ad = shadowOf(home).nextStartedActivityForResult
            assertEquals(FullScreen::class.java.name, ad.intent.component!!.className)
            shadowOf(home).receiveResult(ad.intent, Activity.RESULT_OK, Intent().putExtra("key_result", result))
        }
        watchAd("2") // not watched to the end: still 3
        assertEquals("看广告3次免费生成", button.text.toString())
        // Three results of "1" clear the gate.
        repeat(3) { watchAd("1") }
        assertEquals("立即生成", button.text.toString())
        click(R.id.relative_sc)
        started(SelectTemplate::class.java)
        // After generating, the gate asks for three ads again.
        assertEquals("看广告3次免费生成", button.text.toString())
    }
}
