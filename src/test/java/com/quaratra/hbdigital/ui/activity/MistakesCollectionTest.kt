/*
 * Tests the MistakesCollection list and the WrongQuestionDetails screen against TestBackend.
 * Questions are seeded by posting to /api/addtk with OkHttp, then the list is opened and awaited
 * at an exact row count. One test walks from list to details: collapsing the title, hiding the
 * answer, editing the error analysis and deleting, after which the list reloads. Other tests check
 * that selection deletes only the chosen rows in a single /api/delectct request, that a failed
 * load leaves edit and delete idle, and that details arriving after the screen is destroyed cause
 * no crash.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.MistakesApi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MistakesCollectionTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
    }

    /** Saves a question for the token's user as the camera screen does (ADDTK without qid). */
    private fun add(token: String, text: String) {
        // correct_answer is 答案： followed by the question text, which the details screen later
        // shows in text_content.
        val body = JSONObject().put("token", token).put("question_text", text)
            .put("correct_answer", "答案：$text").put("question_image", "").toString()
        // execute() blocks until the server answers, so the question exists before the list is
        // opened; close() releases the response.
        OkHttpClient().newCall(Request.Builder().url(server.url() + "/api/addtk")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    /** The question shown in the list's row at [position]. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        // idle() runs the layout posted by the scroll, so the holder exists when it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(row: View) = row.findViewById<TextView>(R.id.text_name).text.toString()

    private fun open(count: Int): Pair<MistakesCollection, RecyclerView> {
        val screen = Robolectric.buildActivity(MistakesCollection::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list_view)
        waitFor("$count rows") { list.adapter?.itemCount == count }
        return screen to list
    }

    @Test
    fun listOpenEditAndDeleteAQuestion() {
        // Another user's question is saved first, to show that the list holds only this user's two
        // questions.
        add(TestBackend.login("13900009102"), "别人的题")
        val token = TestBackend.login("13900009103")
        add(token, "题一")
        add(token, "题二")
        val (_, list) = open(2)
        // Newest first: 题二 was added last.
        assertEquals("题二", text(row(list, 0)))

        row(list, 0).performClick()
        val intent = shadowOf(list.context as MistakesCollection).nextStartedActivity
        assertEquals(WrongQuestionDetails::class.java.name, intent.component!!.className)
        val details = Robolectric.buildActivity(WrongQuestionDetails::class.java, intent).setup().get()
        val title = details.findViewById<TextView>(R.id.text_title)
        waitFor("details") { title.text.toString() == "题二" }
        val answer = details.findViewById<TextView>(R.id.text_content)
        assertEquals("答案：题二", answer.text.toString())
        // text_title starts at two lines; clicking imag_zhedie opens it to Int.MAX_VALUE lines.
        assertEquals(2, title.maxLines)
        details.findViewById<View>(R.id.imag_zhedie).performClick()
        assertEquals(Int.MAX_VALUE, title.maxLines)
        details.findViewById<View>(R.id.imag_xs).performClick()
        assertEquals(View.GONE, answer.visibility)

        details.findViewById<View>(R.id.imag_bj).performClick()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        edit.findViewById<EditText>(R.id.edit_srk).setText("看错了条件")
        // text_zs counts the typed characters out of 200; 看错了条件 has 5.
        assertEquals("5/200", edit.findViewById<TextView>(R.id.text_zs).text.toString())
        edit.findViewById<View>(R.id.text_qd).performClick()
        waitFor("analysis saved") { details.findViewById<TextView>(R.id.text_cy).text.toString() == "看错了条件" }
        val user = server.requireUser(token)
        // The analysis is stored on the server, not only shown on screen; of(user)[0] is the
        // question edited here.
        assertEquals("看错了条件", server.area(MistakesApi::class.java).of(user)[0].error_analysis)

        // In the details screen, linear_gl asks for deletion and text_ok confirms it, after which
        // the screen finishes.
        details.findViewById<View>(R.id.linear_gl).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.text_ok).performClick()
        waitFor("details closed") { details.isFinishing }
        // DelectEventBus makes the collection load again
        waitFor("list reloaded") { list.adapter!!.itemCount == 1 }
        assertEquals("题一", text(row(list, 0)))
    }

    @Test
    fun selectionDeletesOnlyTheChosenQuestions() {
        val token = TestBackend.login("13900009104")
        for (t in listOf("题一", "题二", "题三")) add(token, t)
        val (screen, list) = open(3)
        screen.findViewById<View>(R.id.linear_gl).performClick()
        assertEquals("完成", screen.findViewById<TextView>(R.id.text_gl).text.toString())
        // The count is taken before the press with nothing selected. The single increase checked
        // later shows that press sent nothing and the confirmed delete sent one request.
        val before = server.hits("/api/delectct")
        screen.findViewById<View>(R.id.delect).performClick()
        assertEquals("请选择要删除的错题", ShadowToast.getTextOfLatestToast())

        // Rows are newest first: 题三, 题二, 题一. Row 1 clicked twice is selected and then cleared,
        // leaving rows 0 and 2 to delete.
        row(list, 0).performClick()
        row(list, 1).performClick()
        row(list, 1).performClick()
        row(list, 2).performClick()
        screen.findViewById<View>(R.id.delect).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.text_ok).performClick()
        waitFor("deleted") { list.adapter!!.itemCount == 1 }
        assertEquals(before + 1, server.hits("/api/delectct"))
        assertEquals("题二", text(row(list, 0)))
        assertEquals(listOf("题二"), server.area(MistakesApi::class.java).of(server.requireUser(token)).map { it.question_text })
        // After the delete, text_gl goes back to 管理.
        assertEquals("管理", screen.findViewById<TextView>(R.id.text_gl).text.toString())
    }

    private fun details(qid: String) =
        Intent(RuntimeEnvironment.getApplication(), WrongQuestionDetails::class.java).putExtra("qid", qid)

    @Test
    fun withTheBackendDownTheDetailsReportTheFailure() {
        TestBackend.login("13900009105")
        TestBackend.down()
        val details = Robolectric.buildActivity(WrongQuestionDetails::class.java, details("1")).setup().get()
        TestBackend.waitForFailure()
        details.findViewById<View>(R.id.imag_bj).performClick() // nothing loaded to edit or delete
        details.findViewById<View>(R.id.linear_gl).performClick()
        // Neither click opened a confirm dialog, because nothing was loaded.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
    }

    @Test
    fun detailsThatArriveAfterTheScreenIsClosedAreHarmless() {
        val token = TestBackend.login("13900009106")
        add(token, "题一")
        val mistakes = server.area(MistakesApi::class.java)
        val qid = mistakes.of(server.requireUser(token))[0].qid
        val screen = Robolectric.buildActivity(WrongQuestionDetails::class.java, details(qid))
        synchronized(mistakes) { // the backend answers the details only once the screen is gone
            screen.setup().pause().stop().destroy()
        }
        // The late reply still fills text_title on the destroyed activity's views; the test passes
        // if that happens without a crash.
        val title = screen.get().findViewById<TextView>(R.id.text_title)
        waitFor("the late details") { title.text.toString() == "题一" }
    }

    @Test
    fun withTheBackendDownTheListSaysTheNetworkFailed() {
        TestBackend.login("13900009107")
        TestBackend.down()
        // There are no rows to wait for; only the failure report is checked.
        Robolectric.buildActivity(MistakesCollection::class.java).setup()
        TestBackend.waitForFailure()
    }
}
