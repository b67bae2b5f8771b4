package com.quaratra.hbdigital.ui.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity

import java.util.ArrayList

/**
 * Results screen. Only the back button is wired, and it closes the activity.
 */
class GenerateResults:BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.generateresults
    }
    private lateinit var imag_fh:ImageView
    private lateinit var text_title:TextView
    private lateinit var linear_list:LinearLayout
    private lateinit var images:List<Bitmap>
    override fun initView(savedInstanceState: Bundle?) {
        images=ArrayList<Bitmap>()
        imag_fh=findViewById(R.id.imag_fh)
        text_title=findViewById(R.id.text_title)
        text_title.text="生成结果"
        linear_list=findViewById(R.id.linear_list);
        imag_fh.setOnClickListener(this)


    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.imag_fh->{
                finish()
            }
        }
    }
}
