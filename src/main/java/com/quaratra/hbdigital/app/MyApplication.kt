package com.quaratra.hbdigital.app

import android.app.Application
import android.content.Context
import android.content.Intent
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.ui.activity.PasswordLogin

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        versionname = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }

    companion object {
        lateinit var context: Context

        @JvmField
        var versionname: String = ""

        /**
         * 登录失效（code 100，token 已清空）或退出后重新登录：清掉旧页面，新的首页之上打开登录
         */
        fun init() {
            context.startActivities(arrayOf(
                Intent(context, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                Intent(context, PasswordLogin::class.java)))
        }

        fun getVersionCode(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }
}
