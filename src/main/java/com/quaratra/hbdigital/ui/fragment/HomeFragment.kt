/*
 * Drives the home screen: it wires tool tiles to their activities, loads a two-column list of
 * modules from the server, and on first launch reports device identifiers and shows a one-time
 * dialog. initView picks the path from the stored "isone" flag. When the flag is set it loads the
 * list directly; otherwise it posts the first-open report and opens the dialog, and the list loads
 * only after the report returns code "0". Neither network method touches views itself: its
 * callback stores results in sxlist or message and sends a numbered Message to handler, which
 * hides the loading dialog and updates the UI.
 */
package com.quaratra.hbdigital.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.HomeRcykAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.javabean.HomeListBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.AuthoringTool
import com.quaratra.hbdigital.ui.activity.CameraActivity
import com.quaratra.hbdigital.ui.activity.CueWord
import com.quaratra.hbdigital.ui.activity.FileFormatConversion
import com.quaratra.hbdigital.ui.activity.MistakesCollection
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.ui.fragment.base.BaseFragment
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.GetInfoUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.SpacesItemDecoration
import com.quaratra.hbdigital.utils.ToastUtils
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class HomeFragment : BaseFragment(), View.OnClickListener {
    private lateinit var imag_pzst: RelativeLayout
    private lateinit var relative_ctj: RelativeLayout
    private lateinit var relative_ctj1: RelativeLayout
    private lateinit var relative_gszh: RelativeLayout
    private lateinit var relative_gszh1: RelativeLayout
    private lateinit var rellative_tsc: RelativeLayout
    private lateinit var linear_gd: LinearLayout
    private lateinit var linear_yc: LinearLayout
    private lateinit var list_view: RecyclerView
    private lateinit var linear_yc1: LinearLayout
    /**
     * Assigned by the rightDatelist callback just before it sends what=3, and case 3 reads it, so
     * that assignment must always come first.
     */
    private lateinit var sxlist: MutableList<HomeListBean>
    /**
     * Error text shown by case 2. Every path that sends what=2 assigns it first, because reading
     * an unassigned lateinit property throws.
     */
    private lateinit var message: String
    private  lateinit var adapter: HomeRcykAdapter
    /**
     * Built without an explicit Looper, so it runs on the thread that constructs the fragment. The
     * network callbacks send numbered messages here so that dialog and list changes happen on that
     * thread.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {

                // Marks the first-run step as done, so the next initView skips the report and
                // dialog, then loads the list.
                1 -> {
                    SpUtil.put("isone", "1")
                    DialogUtils.hideLoadingDialog()
                    rightDatelist()
                }
                // One failure path serves server errors, JSON parse errors and network failures;
                // only the text in message differs.
                2 -> {
                    //失败
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                // Builds a new adapter over the freshly parsed list each time, replacing any
                // earlier one.
                3 -> {
                    adapter = HomeRcykAdapter(sxlist, context)
                    list_view.setAdapter(adapter)
                    DialogUtils.hideLoadingDialog()
                }
                // Sent only after the first-open report succeeds. The list load starts here, so a
                // failed report leaves the list empty for this session.
                5 -> {
                    DialogUtils.hideLoadingDialog()
                    rightDatelist()
                }
                // Server code "100". The callback has already cleared the stored token before this
                // runs, so later tile taps lead to the login screen.
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
                else -> {}
            }
        }
    }

    /**
     * This is a member function rather than a companion one, so it needs an existing instance. A
     * null bundle leaves the new fragment's arguments unset.
     */
    fun newInstance(bundle: Bundle?): HomeFragment {
        val fragment = HomeFragment()
        if (bundle != null) {
            fragment.arguments = bundle
        }
        return fragment
    }

    override fun getContentViewId(): Int {
        return R.layout.fragment_home
    }

    override fun initView(savedInstanceState: Bundle?) {
        // rootView must be non-null by the time initView runs, or the !! throws.
        imag_pzst = rootView!!.findViewById(R.id.imag_pzst)
        relative_ctj = rootView!!.findViewById(R.id.relative_ctj)
        relative_ctj1 = rootView!!.findViewById(R.id.relative_ctj1)
        relative_gszh = rootView!!.findViewById(R.id.relative_gszh)
        relative_gszh1 = rootView!!.findViewById(R.id.relative_gszh1)
        rellative_tsc = rootView!!.findViewById(R.id.rellative_tsc)
        linear_gd = rootView!!.findViewById(R.id.linear_gd)
        linear_yc = rootView!!.findViewById(R.id.linear_yc)
        linear_yc1 = rootView!!.findViewById(R.id.linear_yc1)
        list_view = rootView!!.findViewById(R.id.list_view)
        list_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The grid has two columns, and because it is assigned after the linear manager it is the
        // layout in effect.
        val gridLayoutManager = GridLayoutManager(context, 2)
        list_view.addItemDecoration(SpacesItemDecoration(20))
        list_view.layoutManager = gridLayoutManager
        imag_pzst.setOnClickListener(this)
        relative_ctj.setOnClickListener(this)
        relative_ctj1.setOnClickListener(this)
        relative_gszh.setOnClickListener(this)
        relative_gszh1.setOnClickListener(this)
        linear_gd.setOnClickListener(this)
        rellative_tsc.setOnClickListener(this)
        // Only the exact stored value "true" shows linear_yc. Any other value, including a missing
        // key that reads as "", shows linear_yc1 instead.
        if (SpUtil.get("isyc", "") == "true") {
            linear_yc.visibility = View.VISIBLE
            linear_yc1.visibility = View.GONE
        } else {
            linear_yc.visibility = View.GONE
            linear_yc1.visibility = View.VISIBLE
        }
        // Example: on a fresh install "isone" reads as "", so the report and dialog run. After the
        // user taps OK it becomes "1" and the next call goes straight to the list. Cancel leaves
        // it unset, so the whole first-run path repeats next time.
        if (SpUtil.get("isone", "") == "1") {
            rightDatelist()
        } else {
            rightDatelistyzm()
            ISWalletZX()
        }
    }

    /**
     * Every tile applies the same gate: an empty or never-stored token shows a toast and opens
     * PasswordLogin, and any other token opens the tile's own screen.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // The return only ends onClick early; nothing follows the when, so the effect matches
            // simply leaving the branch.
            R.id.rellative_tsc -> if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                startActivity(
                    Intent(
                        requireActivity(),
                        PasswordLogin::class.java
                    )
                )
                return
            } else requireActivity().startActivity(
                Intent(
                    activity,
                    CueWord::class.java
                )
            )
            R.id.imag_pzst -> if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                startActivity(
                    Intent(
                        requireActivity(),
                        PasswordLogin::class.java
                    )
                )
                return
            } else requireActivity().startActivity(
                Intent(
                    activity,
                    CameraActivity::class.java
                )
            )
            // relative_ctj and relative_ctj1 both open MistakesCollection, just as relative_gszh
            // and relative_gszh1 both open FileFormatConversion.
            R.id.relative_ctj -> if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                startActivity(
                    Intent(
                        requireActivity(),
                        PasswordLogin::class.java
                    )
                )
                return
            } else requireActivity().startActivity(
                Intent(
                    activity,
                    MistakesCollection::class.java
                )
            )
            R.id.relative_ctj1 -> if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                startActivity(
                    Intent(
                        requireActivity(),
                        PasswordLogin::class.java
                    )
                )
                return
            } else requireActivity().startActivity(
                Intent(
                    activity,
                    MistakesCollection::class.java
                )
            )
            R.id.relative_gszh -> if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                startActivity(
                    Intent(
                        requireActivity(),
                        PasswordLogin::class.java
                    )
                )
                return
            } else requireActivity().startActivity(
                Intent(
                    activity,
                    FileFormatConversion::class.java
                )
            )
            R.id.relative_gszh1 -> if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                startActivity(
                    Intent(
                        requireActivity(),
                        PasswordLogin::class.java
                    )
                )
                return
            } else requireActivity().startActivity(
                Intent(
                    activity,
                    FileFormatConversion::class.java
                )
            )
            R.id.linear_gd -> if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                startActivity(
                    Intent(
                        requireActivity(),
                        PasswordLogin::class.java
                    )
                )
                return
            } else requireActivity().startActivity(
                Intent(
                    activity,
                    AuthoringTool::class.java
                )
            )
        }
    }

    //两个试用
    private fun ISWalletZX() {
        // show() comes before setContentView because AlertDialog installs its own layout on first
        // show; setting the content afterwards replaces it with twoshiyong.
        val alertDialog: AlertDialog = AlertDialog.Builder(activity).create()
        alertDialog.show()
        // Back and outside taps cannot close it, so only the two buttons end the dialog.
        alertDialog.setCancelable(false)
        val v: View = View.inflate(activity, R.layout.twoshiyong, null)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setContentView(v)
        // Clearing these flags lets the dialog window take focus and input-method interaction, and
        // the soft keyboard starts hidden.
        alertDialog.window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        alertDialog.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        val text_qx = v.findViewById<TextView>(R.id.text_qx)
        val text_ok = v.findViewById<TextView>(R.id.text_ok)
        // Cancel dismisses without saving anything, so the first-run path runs again on the next
        // initView.
        text_qx.setOnClickListener { alertDialog.dismiss() }
        text_ok.setOnClickListener {
            // Confirming stores "isone" as "1", which routes future initView calls straight to the
            // list.
            SpUtil.put("isone", "1")
            alertDialog.dismiss()
        }
    }

    //版块列表
    private fun rightDatelist() {
        // The loading dialog shown here is hidden by whichever of cases 2, 3 or 88 the callback
        // sends.
        DialogUtils.showLoadingDialog(activity)
        val url: String = NetConst.GETAPPMODULE
        println("===>>获取热门工具url：$url")
        val jsonObject = JSONObject()
        try {
            // The request body is {"cate_type":"remengonju"}, which selects the category of
            // modules to list.
            jsonObject.put("cate_type", "remengonju")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val json = jsonObject.toString()
        println("===>>获取热门工具参数：$json")
        Okhttp3Utils.getInstance()
            .doPostJson(url, json, object : Okhttp3Utils.MyNetCall {
                @Throws(IOException::class)
                override fun success(call: Call?, response: Response) {
                    // The body is read into a string once, since an OkHttp response body can be
                    // consumed only once.
                    val jsonStr = response.body!!.string()
                    try {
                        println("===>>获取热门工具返回：$jsonStr")
                        val jsonObject2 = JSONObject(jsonStr)
                        // org.json getString also returns numeric values as text, so both 0 and
                        // "0" in the reply match here.
                        if (jsonObject2.getString("code") == "0") {
                            // "data" is read as a string and parsed again. A nested object's
                            // getString yields its JSON text, so this works whether the server
                            // sends an object or an encoded string.
                            val jsonObject1 = JSONObject(jsonObject2.getString("data"))
                            // The raw "list" text goes to JsonUtil with a TypeToken so the generic
                            // element type HomeListBean survives erasure.
                            sxlist = JsonUtil.parseJsonToListint(
                                jsonObject1.getString("list"),
                                object : TypeToken<List<HomeListBean>>() {}.type
                            )
                            val obtain = Message()
                            obtain.what = 3
                            handler.sendMessage(obtain)
                        } else if (jsonObject2.getString("code") == "100") {
                            // Clears the stored token before notifying the handler, so the
                            // empty-token gate in onClick applies right away.
                            SpUtil.put("token", "")
                            val obtain = Message()
                            obtain.what = 88
                            handler.sendMessage(obtain)
                        } else {
                            message = jsonObject2.getString("msg")
                            val obtain = Message()
                            obtain.what = 2
                            handler.sendMessage(obtain)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        message = "数据解析失败"
                        val obtain = Message()
                        obtain.what = 2
                        handler.sendMessage(obtain)
                    }
                }

                override fun failed(call: Call?, e: IOException?) {
                    message = "网络连接失败"
                    val obtain = Message()
                    obtain.what = 2
                    handler.sendMessage(obtain)
                }
            })
    }

    /**
     * Sends the app version, the device brand under "appchannel", and device identifiers. Unlike
     * rightDatelist it shows no loading dialog, though the handler cases it triggers still call
     * hideLoadingDialog.
     */
    private fun rightDatelistyzm() {
        val url: String = NetConst.ONEADDDATE
        println("===>>首次打开上报数据url：$url")
        val jsonObject = JSONObject()
        try {
            jsonObject.put("version", MyApplication.versionname)
            jsonObject.put("appchannel", GetInfoUtils.getDeviceBrand())
            jsonObject.put("android_id", GetInfoUtils.getAndroidId(requireActivity()))
            jsonObject.put("oaid", GetInfoUtils.getOAID(requireActivity()))
            jsonObject.put("imei",GetInfoUtils.getIMEI( requireActivity()))
        } catch (e: JSONException) {
            // A failed put is only logged. The fields after it are skipped, and the object is sent
            // as built so far.
            e.printStackTrace()
        }
        val json = jsonObject.toString()
        println("===>>首次打开上报数据参数：$json")
        Okhttp3Utils.getInstance()
            .doPostJson(url, json, object : Okhttp3Utils.MyNetCall {
                @Throws(IOException::class)
                override fun success(call: Call?, response: Response) {
                    val jsonStr = response.body!!.string()
                    try {
                        println("===>>首次打开上报数据返回：$jsonStr")
                        val jsonObject = JSONObject(jsonStr)
                        // Success carries no payload to parse; it only triggers case 5, which
                        // starts the list load.
                        if (jsonObject.getString("code") == "0") {
                            val obtain = Message()
                            obtain.what = 5
                            handler.sendMessage(obtain)
                        } else if (jsonObject.getString("code") == "100") {
                            SpUtil.put("token", "")
                            val obtain = Message()
                            obtain.what = 88
                            handler.sendMessage(obtain)
                        } else {
                            message = jsonObject.getString("msg")
                            val obtain = Message()
                            obtain.what = 2
                            handler.sendMessage(obtain)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        message = "数据解析失败"
                        val obtain = Message()
                        obtain.what = 2
                        handler.sendMessage(obtain)
                    }
                }

                // Transport failures take the same what=2 path, with a fixed message instead of
                // the server's msg.
                override fun failed(call: Call?, e: IOException?) {
                    message = "网络连接失败"
                    val obtain = Message()
                    obtain.what = 2
                    handler.sendMessage(obtain)
                }
            })
    }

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
