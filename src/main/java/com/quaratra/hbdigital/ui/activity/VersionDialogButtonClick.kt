/*
 * Click handler for the update dialog's button. It starts DownloadAppUtils with the file_url and
 * data held in the AboutUs activity's versionbean, calls checkUpdateInfo, then dismisses the
 * dialog.
 */
package com.quaratra.hbdigital.ui.activity

import android.view.View
import com.quaratra.hbdigital.utils.DownloadAppUtils
import com.quaratra.hbdigital.utils.UpdateappUtilDialog

/**
 * 更新框的"立即更新"：下载安装包，关闭更新框
 */
class VersionDialogButtonClick(
    private val dialog: UpdateappUtilDialog,
    private val activity: AboutUs
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // versionbean is read at click time, so it must already be set on AboutUs.
        DownloadAppUtils(activity, activity.versionbean.file_url, activity.versionbean).checkUpdateInfo()
        dialog.dismiss()
    }
}
