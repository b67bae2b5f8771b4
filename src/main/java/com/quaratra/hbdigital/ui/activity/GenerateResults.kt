/*
 * Shows the pictures whose URLs arrive in the "zhlist" extra, each one loaded by Glide into its
 * own ImageView and stacked in linear_list.
 */
package com.quaratra.hbdigital.ui.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity

import java.util.ArrayList

/**
 * Results screen: the pictures of a PDF-to-pictures conversion. The back button closes it.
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
        // ConvertPDFDocument's result pictures (zhlist), one under another
        for (url in intent.getStringArrayListExtra("zhlist") ?: ArrayList<String>()) {
            val imageView = ImageView(this)
            // The view resizes to keep each picture's aspect ratio, so images of different heights
            // stack without distortion.
            imageView.adjustViewBounds = true
            // Glide.with(this) ties each load to this activity's lifecycle.
            Glide.with(this).load(url).into(imageView)
            linear_list.addView(imageView)
        }


    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.imag_fh->{
                finish()
            }
        }
    }
}
