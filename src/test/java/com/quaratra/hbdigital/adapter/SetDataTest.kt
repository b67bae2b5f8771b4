/*
 * Robolectric test of each list adapter's setData. Every adapter starts with two empty beans and
 * is handed one more. An observer records where RecyclerView is told rows were inserted.
 */
package com.quaratra.hbdigital.adapter

import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.javabean.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetDataTest {
    /** A further page handed to setData is announced where it lands: right after the rows shown. */
    @Test
    fun eachListAnnouncesAnAppendedPageAtTheOldEnd() {
        val c = RuntimeEnvironment.getApplication()
        // Each entry pairs an adapter with a lambda that appends one bean. TypeAdapter also takes
        // the type "1" first.
        val appends = listOf<Pair<RecyclerView.Adapter<*>, () -> Unit>>(
            AukthoringRcykAdapter(mutableListOf(HomeListBean(), HomeListBean()), c).let { a -> a to { a.setData(listOf(HomeListBean())) } },
            AuthoringAdapter(mutableListOf(HomeListBean(), HomeListBean()), c).let { a -> a to { a.setData(listOf(HomeListBean())) } },
            HomeRcykAdapter(mutableListOf(HomeListBean(), HomeListBean()), c).let { a -> a to { a.setData(listOf(HomeListBean())) } },
            CreationRecordAdapter(mutableListOf(CreationBean(), CreationBean()), c).let { a -> a to { a.setData(listOf(CreationBean())) } },
            FileConversionAdapter(mutableListOf(FileConversionBean(), FileConversionBean()), c).let { a -> a to { a.setData(listOf(FileConversionBean())) } },
            FileFormatAdapter(mutableListOf(FileFormatConversionBean(), FileFormatConversionBean()), c).let { a -> a to { a.setData(listOf(FileFormatConversionBean())) } },
            MemberAdapter(mutableListOf(MemberFragmentBean.Membershipplan(), MemberFragmentBean.Membershipplan()), c).let { a -> a to { a.setData(listOf(MemberFragmentBean.Membershipplan())) } },
            MistakesCollectionAdapter(mutableListOf(CreationRecordBean(), CreationRecordBean()), c).let { a -> a to { a.setData(listOf(CreationRecordBean())) } },
            MyPPTAdapter(mutableListOf(MyPPTBean(), MyPPTBean()), c).let { a -> a to { a.setData(listOf(MyPPTBean())) } },
            SelectTemplateAdapter(mutableListOf(SelectTemplateBean(), SelectTemplateBean()), c).let { a -> a to { a.setData(listOf(SelectTemplateBean())) } },
            TypeAdapter("1", mutableListOf(PptMubanBean(), PptMubanBean()), c).let { a -> a to { a.setData(listOf(PptMubanBean())) } },
            TypePDFAdapter(mutableListOf(TypePdfBean(), TypePdfBean()), c).let { a -> a to { a.setData(listOf(TypePdfBean())) } }
        )
        for ((adapter, append) in appends) {
            val inserted = mutableListOf<Int>()
            // Each adapter gets its own observer and list, so one adapter's notices cannot leak
            // into another's check.
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Each notice adds both numbers to the list, so two notices make it longer and
                // fail the check.
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += listOf(positionStart, itemCount) }
            })
            append()
            // Exactly one notice of one row at position 2 passes. A full data-set change calls no
            // insert, which leaves the list empty and fails, and the adapter's class name labels
            // the failure.
            assertEquals(adapter.javaClass.simpleName, listOf(2, 1), inserted)
            // The appended row must be counted too, so the total is 3.
            assertEquals(3, adapter.itemCount)
        }
    }
}
