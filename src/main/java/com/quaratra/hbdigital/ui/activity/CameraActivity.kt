/*
 * Runs a back-camera preview, lets the user take or pick a picture, crop it with an overlay, and
 * upload the crop as Base64 JPEG to a search endpoint, then streams an answer into a result
 * dialog. A picture from takePhoto or the gallery becomes originalBitmap and switches the screen
 * into crop mode (istc false). The capture button then crops and rotates by xzds, and either
 * uploads at once or first opens FullScreen, depending on the "ishy" preference and istz. Network
 * callbacks never touch views: they store results in fields (listString, listsj, taskid, finished,
 * lenth, message) and post a Message to handler, which does all UI work on the main thread. A
 * successful search submits the joined result lines to the AI endpoint, and case 3 starts a
 * one-second polling loop that appends chunks until the reply's finished flag is not "0".
 */
package com.quaratra.hbdigital.ui.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.utils.CropOverlayView
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

class CameraActivity : FragmentActivity() {
    /**
     * Enabled only from takePhoto until onImageSaved; its readings pick the rotation that
     * getCroppedBitmap applies to a captured picture.
     */
    private lateinit var orientationListener: OrientationEventListener
    private var animator: ValueAnimator? = null
    private var currentLength = 0

    /**
     * Rebuilt on every startCamera call and null until the first camera bind completes, so
     * takePhoto does nothing before then.
     */
    internal var imageCapture: ImageCapture? = null
    private val preview = Preview.Builder().build()
    private var camera: Camera? = null
    private lateinit var previewView: PreviewView
    private lateinit var captureButton: ImageButton
    private lateinit var imag_pz: ImageView
    private lateinit var cropOverlayView: CropOverlayView
    /**
     * Assigned only by a gallery pick or a saved capture, each before istc turns false; cropping
     * is only reached while istc is false, so the lateinit is set whenever it is read.
     */
    private lateinit var originalBitmap: Bitmap
    private lateinit var imag_st: ImageView
    private lateinit var btnCancel: LinearLayout
    private lateinit var text_fh: TextView
    /**
     * True while the live preview shows: the capture button shoots and cancel finishes the
     * activity. False while a picture is in crop mode: the button crops and cancel returns to the
     * preview.
     */
    private var istc = true
    /**
     * Keeps startTimer from posting timerRunnable twice and lets a queued run stop rescheduling
     * itself once stopTimer clears it.
     */
    private var isTimerRunning = false
    /** Whether polling ran when the activity paused, so onResume starts it again. */
    private var wasTimerRunning = false
    /**
     * True from sending a poll until case 4 handles its reply or it fails, so no second poll goes
     * out with the same lenth meanwhile.
     */
    @Volatile
    private var polling = false
    /**
     * Sent with every poll and advanced by the number of items each reply carries; for example
     * lenth 5 plus a reply of 3 items sends 8 on the next poll. rightDatelistAI resets it to 0 for
     * each new task.
     */
    private var lenth = 0
    /**
     * Lines of the search result, written on the network callback thread and read by handler case
     * 1 after the message arrives.
     */
    private lateinit var listString: MutableList<String>
    /**
     * Only the batch from the latest poll reply; case 4 folds it into context.
     */
    private lateinit var listsj: MutableList<String>
    /**
     * Accumulated answer text of the current task: cleared by rightDatelistAI, extended by case 4
     * and handed whole to animateTextFlow.
     */
    private var context = ""
    private val handlertime = Handler(Looper.getMainLooper())
    private lateinit var text_context: TextView
    private lateinit var scrollview: NestedScrollView
    /**
     * Set from each poll reply; case 4 stops polling on any value other than "0".
     */
    private var finished = "1"
    private var taskid = ""
    /**
     * Set before every case 2 message is sent and read by case 2 as the toast text, so it is
     * always assigned before its first read.
     */
    private lateinit var message: String
    /**
     * Newline-joined result lines, sent to the AI endpoint and later as question_text when adding
     * the question to the error book.
     */
    private  var questions = ""
    private lateinit var imag_sl: ImageView
    private lateinit var linear_hyyc: LinearLayout
    private lateinit var btnSwitchCamera: LinearLayout
    /**
     * Base64 of the last uploaded crop, kept so rightDatelistadd can send it as question_image.
     */
    private var base64Imagecc = ""
    /**
     * Set true only when FullScreen returns key_result "1"; it lets a user without ishy "1"
     * upload, and case 1 clears it after each successful search.
     */
    private var istz = false
    var currentOrientation: Int = Configuration.ORIENTATION_PORTRAIT
    /**
     * Starts at 888, so a crop made before any orientation reading takes the 888 branch in
     * getCroppedBitmap.
     */
    var xzds=888
    /**
     * Lays the content out behind the status bar and makes the bar transparent, builds the capture
     * orientation listener without enabling it, then wires the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        val option =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = (option)

        window.statusBarColor = android.graphics.Color.parseColor("#00000000")
        setContentView(R.layout.activity_camera_crop)
        // Angles 45–134 give xzds 90, 225–314 give 270, and 315–359 or 0–44 give 0; for example
        // 100° gives 90. Angles 135–224 and the -1 reported when the device lies flat match no
        // branch and leave xzds as it was.
        orientationListener = object : OrientationEventListener(this@CameraActivity) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation in 45..134) {
                    currentOrientation = Configuration.ORIENTATION_LANDSCAPE
                    xzds=90
                } else if (orientation in 225..314) {
                    currentOrientation = Configuration.ORIENTATION_LANDSCAPE
                    xzds=270
                } else if (orientation in 315..359 || orientation in 0..44) {
                    currentOrientation = Configuration.ORIENTATION_PORTRAIT
                    xzds=0
                }
                println("打印是否横屏："+xzds)

            }
        }
        initView()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun initView() {
        listString = ArrayList()
        listsj = ArrayList()
        imag_pz = findViewById(R.id.imag_pz)
        previewView = findViewById(R.id.previewView)
        cropOverlayView = findViewById(R.id.cropOverlayView)
        imag_st = findViewById(R.id.imag_st)
        btnCancel = findViewById(R.id.btnCancel)
        imag_sl = findViewById(R.id.imag_sl)
        linear_hyyc = findViewById(R.id.linear_hyyc)
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera)
        text_fh = findViewById(R.id.text_fh)
        captureButton = findViewById(R.id.captureButton)
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // 从相册选择
        btnSwitchCamera.setOnClickListener {
            // Request code 222 returns to onActivityResult, which loads the picked picture into
            // crop mode.
            startActivityForResult(
                Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ), 222
            )
        }
        //示例
        imag_sl.setOnClickListener {
            ISWallet()
        }
        // One button with two roles, chosen by istc: shoot a picture, or crop the shown one and
        // move on to upload.
        captureButton.setOnClickListener {
            if (istc) {
                takePhoto()
            } else {
                imag_st.visibility = View.GONE
                val croppedBitmap = getCroppedBitmap()
                imag_st.setImageBitmap(croppedBitmap)
                // With ishy "1", or after FullScreen returned "1" (istz), the crop is saved and
                // uploaded at once; otherwise FullScreen opens with request code 888 and the user
                // has to press again after it returns.
                if (SpUtil["ishy", ""] == "1"){
                    saveBitmapAndGetUri(croppedBitmap)
                }else{
                    if (istz){
                        saveBitmapAndGetUri(croppedBitmap)
                    }else{
                        val intent = Intent(this, FullScreen::class.java)
                        startActivityForResult(intent,888)
                    }
                }
            }
        }
        // In crop mode, cancel restores the preview views and rebinds the camera instead of
        // closing the activity.
        btnCancel.setOnClickListener {
            if (istc) {
                finish()
            } else {
                istc = true
                previewView.visibility = View.VISIBLE
                imag_pz.visibility = View.GONE
                cropOverlayView.visibility = View.GONE
                text_fh.text = "返回"
                captureButton.setImageResource(R.mipmap.ic_camera)
                btnSwitchCamera.visibility = View.VISIBLE
                imag_st.visibility = View.GONE
                if (allPermissionsGranted()) {
                    startCamera()
                } else {
                    ActivityCompat.requestPermissions(
                        this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
                    )
                }
            }
        }
        // First camera start; without the permission, onRequestPermissionsResult starts the camera
        // or finishes the activity.
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }
        if (SpUtil["ishy", ""] == "1"){
            linear_hyyc.visibility = View.GONE
        }else{
            linear_hyyc.visibility = View.VISIBLE
        }
    }

    // 获取裁剪后的图片
    private fun getCroppedBitmap(): Bitmap {
        // 将裁剪区域坐标转换到原始图片尺寸
        val rectRatio: RectF = cropOverlayView.getCropRectRatio(
            originalBitmap.width,
            originalBitmap.height
        )
        // The ratio rect is used as pixel coordinates of originalBitmap and truncated; for example
        // left 10.7 gives 10, and right 210.4 gives width (199.7).toInt() = 199.
        // Bitmap.createBitmap throws IllegalArgumentException if the rect reaches outside the
        // bitmap.
        val left = rectRatio.left.toInt()
        val top = rectRatio.top.toInt()
        val width = (rectRatio.right - rectRatio.left).toInt()
        val height = (rectRatio.bottom - rectRatio.top).toInt()
        // A crop of the whole picture is originalBitmap itself, which must not be recycled below.
        var bitmap=Bitmap.createBitmap(originalBitmap, left, top, width, height)
        // xzds chooses the rotation. 888 means no orientation reading since takePhoto or a gallery
        // pick reset it. 90 and 270 rotate by that many degrees. 0 (portrait) matches no branch, so
        // no rotation happens.
        when(xzds){
            888->{
                // Only a crop taller than wide is turned by 270°, so a 300×500 crop becomes
                // 500×300; square or wider crops stay as they are.
                if (bitmap.width<bitmap.height){
                    val matrix = Matrix()
                    matrix.postRotate(270f)
                    val rotatedBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.width,
                        bitmap.height, matrix, true
                    )
                    if (bitmap !== originalBitmap) bitmap?.recycle()
                    bitmap = rotatedBitmap
                }
            }
            // Turns the crop whatever its shape; with xzds 90 a 400×200 crop becomes 200×400.
            270,90->{
                val matrix = Matrix()
                if (xzds==90)
                    matrix.postRotate(90f)
                if (xzds==270)
                    matrix.postRotate(270f)
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width,
                    bitmap.height, matrix, true
                )
                if (bitmap !== originalBitmap) bitmap?.recycle()
                bitmap = rotatedBitmap
            }

        }
        // Each call builds a new bitmap from the overlay's current rect, so ISWalletTC gets a
        // fresh crop when it calls this again.
        return bitmap
    }

    // 启动相机
    private fun startCamera() {
        // Reads the full screen size up front on the calling thread; the listener below runs on
        // the main executor once the provider is ready, builds new Preview and ImageCapture use
        // cases sized from previewView, and binds them to this activity's lifecycle.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point().apply {
            display.getRealSize(this)
        }
        val winwidth=point.x
        val winhieight=point.y
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            // 使用Preview.Builder构建预览
            val preview = Preview.Builder()
                .setTargetResolution(Size(previewView!!.width, previewView!!.height))
                .setDefaultResolution(
                    Size(winwidth, winhieight)
                )
                .build().apply {
                    setSurfaceProvider(previewView!!.surfaceProvider)
                }
            // Latency-first capture mode, with the same target and default sizes as the preview.
            imageCapture = ImageCapture.Builder()
                .setTargetResolution(Size(previewView!!.width, previewView!!.height))
                .setDefaultResolution(
                    Size(winwidth, winhieight)
                )
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // Unbinding first lets repeated calls (cancel, case 1, permission grant) replace
                // the earlier use cases instead of adding more; a bind failure is only logged.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture
                )
            } catch (exc: Exception) {
                Log.e(TAG, "相机绑定失败", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // 检查权限
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Only RESULT_OK is handled, so a cancelled gallery pick keeps the preview and a cancelled
     * FullScreen leaves istz unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                222 -> {
                    // A picked picture has no orientation reading of its own.
                    xzds=888
                    val uri = data?.data
                    // The picked picture must decode: uriToBitmap returns null for a missing uri
                    // or an unreadable stream, and the !! then throws NullPointerException.
                    originalBitmap = uriToBitmap(this@CameraActivity, uri)!!
                    // 加载原始图片
                    imag_pz.setImageBitmap(originalBitmap)
                    previewView.visibility = View.GONE
                    imag_pz.visibility = View.VISIBLE
                    cropOverlayView.visibility = View.VISIBLE
                    text_fh.text = "重选"
                    // The button icon shows the next step: upload directly for ishy "1", otherwise
                    // the FullScreen step.
                    if (SpUtil["ishy", ""] == "1"){
                        captureButton.setImageResource(R.mipmap.ico_st)
                    }else{
                        captureButton.setImageResource(R.mipmap.ico_kggmf)
                    }

                    btnSwitchCamera.visibility = View.INVISIBLE
                    // Set last so the capture button only switches to its crop role once the
                    // picture and views are in place.
                    istc = false
                }
                888->{
                    val path=data?.getStringExtra("key_result")
                    // Only "1" unlocks the upload; any other value shows the R.string.vidowtime
                    // toast and keeps istz false.
                    if (path=="1"){
                        istz=true
                        captureButton.setImageResource(R.mipmap.ico_st)
                    }else{
                        val string = getResources().getString(R.string.vidowtime)
                        ToastUtils.showToast(string)
                        istz=false
                    }
                }

            }

        }
    }

    /**
     * The result is checked against the permission state again instead of grantResults; a denial
     * closes the activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                ToastUtils.showToast("需要相机权限")
                finish()
            }
        }
    }

    /**
     * Resets xzds and turns on orientationListener so readings taken while the capture runs decide
     * the crop rotation; the JPEG goes to the app's external Pictures folder under a millisecond
     * timestamp name.
     */
    fun takePhoto() {
        xzds=888
        if (orientationListener.canDetectOrientation()) {
            // 如果可以检测方向，则启用 OrientationEventListener
            orientationListener.enable()
        }
        imageCapture?.let {
            // 创建输出文件和选项
            val outputOptions = ImageCapture.OutputFileOptions.Builder(
                File(
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "photo-${System.currentTimeMillis()}.jpg"
                )
            ).build()
            // 拍摄照片
            it.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        val uri = output.savedUri ?: Uri.fromFile(
                            File(
                                output.savedUri?.path ?: ""
                            )
                        )
                        // Decodes the saved file at full size; the crop overlay works on this
                        // bitmap.
                        originalBitmap = uriToBitmap(this@CameraActivity, uri)!!
                        // 加载原始图片
                        imag_pz.setImageBitmap(originalBitmap)
                        previewView.visibility = View.GONE
                        imag_pz.visibility = View.VISIBLE
                        cropOverlayView.visibility = View.VISIBLE
                        istc = false
                        if (SpUtil["ishy", ""] == "1"){
                            captureButton.setImageResource(R.mipmap.ico_st)
                        }else{
                            captureButton.setImageResource(R.mipmap.ico_kggmf)
                        }
                        btnSwitchCamera.visibility = View.INVISIBLE
                        text_fh.text = "重拍"
                        orientationListener.disable()
                    }

                    // On failure only a toast appears; istc stays true, so the screen remains in
                    // preview mode.
                    override fun onError(exc: ImageCaptureException) {
                        ToastUtils.showToast("拍照失败${exc.message}")
                    }
                })
        }
    }

    /**
     * Writes the crop as a quality-100 JPEG temp file, turns it into a content Uri through the
     * "$packageName.fileprovider" authority and passes it to convertImageToBase64; only
     * IOException is caught here.
     */
    fun saveBitmapAndGetUri(bitmap: Bitmap) {
        // 创建保存路径
        val directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File(directory, "temp_${System.currentTimeMillis()}.jpg")
        try {
            // 保存图片到文件
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            // 获取FileProvider的Uri
            val uri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file
            )
            val uri2 = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file
            )
            convertImageToBase64(uri2)

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    //    跟据uri获取图片
    fun uriToBitmap(context: Context, uri: Uri?): Bitmap? {
        // Returns null for a null uri, for a stream that decodeStream cannot decode, or on any
        // exception while opening or reading.
        if (uri == null) return null
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            inputStream?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // 转成Base64
    private fun convertImageToBase64(imageUri: Uri) {
        // Copies the whole file into memory in 1024-byte chunks, encodes it with Base64.DEFAULT
        // (which adds line breaks), stores it in base64Imagecc and starts the search upload before
        // the stream is closed.
        try {
            val inputStream: InputStream? =
                contentResolver.openInputStream(imageUri)
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead)
            }
            val byteArray = byteArrayOutputStream.toByteArray()
            val base64String = Base64.encodeToString(byteArray, Base64.DEFAULT)
            base64Imagecc = base64String
            println("打印图片字符$base64Imagecc")                // 发送请求
            rightDatelist(base64Imagecc)
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

//    拍照搜题
    private fun rightDatelist(urlcc: String) {
        // Shows the loading dialog, posts {token, image} as JSON and maps the reply to handler
        // codes: "0" gives 1, "100" clears the token and gives 88, any other code gives 2 with the
        // server msg, and a network failure gives 2.
        DialogUtils.showLoadingDialog(this@CameraActivity)//显示
        var url = NetConst.PZST
        println("===>>拍照搜题url："+url)
        val jsonObjectTemp = JSONObject()
        try {
            jsonObjectTemp.put("token", SpUtil["token", ""])
            jsonObjectTemp.put("image", urlcc)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The body is serialized before the token is removed, so the request still carries it and
        // only the logged copy omits it.
        var params = jsonObjectTemp.toString()
        // token 不写入日志
        jsonObjectTemp.remove("token")
        println("===>>拍照搜题参数："+jsonObjectTemp)
        Okhttp3Utils.getInstance().doPostJson(url, params, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call, response: Response) {
                // The body is parsed as JSON as it comes. A JSONException is printed and shown as
                // 数据解析失败 through case 2.
                var result = response.body!!.string()
                try {
                    println("===>>拍照搜题返回："+result)
                    val jDat = JSONObject(result)
                    if (jDat.getString("code") == "0") {
                        val jObj = JSONObject(jDat.getString("data"))
                        // Assigned on the callback thread; sendMessage below hands it to case 1.
                        listString = JsonUtil.parseJsonToListint(
                            jObj.getString("result_info"),
                            object : TypeToken<MutableList<String?>?>() {}.type
                        )
                        val message = Message()
                        message.what = 1
                        handler.sendMessage(message)

                    } else if (jDat.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        // The field is assigned before the local Message val of the same name
                        // hides it for the lines that follow.
                        message = jDat.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    val message = Message()
                    message.what = 2
                    handler.sendMessage(message)
                }
            }

            @Throws(IOException::class)
            override fun failed(call: Call, e: IOException) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler.sendMessage(message)
            }
        })
    }
