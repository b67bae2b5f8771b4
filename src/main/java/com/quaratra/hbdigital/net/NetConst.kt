package com.quaratra.hbdigital.net

import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.SpUtil

/**
 * 接口地址：服务器地址取自设置 ConstantUtil.HOST，加上各接口的路径
 */
object NetConst {
    private val HOST: String get() = SpUtil[ConstantUtil.HOST, "http://localhost:8080"]

    const val WXAPPID = "wx0000000000000000"

    @JvmField
    val baseFileName = MyApplication.context.getExternalFilesDir(null)!!.path + "/download"

    val GETISYC get() = "$HOST/api/getisyc"
    val GETAPPMODULE get() = "$HOST/api/getappmodule"
    val ONEADDDATE get() = "$HOST/api/oneadddate"
    val ADDFJ get() = "$HOST/api/addfj"
    val GETWAINFO get() = "$HOST/api/getwainfo"
    val GETPAYCS get() = "$HOST/api/getpaycs"
    val HYXY get() = "$HOST/page/hyxy"
    val YSXY get() = "$HOST/page/ysxy"
    val YHXY get() = "$HOST/page/yhxy"
    val GETUSERINFO get() = "$HOST/api/getuserinfo"
    val FSYZM get() = "$HOST/api/fsyzm"
    val YZMDL get() = "$HOST/api/yzmdl"
    val GETVERSION get() = "$HOST/api/getversion"
    val PDFZWD get() = "$HOST/api/pdfzwd"
    val WDZPDF get() = "$HOST/api/wdzpdf"
    val WDZIMAG get() = "$HOST/api/wdzimag"
    val WDZHJG get() = "$HOST/api/wdzhjg"
    val WDZHLIST get() = "$HOST/api/wdzhlist"
    val GETMBINFO get() = "$HOST/api/getmbinfo"
    val GETAI get() = "$HOST/api/getai"
    val GETSCJG get() = "$HOST/api/getscjg"
    val GETZTAI get() = "$HOST/api/getztai"
    val UPDATELOGO get() = "$HOST/api/updatelogo"
    val GETJBJY get() = "$HOST/api/getjbjy"
    val CWBSCDG get() = "$HOST/api/cwbscdg"
    val WDSCDG get() = "$HOST/api/wdscdg"
    val GETPPTMBLIST get() = "$HOST/api/getpptmblist"
    val GETZT get() = "$HOST/api/getzt"
    val DGSCPPT get() = "$HOST/api/dgscppt"
    val GETPPTJG get() = "$HOST/api/getpptjg"
    val CZFL get() = "$HOST/api/czfl"
    val CZJLLIST get() = "$HOST/api/czjllist"
    val DELECTCZJL get() = "$HOST/api/delectczjl"
    val PZST get() = "$HOST/api/pzst"
    val ADDTK get() = "$HOST/api/addtk"
    val CTXQ get() = "$HOST/api/ctxq"
    val DELECTCT get() = "$HOST/api/delectct"
    val CTLIST get() = "$HOST/api/ctlist"
    val ZXZH get() = "$HOST/api/zxzh"
    val MYPPTLIST get() = "$HOST/api/mypptlist"
    val DELECTPPT get() = "$HOST/api/delectppt"
}
