/*
 * Robolectric tests of the calls on e. One compares the JSON text read back for two names. The
 * other checks, through ShadowLog entries under the tag d, when the texts queued with a context
 * are logged.
 */
package com.mobile.auth.c

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TraceRecordTest {
    /**
     * Messages of every log entry tagged d, in the order logged.
     */
    private fun reports() = ShadowLog.getLogsForTag("d").map { it.msg }

    @Test
    fun onlyAFailingResultKeepsTheReport() {
        // Both results share the same third argument and differ only in result, 0 against 1, so
        // the presence of report depends on that value alone.
        e.a("passed", """{"result":0,"msg":"ok"}""", """{"step":"auth"}""")
        e.a("failed", """{"result":1,"msg":"no network"}""", """{"step":"auth"}""")
        val passed = JSONObject(e.a("passed").toString())
        val failed = JSONObject(e.a("failed").toString())
        assertEquals(0, passed.getInt("result"))
        assertFalse(passed.has("report"))
        assertEquals("no network", failed.getString("msg"))
        assertEquals("""{"step":"auth"}""", failed.getString("report"))
    }

    @Test
    fun queueIsReportedOnceAfterEightSecondsAndEmpties() {
        val context = RuntimeEnvironment.getApplication()
        val q1 = e.a("q1").a(1).toString()
        val q2 = e.a("q2").a(2).toString()
        e.a(context, "q1")
        e.a(context, "q2")
        // Nothing may be logged before the wait.
        assertTrue(reports().isEmpty())
        Thread.sleep(8500)
        assertEquals(listOf(q1, q2), reports())
        val q3 = e.a("q3").toString()
        e.a(context, "q3")
        Thread.sleep(8500)
        // q3 is added after the first wait, so the list grows by q3 alone and q1 and q2 are not
        // logged a second time.
        assertEquals(listOf(q1, q2, q3), reports())
    }
}
