/*
 * Lets a signed-in user start a generation flow from one of three inputs: a typed topic, pasted
 * text, or an uploaded document. Tapping a tab sets `type` and shows its input; tapping
 * relative_sc checks the login token, may require a run of FullScreen results first, checks the
 * input for the current type and opens SelectTemplate or GenerateOutline with matching extras. In
 * document mode, onActivityResult copies the picked file into the cache and rightDatelist uploads
 * it, storing the returned fileurl. The upload callbacks report back only through `handler`
 * message codes and the shared `message` field.
 */
package com.quaratra.hbdigital.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.documentfile.provider.DocumentFile

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.FullScreen
import com.quaratra.hbdigital.ui.activity.GenerateOutline
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.ui.activity.SelectTemplate
import com.quaratra.hbdigital.ui.fragment.base.BaseFragment
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils

import java.io.File
import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class EffectsFragment : BaseFragment(),View.OnClickListener {

    private lateinit var relative_srzt: RelativeLayout
    private lateinit var relative_wbsc: RelativeLayout
    private lateinit var relative_scwd: RelativeLayout
    private lateinit var text_srzt:TextView
    private lateinit var text_wbsc:TextView
    private lateinit var text_sc:TextView
    private lateinit var text_scwd:TextView
    private lateinit var text_wjm:TextView
    private lateinit var imag_jt:ImageView
    private lateinit var imag_type:ImageView
    private lateinit var text_wd:TextView
    /**
     * Mode selector: "1" topic, "2" pasted text, "3" document. Only the three tab branches of
     * onClick set it, and the generate branch treats any value other than "1" or "2" as document
     * mode.
     */
    private var type="1"
    private var pptsid=""
    /**
     * Matched in onActivityResult to tell the document picker's result apart from the FullScreen
     * result, which uses 888.
     */
    private var REQUEST_CODE_SELECT_FILE=456
    /**
     * Empty until an upload returns code "0", and emptied again when another document is picked.
     * The document mode refuses to generate while it is still empty.
     */
    private var fileurl=""
    private lateinit var relative_wb:RelativeLayout
    private lateinit var relaive_wd:RelativeLayout
    private lateinit var edit_srzt:EditText
    private lateinit var edit_wbsc:EditText
    private lateinit var text_wz:TextView
    private lateinit var relative_sc:RelativeLayout
    private lateinit var linear_hyyc:LinearLayout
    /**
     * FullScreen results still needed before a generation is allowed when the gate is on and
     * "ishy" is not "1". For example, 3, 2, 1, then 0 lets the next tap generate, after which it
     * goes back to 3.
     */
    private var istz=3

    /**
     * Builds a new fragment on each call and attaches the bundle as its arguments only when one is
     * given, so a null leaves arguments unset.
     */
    fun newInstance(bundle: Bundle?): EffectsFragment {
        val fragment = EffectsFragment()
        if (bundle != null) {
            fragment.arguments = bundle
        }

        return fragment
    }
    override fun getContentViewId(): Int {
        return  R.layout.fragment_effects
    }

    /**
     * Runs after the base class has a root view, which each lookup asserts with !!. It also wires
     * every clickable area to onClick and sets the first label state from the stored flags.
     */
    override fun initView(savedInstanceState: Bundle?) {
        relative_srzt = getRootView()!!.findViewById(R.id.relative_srzt)
        relative_wbsc = getRootView()!!.findViewById(R.id.relative_wbsc);
        relative_scwd=getRootView()!!.findViewById(R.id.relative_scwd)
        text_srzt = getRootView()!!.findViewById(R.id.text_srzt)
        text_wbsc = getRootView()!!.findViewById(R.id.text_wbsc)
        text_sc = getRootView()!!.findViewById(R.id.text_sc)
        edit_srzt = getRootView()!!.findViewById(R.id.edit_srzt)
        text_scwd = getRootView()!!.findViewById(R.id.text_scwd)
        text_wjm = getRootView()!!.findViewById(R.id.text_wjm)
        imag_jt = getRootView()!!.findViewById(R.id.imag_jt)
        imag_type = getRootView()!!.findViewById(R.id.imag_type)
        text_wd = getRootView()!!.findViewById(R.id.text_wd)
        relative_wb = getRootView()!!.findViewById(R.id.relative_wb)
        relaive_wd = getRootView()!!.findViewById(R.id.relaive_wd)
        linear_hyyc = getRootView()!!.findViewById(R.id.linear_hyyc)
        text_wz = getRootView()!!.findViewById(R.id.text_wz)
        edit_wbsc = getRootView()!!.findViewById(R.id.edit_wbsc)
        relative_sc = getRootView()!!.findViewById(R.id.relative_sc)
        edit_wbsc.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Rewrites the counter on every edit, for example "abc" shows "3/2000". The count
                // is only displayed and does not limit what can be typed.
                text_wz.text="${s.toString().length}/2000"

            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        relative_srzt.setOnClickListener(this)
        relative_sc.setOnClickListener(this)
        relative_wbsc.setOnClickListener(this)
        relative_scwd.setOnClickListener(this)
        relaive_wd.setOnClickListener(this)
        // Stored flag "isyc" equal to "true" turns the gate on, and "ishy" equal to "1" skips it.
        // In any other case the gate row is hidden and the button reads as immediate generation.
        if(SpUtil.get("isyc","")=="true") {
            if(SpUtil.get("ishy","")=="1"){
                linear_hyyc.visibility=View.GONE
                text_sc.setText("立即生成")
            }else{
                text_sc.setText("看广告" + "3" + "次免费生成");
                linear_hyyc.visibility=View.VISIBLE
            }
        }else{
            linear_hyyc.visibility=View.GONE
            text_sc.setText("立即生成")
        }
    }

    /**
     * Public so a host can refresh the gate row and button label after the stored flags change. It
     * uses the same branches as initView but shows the literal 3, not istz, and leaves istz
     * unchanged.
     */
    public fun setDate(){
        if(SpUtil.get("isyc","")=="true") {
            if(SpUtil.get("ishy","")=="1"){
                linear_hyyc.visibility=View.GONE
                text_sc.setText("立即生成")
            }else {
                text_sc.text = "看广告3次免费生成"
                linear_hyyc.visibility = View.VISIBLE
            }
        }else{
            linear_hyyc.visibility=View.GONE
            text_sc.setText("立即生成")
        }
    }

    /**
     * Every tab branch restyles all three labels, so exactly one is blue and bold. It also shows
     * exactly one of the three input areas, which keeps the visible input in step with `type`.
     */
    override fun onClick(v: View?) {
     when(v?.id){
         R.id.relative_srzt->{
             type="1"
             text_srzt.setTextColor(Color.parseColor("#4d87ff"))
             text_wbsc.setTextColor(Color.parseColor("#232323"))
             text_scwd.setTextColor(Color.parseColor("#232323"))
             text_srzt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
             text_wbsc.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
             text_scwd.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
             imag_jt.setImageResource(R.mipmap.ico_jt1)
             edit_srzt.visibility=View.VISIBLE
             relative_wb.visibility=View.GONE
             relaive_wd.visibility=View.GONE
         }
         R.id.relative_wbsc->{
             type="2"
             text_srzt.setTextColor(Color.parseColor("#232323"))
             text_wbsc.setTextColor(Color.parseColor("#4d87ff"))
             text_scwd.setTextColor(Color.parseColor("#232323"))
             text_srzt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
             text_wbsc.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
             text_scwd.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
             imag_jt.setImageResource(R.mipmap.ico_jt2)
             edit_srzt.visibility=View.GONE
             relative_wb.visibility=View.VISIBLE
             relaive_wd.visibility=View.GONE
         }
         R.id.relative_scwd->{
             type="3"
             text_srzt.setTextColor(Color.parseColor("#232323"))
             text_wbsc.setTextColor(Color.parseColor("#232323"))
             text_scwd.setTextColor(Color.parseColor("#4d87ff"))
             text_srzt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
             text_wbsc.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
             text_scwd.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
             imag_jt.setImageResource(R.mipmap.ico_jt3)
             edit_srzt.visibility=View.GONE
             relative_wb.visibility=View.GONE
             relaive_wd.visibility=View.VISIBLE
         }
         // An empty stored token counts as signed out; the user is sent to PasswordLogin and no
         // picker opens.
         R.id.relaive_wd->{
             if(SpUtil.get("token","")==""){
                 ToastUtils.showToast("请先登录")
                 startActivity(Intent(requireActivity(), PasswordLogin::class.java))
                 return
             }
             // The wildcard type is narrowed by EXTRA_MIME_TYPES to the seven listed formats.
             // CATEGORY_OPENABLE asks only for URIs that can be opened as a stream, which the copy
             // in onActivityResult depends on.
             val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                 type = "*/*" // 允许选择所有类型，再由 MIME 列表限定
                 putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                     "application/pdf",  // PDF
                     "application/msword",  // DOC
                     "application/vnd.openxmlformats-officedocument.wordprocessingml.document",  // DOCX
                     "application/vnd.ms-excel",  // XLS
                     "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",  // XLSX
                     "application/vnd.ms-powerpoint",  // PPT
                     "application/vnd.openxmlformats-officedocument.presentationml.presentation"  // PPTX
                 ))
                 addCategory(Intent.CATEGORY_OPENABLE)
             }
             startActivityForResult(intent, REQUEST_CODE_SELECT_FILE)
         }
         // Generate button: the login check comes first, then the gate, then the check for the
         // current mode's input.
         R.id.relative_sc->{
             if(SpUtil.get("token","")==""){
                 ToastUtils.showToast("请先登录")
                 startActivity(Intent(requireActivity(), PasswordLogin::class.java))
                 return
             }
             if(SpUtil.get("isyc","")=="true") {
                 // Passes when the gate is skipped for this user or when istz has already reached
                 // 0.
                 if(SpUtil.get("ishy","")=="1"||istz==0) {
                     when (type) {
                         "1" -> {
                             if (edit_srzt.text.length == 0) {
                                 ToastUtils.showToast("请输入主题")
                                 return
                             }
                             requireActivity().startActivity(Intent(activity, SelectTemplate::class.java).putExtra("tztype", "1").putExtra("srk", edit_srzt.text.toString()))
                         }

                         "2" -> {
                             if (edit_wbsc.text.length == 0) {
                                 ToastUtils.showToast("请输入文本内容")
                                 return
                             }
                             requireActivity().startActivity(Intent(activity, GenerateOutline::class.java).putExtra("tztype", "2").putExtra("srk", edit_wbsc.text.toString()))
                         }

                         else -> {
                             // Stays empty until an upload succeeds and is emptied again on each
                             // new pick, so a pending or failed upload blocks this path.
                             if (fileurl == "") {
                                 ToastUtils.showToast("请上传文档")
                                 return
                             }
                             requireActivity().startActivity(Intent(activity, GenerateOutline::class.java).putExtra("tztype", "3").putExtra("fileurl", fileurl))
                         }
                     }
                     // Reset only after one of the three launches has run, since an empty input
                     // returns earlier and keeps the unlocked count at 0.
                     istz = 3
                     if (SpUtil.get("ishy", "") == "1") {
                         linear_hyyc.visibility=View.GONE
                         text_sc.setText("立即生成")
                     }else{
                         text_sc.setText("看广告" + istz + "次免费生成");
                         linear_hyyc.visibility=View.VISIBLE
                     }


                 }else{
                     // Gate not yet met: starts FullScreen for result 888, and its result is
                     // counted in onActivityResult.
                     startActivityForResult(Intent(requireActivity(),FullScreen::class.java),888)
                 }
             }else{
                 // Gate turned off: the same input checks and launches as above, with no count to
                 // update.
                 when (type) {
                     "1" -> {
                         if (edit_srzt.text.length == 0) {
                             ToastUtils.showToast("请输入主题")
                             return
                         }
                         requireActivity().startActivity(Intent(activity, SelectTemplate::class.java).putExtra("tztype", "1").putExtra("srk", edit_srzt.text.toString()))

                     }

                     "2" -> {
                         if (edit_wbsc.text.length == 0) {
                             ToastUtils.showToast("请输入文本内容")
                             return
                         }
                         requireActivity().startActivity(Intent(activity, GenerateOutline::class.java).putExtra("tztype", "2").putExtra("srk", edit_wbsc.text.toString()))
                     }

                     else -> {
                         if (fileurl == "") {
                             ToastUtils.showToast("请上传文档")
                             return
                         }
                         requireActivity().startActivity(Intent(activity, GenerateOutline::class.java).putExtra("tztype", "3").putExtra("fileurl", fileurl))
                     }
                 }

             }
         }
     }
    }

    /**
     * The two request codes are checked separately, and each needs RESULT_OK and a non-null
     * Intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==888&&resultCode==Activity.RESULT_OK&&data!=null){
            if(data.getStringExtra("key_result")=="1"){
                // A key_result of "1" counts one step toward unlocking, for example going from 2
                // to 1 changes the label to show 1. At 0 the label switches to immediate
                // generation and the next tap goes straight through.
                istz--
                if(istz==0){
                    text_sc.setText("立即生成")

                }else{
                    text_sc.setText("看广告" + istz + "次免费生成");
                }

            }else{
                // Any other key_result shows the string resource and leaves istz as it is.
                val ad_error = requireContext().resources.getString(R.string.vidowtime)
                ToastUtils.showToast(ad_error)
            }

        }
        if(requestCode==REQUEST_CODE_SELECT_FILE&&resultCode==Activity.RESULT_OK&&data!=null){
            // A result with no URI returns quietly and leaves the earlier selection in place.
            val uri: Uri = data.data?:return
            text_wd.visibility=View.GONE
            imag_type.visibility=View.VISIBLE
            // Uses the MIME type first and falls back to the path suffix in getFileExtension.
            val ext = getFileExtension(uri,requireActivity())

            val allowedExtensions = listOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx")
            // Only the seven undotted extensions pass. A null result or any other extension shows
            // a toast and stops before the copy and upload.
            if (ext == null || ext !in allowedExtensions) {
                ToastUtils.showToast("此类文档暂不支持转换")
                return
            }
            when (ext) {
                "pdf", ".pdf" -> imag_type.setImageResource(R.mipmap.ico_pdf)
                "doc", ".doc" -> imag_type.setImageResource(R.mipmap.ico_doc)
                "docx", ".docx" -> imag_type.setImageResource(R.mipmap.ico_docx)
                "xls", ".xls" -> imag_type.setImageResource(R.mipmap.ico_xls)
                "xlsx", ".xlsx" -> imag_type.setImageResource(R.mipmap.ico_xlsx)
                "ppt", ".ppt" -> imag_type.setImageResource(R.mipmap.ico_ppt)
                "pptx", ".pptx" -> imag_type.setImageResource(R.mipmap.ico_pptx)
            }

            // 获取文件名
            val documentFile = DocumentFile.fromSingleUri(requireActivity(), uri)
            val fileName = documentFile?.name

            // DocumentFile may give no name, in which case the label gets null.
            text_wjm.setText(fileName)
            // Clears the earlier upload's URL so generation cannot use the wrong document while
            // this one is uploading or if it fails.
            fileurl=""
            // 附件名称
            Log.d("SelectedFile", "路径: $uri, 扩展名: .$ext,文件名："+fileName)

            // 创建临时文件
            val tempFile = File(
                requireActivity().cacheDir,  // 使用应用缓存目录
                "temp_image_${System.currentTimeMillis()}.${ext}"  // 唯一文件名
            )

            // 将URI内容写入临时文件
            try {
                // The picked URI is copied into the app cache because the upload call takes a file
                // path. A null stream is turned into an IOException so it takes the same catch block
                // as a failed copy.
                requireActivity().contentResolver.openInputStream(uri)?.use { inputStream ->
                    tempFile.outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                } ?: throw IOException("Failed to open input stream")

                // 获取绝对路径
                println("获取文件路径-->"+tempFile.absolutePath)
                // Hands the cached copy's path to the upload. On a successful upload, fileurl is
                // filled in.
                rightDatelist(tempFile.absolutePath)
            } catch (e: IOException) {
                // If the copy fails, fileurl stays empty and nothing is uploaded.
                e.printStackTrace()
                // 删除未完成写入的临时文件
                tempFile.delete()
            }
        }
    }
    /**
     * For example, a provider type of "application/pdf" maps to "pdf". With no usable type, a path
     * ending ".../Report.PPTX" gives "pptx". A path with no dot returns the whole path, which then
     * fails the allowed-list check in the caller.
     */
    private fun getFileExtension(uri: Uri,context: Context): String? {
        // 获取 MIME 类型
        val mimeType = context.contentResolver.getType(uri)

        // 尝试从 MIME 类型获取扩展名
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)

        // 如果 MIME 方式失败，尝试从 URI 路径获取
        return ext ?: uri.path?.substringAfterLast('.')?.lowercase(Locale.ROOT)
    }
    /**
     * Shows the loading dialog, then posts the file with the stored token to NetConst.ADDFJ. Every
     * outcome sends one handler message, and each handled code hides the dialog again.
     */
    private fun rightDatelist(filePath: String) {
        DialogUtils.showLoadingDialog(requireActivity())
        val url = NetConst.ADDFJ

        println("===>>上传附件url："+url)
        println("===>>上传附件文件url："+filePath)
        Okhttp3Utils.getInstance().doPostFileImag(url, filePath,SpUtil.get("token",""),object : Okhttp3Utils.MyNetCall{
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response?) {
                val str = response!!.body!!.string()
                try {
                    println("===>>上传附件返回："+str)
                    val jsonObject = JSONObject(str)
                    // Code "0" means success. Its "data" value is read as a string and parsed
                    // again as JSON to get fileurl.
                    if(jsonObject.getString("code") == "0") {
                        val jao= JSONObject(jsonObject.getString("data"))
                        fileurl=jao.getString("fileurl")
                        val m = Message()
                        m.what=1
                        handler.sendMessage(m)
                    } else {
                        // Code "100" clears the stored token and sends 88 so the handler can call
                        // MyApplication.init().
                        if(jsonObject.getString("code") == "100") {
                            SpUtil.put("token","")
                            val m = Message()
                            m.what=88
                            handler.sendMessage(m)
                        }else {
                            // Any other code passes the server's msg text through `message` for
                            // the toast in case 2.
                            message = jsonObject.getString("msg")
                            val m = Message()
                            m.what = 2
                            handler.sendMessage(m)
                        }
                    }
                }catch (e:JSONException){
                    e.printStackTrace()
                    message = "数据解析失败"
                    val m = Message()
                    m.what = 2
                    handler.sendMessage(m)
                }
            }

            // A transport failure reaches the user as case 2 with a fixed network-error text.
            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val m = Message()
                m.what = 2
                handler.sendMessage(m)
            }

        })

    }
    /**
     * Written just before each what=2 message is sent and read only in case 2, so it is always set
     * when it is read.
     */
    private lateinit var message:String
    /**
     * The no-argument Handler uses the Looper of the thread that creates the fragment. Callbacks
     * send Message codes here instead of touching views or dialogs directly: 1 hides the dialog, 2
     * also shows `message`, and 88 also calls MyApplication.init().
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    DialogUtils.hideLoadingDialog()
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                3->{
                    DialogUtils.hideLoadingDialog()

                }
                88->{
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
            }
        }
    }
    /**
     * These lifecycle overrides only delegate to the base class and add no behavior of their own.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
