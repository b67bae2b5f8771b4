/*
 * Shows a two-column grid of eight fixed file conversion choices and sends taps on five header
 * views to other screens. initView finds the views, builds the choice list, hands it to
 * FileFormatAdapter and makes this activity the click listener for those views. onClick then
 * dispatches by view id. The type codes "1", "2" and "3" used in the list are the same values
 * passed as the "type" extra to ConvertPDFDocument.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.FileFormatAdapter
import com.quaratra.hbdigital.javabean.FileFormatConversionBean
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.SpacesItemDecoration

class FileFormatConversion: BaseActivity() {
    private lateinit var adapter: FileFormatAdapter
    /**
     * Backing list for the adapter, filled once in initView with eight entries in display order.
     */
    private lateinit var sxlist: MutableList<FileFormatConversionBean>
    private lateinit var list_view: androidx.recyclerview.widget.RecyclerView
    /**
     * Supplies the layout resource used for this screen.
     */
    override fun getContentViewId(): Int {
        return com.quaratra.hbdigital.R.layout.fileformatconversion
    }
    private lateinit var imag_fh: ImageView
    private lateinit var linear_gl: LinearLayout
    private lateinit var relative_pzw: LinearLayout
    private lateinit var relative_wzp: LinearLayout
    private lateinit var relative_pzimag: LinearLayout
    /**
     * Order matters here: the views must be found before listeners are set on them, and sxlist
     * must be filled before the adapter is built from it.
     */
    override fun initView(savedInstanceState: Bundle?) {
        sxlist = ArrayList<FileFormatConversionBean>()
        imag_fh = findViewById(R.id.imag_fh)
        linear_gl = findViewById(R.id.linear_gl)
        relative_pzw = findViewById(R.id.relative_pzw)
        relative_wzp = findViewById(R.id.relative_wzp)
        relative_pzimag = findViewById(R.id.relative_pzimag)

        list_view = findViewById(R.id.list_view)
        // The grid manager assigned a few lines below replaces this linear one, so the list ends
        // up laid out in two columns per row.
        list_view.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this,androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,false)
        val manager =androidx.recyclerview.widget.GridLayoutManager(
            this,
            2
        ) // spanCount 指 一行的格子数
        list_view.addItemDecoration(SpacesItemDecoration(20))
        list_view.layoutManager=manager


        // Builds one entry per index. i 1 to 6 give type "1" PDF-to-office choices with gstype
        // docx, doc, pptx, ppt, xlsx and xls. i 7 gives type "2" with gstype pdf. The else branch
        // is reached only by i 8 and gives type "3" with gstype imag.
        for (i in 1..8){
            val fileFormatConversionBean = FileFormatConversionBean()
            if (i==1){
                fileFormatConversionBean.type="1"
                fileFormatConversionBean.name="PDF转docx"
                fileFormatConversionBean.gstype="docx"
            }else if (i==2){
                fileFormatConversionBean.type="1"
                fileFormatConversionBean.name="PDF转doc"
                fileFormatConversionBean.gstype="doc"
            }else if (i==3){
                fileFormatConversionBean.type="1"
                fileFormatConversionBean.name="PDF转pptx"
                fileFormatConversionBean.gstype="pptx"
            }else if (i==4){
                fileFormatConversionBean.type="1"
                fileFormatConversionBean.name="PDF转ppt"
                fileFormatConversionBean.gstype="ppt"
            }else if (i==5){
                fileFormatConversionBean.type="1"
                fileFormatConversionBean.name="PDF转xlsx"
                fileFormatConversionBean.gstype="xlsx"
            }else if (i==6){
                fileFormatConversionBean.type="1"
                fileFormatConversionBean.name="PDF转xls"
                fileFormatConversionBean.gstype="xls"
            }else if (i==7){
                fileFormatConversionBean.type="2"
                fileFormatConversionBean.name="文档转PDF"
                fileFormatConversionBean.gstype="pdf"
            }else {
                fileFormatConversionBean.type="3"
                fileFormatConversionBean.name="文档转图片"
                fileFormatConversionBean.gstype="imag"
            }
            sxlist.add(fileFormatConversionBean)
        }
        // The adapter receives the filled list and this activity; what an item tap does is decided
        // in FileFormatAdapter.
        adapter= FileFormatAdapter(sxlist,this)
        list_view.adapter=adapter

        // All five views share this activity as their listener, so onClick tells them apart by id.
        imag_fh.setOnClickListener(this)
        linear_gl.setOnClickListener(this)
        relative_pzw.setOnClickListener(this)
        relative_wzp.setOnClickListener(this)
        relative_pzimag.setOnClickListener(this)
    }

    /**
     * A null view or an id not listed here falls through the when and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh->{
                finish()
            }
            R.id.linear_gl->{
                startActivity(Intent(this@FileFormatConversion, FileConversionRecord::class.java))
            }
            // This shortcut matches the first grid entry: type "1" with target format docx. The
            // other two shortcuts send only type, with no gstype extra.
            R.id.relative_pzw->{
                startActivity(Intent(this@FileFormatConversion, ConvertPDFDocument::class.java).putExtra("type","1").putExtra("gstype","docx"))
            }
            R.id.relative_wzp->{
                startActivity(Intent(this@FileFormatConversion, ConvertPDFDocument::class.java).putExtra("type","2"))
            }
            R.id.relative_pzimag->{
                startActivity(Intent(this@FileFormatConversion, ConvertPDFDocument::class.java).putExtra("type","3"))
            }
        }
    }
}