//    添加错题
    private fun rightDatelistadd(urlcc: String) {
        // Sends the current question text, the answer passed in and the last uploaded image; code
        // "0" gives case 5, "100" case 88 and other codes case 2. A network failure or a reply
        // that is not JSON produces no message.
        val url = NetConst.ADDTK
        println("===>>添加错题url：$url")
        val jsonObjectTemp = JSONObject()
        try {
            jsonObjectTemp.put("token", SpUtil["token", ""])
            jsonObjectTemp.put("question_text", questions)
            jsonObjectTemp.put("correct_answer", urlcc)
            jsonObjectTemp.put("question_image", base64Imagecc)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = jsonObjectTemp.toString()
        // token 不写入日志
        jsonObjectTemp.remove("token")
        println("===>>添加错题：$jsonObjectTemp")
        Okhttp3Utils.getInstance().doPostJson(url, params, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call, response: Response) {
                // The body is Java-unescaped before parsing.
                val result = StringEscapeUtils.unescapeJava(response.body!!.string())
                try {
                    println("===>>添加错题返回：$result")
                    val jDat = JSONObject(result)
                    if (jDat.getString("code") == "0") {
                        val message = Message()
                        message.what = 5
                        handler.sendMessage(message)

                    } else if (jDat.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        message = jDat.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            @Throws(IOException::class)
            override fun failed(call: Call, e: IOException) {
            }
        })
    }

//    提交AI
    private fun rightDatelistAI(questions: String) {
        // Resetting lenth and context first makes the polling of the new task start from zero
        // items and empty text.
        lenth = 0
        context = ""
        val url = NetConst.GETAI
        println("===>>提交AIurl：$url")
        val jsonObjectTemp = JSONObject()
        try {
            jsonObjectTemp.put("token", SpUtil["token", ""])
            jsonObjectTemp.put("template_type", "paizhaosoutidaan")
            jsonObjectTemp.put("questions", questions)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = jsonObjectTemp.toString()
        // token 不写入日志
        jsonObjectTemp.remove("token")
        println("===>>提交AI参数：$jsonObjectTemp")
        Okhttp3Utils.getInstance().doPostJson(url, params, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    println("===>>提交AI返回：$result")
                    val jDat = JSONObject(result)
                    if (jDat.getString("code") == "0") {
                        // Written on the callback thread; case 3 starts polling, and every later
                        // poll request carries this taskid.
                        taskid = jDat.getString("taskid")
                        val message = Message()
                        message.what = 3
                        handler.sendMessage(message)

                    } else if (jDat.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        message = jDat.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            @Throws(IOException::class)
            override fun failed(call: Call, e: IOException) {
            }
        })
    }

    private fun rightDatelistcc() {
        // Set before the request; every branch except code "0" clears it here, and after "0" it
        // stays set until case 4 clears it on the main thread.
        polling = true
        val url =
            NetConst.GETSCJG + "?token=" + SpUtil["token", ""].toString() + "&taskid=" + taskid + "&lenth=" + lenth
        // token 不写入日志
        println("====>>查询结果url:" + NetConst.GETSCJG + "?taskid=" + taskid + "&lenth=" + lenth)
        Okhttp3Utils.getInstance().postDataAsynToNet(url, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call, response: Response) {
                val result = response.body!!.string()
                println("===>>查询结果：$result")
                try {
                    val jDat = JSONObject(result)
                    if (jDat.getString("code") == "0") {
                        listsj = JsonUtil.parseJsonToListint(
                            jDat.getString("data"),
                            object : TypeToken<MutableList<String?>?>() {}.type
                        )
                        // Advanced on the callback thread before case 4 runs, so the next poll
                        // asks with the new count even if case 4 is still animating.
                        lenth += listsj.size
                        println("查询结果--->size:$lenth")
                        finished = jDat.getString("finished")
                        val message = Message()
                        message.what = 4
                        handler.sendMessage(message)

                    } else if (jDat.getString("code") == "100") {
                        polling = false
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        polling = false
                        message = jDat.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    polling = false
                    e.printStackTrace()
                }
            }

            @Throws(IOException::class)
            override fun failed(call: Call, e: IOException) {
                polling = false
            }
        })
    }

    /**
     * Runs on the main looper; because isTimerRunning is checked on each run, a run already queued
     * does nothing after stopTimer.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (isTimerRunning) {
                if (!polling) rightDatelistcc() // 调用请求方法
                // The next run is scheduled one second later; it sends a poll only once the
                // previous response has been handled.
                handlertime.postDelayed(this, 1000) // 每秒执行一次
            }
        }
    }
    /**
     * Main-thread sink for every network outcome: 1 search done, 2 error toast from message, 3 AI
     * task accepted, 4 poll batch, 5 error book added, 88 token cleared. Handler() binds to the
     * looper of the thread building the activity, here the main thread.
     */
    var handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Returns the screen to live preview, opens the result dialog, then submits the
                // joined lines. The dialog comes first so text_context and scrollview exist before
                // case 4 animates into them.
                1 -> {
                    istz = false
                    questions = ""
                    DialogUtils.hideLoadingDialog()
                    istc = true
                    previewView.visibility = View.VISIBLE
                    imag_pz.visibility = View.GONE
                    cropOverlayView.visibility = View.GONE
                    text_fh.text = "返回"
                    captureButton.setImageResource(R.mipmap.ic_camera)
                    btnSwitchCamera.visibility = View.VISIBLE
                    imag_st.visibility = View.GONE
                    if (allPermissionsGranted()) {
                        startCamera()
                    } else {
                        ActivityCompat.requestPermissions(
                            this@CameraActivity, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
                        )
                    }
                    ISWalletTC(listString)
                    // For example ["a", "b"] joins to "a\nb"; an empty list leaves questions ""
                    // and that is still submitted.
                    for (i in listString.indices) {
                        if (questions == "")
                            questions = listString[i]
                        else
                            questions = questions + "\n" + listString[i]
                    }
                    rightDatelistAI(questions)
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                3 -> {
                    DialogUtils.hideLoadingDialog()
                    startTimer()
                }

                4 -> {
                    // Clearing polling lets the next timer tick send a poll. For example context
                    // "ab" plus a batch ["c", "d"] becomes "abcd", and the whole string is
                    // animated.
                    polling = false
                    DialogUtils.hideLoadingDialog()
                    for (index in listsj.indices) {
                        context += listsj[index]
                    }
                    // The last batch is still appended and animated even when this stops the
                    // timer.
                    if (finished != "0") {
                        stopTimer()
                    }
                    animateTextFlow(context)

                }
                5 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("添加成功")
                }
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    // Runs after the callback has already cleared the saved token.
                    MyApplication.init()
                }
            }
        }
    }

    /**
     * Cancels any running animation, then types out the part of fullText beyond what text_context
     * already shows, 50 ms per character; with 10 shown and fullText of 25 characters, 15
     * characters play over 750 ms. fullText must be at least as long as the shown text or
     * substring throws.
     */
    private fun animateTextFlow(fullText: String) {
        // 停止当前动画
        animator?.cancel()
        animator = null

        // 获取当前已有文本长度
        currentLength = text_context.text.length
        // A cancelled animation sets currentLength to the shown length, so typing resumes where
        // the last frame stopped.
        val newTextPart = fullText.substring(currentLength)

        if (newTextPart.isEmpty()) return

        // 保存起始长度用于计算
        val startLength = currentLength

        // 创建动画器
        val animator = ValueAnimator.ofInt(0, newTextPart.length).apply {
            duration = newTextPart.length * 50L // 根据字符数动态调整时长
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Int
                // Each frame shows a longer prefix of fullText, never a separate tail, so the
                // shown text always stays a prefix.
                val displayText = fullText.substring(0, startLength + progress)
                text_context.text = displayText
                // Posted so the scroll runs after the new text has been laid out.
                scrollview.post {
                    scrollview.fullScroll(View.FOCUS_DOWN)
                }
            }
            // 添加动画监听器以处理中断情况
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // 更新当前长度为最终值
                    currentLength = startLength + newTextPart.length
                }

                override fun onAnimationCancel(animation: Animator) {
                    // 动画被取消时，确保当前长度是最新的
                    currentLength = text_context.text.length
                }
            })
        }

        animator.start()
        this.animator = animator
    }

    /**
     * Non-cancelable result dialog showing a fresh crop and one stlayout row per result line. It
     * rebinds the scrollview and text_context fields that animateTextFlow writes to, so it must
     * run before the first case 4. Back and "again" dismiss and stop polling; the error book
     * button sends the text shown so far.
     */
    private fun ISWalletTC(typec: MutableList<String>) {
        val dialog = AlertDialog.Builder(this@CameraActivity).create()
        dialog.show()
        dialog.setCancelable(false)
        val view = View.inflate(this@CameraActivity, R.layout.camera_dialog, null)
        // 手动设置窗口参数
        dialog.window?.apply {
            clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
        dialog.setContentView(view)
        val imag_fhj: ImageView = view.findViewById(R.id.imag_fhj)
        val linear_jct: LinearLayout = view.findViewById(R.id.linear_jct)
        val linear_zpyt: LinearLayout = view.findViewById(R.id.linear_zpyt)
        val linear_list: LinearLayout = view.findViewById(R.id.linear_list)
        val imag_jg: ImageView = view.findViewById(R.id.imag_jg)
        imag_jg.setImageBitmap(getCroppedBitmap())
        scrollview = view.findViewById(R.id.scrollview)
        text_context = view.findViewById(R.id.text_context)
        linear_list.removeAllViews()
        // Rows are rebuilt from typec each time after the container is cleared, so no rows remain
        // from an earlier dialog.
        for (i in 0 until typec.size) {
            val layout = LayoutInflater.from(this@CameraActivity)
                .inflate(R.layout.stlayout, null) as LinearLayout
            val text_wz: TextView = layout.findViewById(R.id.text_wz)
            text_wz.text = typec[i]
            linear_list.addView(layout)
        }
        //返回
        imag_fhj.setOnClickListener {
            dialog.dismiss()
            stopTimer()
        }
        //加错题本
        linear_jct.setOnClickListener {
            rightDatelistadd(text_context.text.toString())
        }
        //再拍一题
        linear_zpyt.setOnClickListener {
            dialog.dismiss()
            stopTimer()

        }
    }

    /**
     * Non-cancelable sample dialog; only the imag_gb button closes it.
     */
    private fun ISWallet() {
        val dialog = AlertDialog.Builder(this@CameraActivity).create()
        dialog.show()
        dialog.setCancelable(false)
        val view = View.inflate(this@CameraActivity, R.layout.shili_dialog, null)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        dialog.getWindow()!!.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        dialog.getWindow()!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        val imag_gb: ImageView = view.findViewById(R.id.imag_gb)
        imag_gb.setOnClickListener { v: View? -> dialog.dismiss() }
    }

    /**
     * Idempotent while polling runs; post makes the first poll happen on the next main-loop turn
     * rather than after a second.
     */
    private fun startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true
            handlertime.post(timerRunnable) // 立即开始定时执行
        }
    }

    /**
     * Stops future ticks only; a request already in flight still reaches case 4, which appends and
     * animates its batch.
     */
    private fun stopTimer() {
        isTimerRunning = false
        handlertime.removeCallbacks(timerRunnable) // 停止定时任务
    }

    /**
     * Enables the rotation listener that keeps imageCapture's target rotation in step with the
     * display, and resumes polling only if it ran at the last pause.
     */
    override fun onResume() {
        super.onResume()
        // 激活时监听方向变化
        orientationEventListener.enable()
        if (wasTimerRunning) startTimer()
    }

    override fun onPause() {
        super.onPause()
        // onResume starts polling again if it ran here.
        wasTimerRunning = isTimerRunning
        stopTimer() // 在Activity暂停时停止定时任务
        // 暂停时关闭监听
        orientationEventListener.disable()
    }

    /**
     * Stops the polling loop and any text animation.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        animator?.cancel()
    }

    /**
     * Created on first access in onResume; it sets the capture target rotation from the display
     * rotation, unlike orientationListener, which reads the raw device angle.
     */
    private val orientationEventListener: OrientationEventListener by lazy {
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                imageCapture?.targetRotation = windowManager.defaultDisplay.rotation
            }
        }
    }

    companion object {
        private const val TAG = "CameraXApp"
        private const val REQUEST_CODE_PERMISSIONS = 10
        /**
         * Only CAMERA is requested at runtime; REQUEST_CODE_PERMISSIONS matches the request to
         * onRequestPermissionsResult.
         */
        private val REQUIRED_PERMISSIONS =
            mutableListOf(
                Manifest.permission.CAMERA
            ).toTypedArray()
    }
}
