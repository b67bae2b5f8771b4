/*
 * Previews a document in the Tencent TBS file reader and can download its source with the system
 * DownloadManager. initView passes the intent's filePath and fileExt to openFile, which waits for
 * the root FrameLayout to be laid out before handing its height to the reader. destroy clears the
 * container and closes the reader at most once, whether it is reached from onPause while finishing
 * or from onDestroy. onConfigurationChanged forwards the new size to the reader after the next
 * layout.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.DownloadManager
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.ToastUtils
import com.tencent.tbs.reader.ITbsReaderCallback
import com.tencent.tbs.reader.TbsFileInterfaceImpl

class PreviewActivity : BaseActivity() {
    /**
     * Turns true once destroy has run, so the reader is closed only once.
     */
    private   var isDestroyed: Boolean = false
    private lateinit var imag_fh: ImageView

    private lateinit var relaitve_xyb: RelativeLayout


    private lateinit var mFlRoot: FrameLayout

    private lateinit var mRl: RelativeLayout

    override fun getContentViewId(): Int =R.layout.preview


    override fun initView(savedInstanceState: Bundle?) {


        mFlRoot = findViewById(R.id.content)
        mRl = findViewById(R.id.reader_top)

        imag_fh = findViewById(R.id.imag_fh)
        relaitve_xyb = findViewById(R.id.relaitve_xyb)
        imag_fh.setOnClickListener(this@PreviewActivity)
        relaitve_xyb.setOnClickListener(this@PreviewActivity)

        //预览文件
        var filePath = intent.getStringExtra("filePath").toString()
        var fileExt = intent.getStringExtra("fileExt").toString()
        openFile(filePath,fileExt)


    }

    override fun onClick(v: View?) {
        when(v?.id){
              R.id.imag_fh ->{
                      finish()
              }
              R.id.relaitve_xyb ->{
                  // The url extra is read when the button is tapped, and the file is saved under
                  // the fixed name given here.
                  downloadFile(
                      this, intent.getStringExtra("url").toString(),
                      "下载文档"
                  )
              }
        }
    }



    /**
     * DownloadManager系统下载
     */
    fun downloadFile(context: Context, url: String?, fileName: String?) {
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadUri = Uri.parse(url)
        val request = DownloadManager.Request(downloadUri).apply {
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        // The download runs in the system service; the returned id is not kept, so this screen
        // does not follow its progress.
        downloadManager.enqueue(request)
        ToastUtils .showToast("已开始下载，请注意导航栏下载进度")
    }


    /**
     * 打开文档
     */
    fun openFile(filePath: String, fileExt: String) {
        val readerCallback = ITbsReaderCallback { actionType, args, result ->
            //通过actionType不同做不同的处理
            println("actionType=" + actionType .toString()+ "，args=" + args .toString()+ "，result=" + result)

            if (null != actionType) {
                // Only action 7000 with a Bundle whose typeId is 1 closes the page; getInt yields
                // 0 when typeId is absent, which leaves the page open.
                if (7000 == actionType) {
                    // typeId为1时关闭预览页面
                    if (args is Bundle) {
                        val typeId = args.getInt("typeId")
                        if (1 == typeId) {
                            finish()
                        }
                    }
                }
            }
        }
        val bundle = Bundle()
        //传递filePath，fileExt，tempPath等字段
        bundle.putString("filePath", filePath)
        bundle.putString("fileExt", fileExt)
        bundle.putString("tempPath", getExternalFilesDir("temp")!!.absolutePath)
        // Posted so it runs after layout; called directly, mFlRoot.height could still be 0.
        mFlRoot.post {
            bundle.putInt("set_content_view_height", mFlRoot.height)
            TbsFileInterfaceImpl.getInstance().openFileReader(this@PreviewActivity, bundle, readerCallback, mFlRoot)
        }
    }

    @Suppress("VIRTUAL_MEMBER_HIDDEN") // android-all's Context has a hidden destroy(); the SDK's has none
    private fun destroy() {
        if (this.isDestroyed) {
            return
        }
        mFlRoot.removeAllViews()
        TbsFileInterfaceImpl.getInstance().closeFileReader()
        this.isDestroyed = true
    }


    override fun onPause() {
        super.onPause()
        // Releases the reader as soon as the activity is finishing; the later onDestroy call then
        // returns early through the flag.
        if (isFinishing) {
            destroy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroy()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The listener removes itself first, so it fires once per configuration change and reports
        // the size measured after the new layout.
        mFlRoot.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mFlRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val width = mFlRoot.width
                val height = mFlRoot.height
                TbsFileInterfaceImpl.getInstance().onSizeChanged(width, height)
            }
        })
    }


}
