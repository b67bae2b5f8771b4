/*
 * Runs a bottom tab bar that swaps four fragments in and out of fl_content, and adds a separate
 * camera button. onCreate makes the status bar transparent and inflates the layout, then
 * instantiation binds the views, registers for bus events, takes back any restored fragments and
 * opens the home tab. A tap on a tab resets every tab to its inactive look, highlights the chosen
 * one and calls initFragment. initFragment hides every fragment already created, then adds or
 * shows the chosen one in a single transaction. The four nullable fragment fields hold the state
 * these steps share.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.eventbus.HuiyuanEventBus
import com.quaratra.hbdigital.eventbus.MyEventBus
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.ui.fragment.EffectsFragment
import com.quaratra.hbdigital.ui.fragment.HomeFragment
import com.quaratra.hbdigital.ui.fragment.MemberFragment
import com.quaratra.hbdigital.ui.fragment.MyFragment
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils
import com.quaratra.hbdigital.utils.WeChatPayInstance

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

/**
 * Every clickable view in the tab bar sends its taps to this class's onClick, which tells them
 * apart by view id.
 */
class HomeActivity : FragmentActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //第一行和第二行 设置状态栏字体为黑色
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.parseColor("#00000000")
        // systemUiVisibility is assigned here, not combined with the earlier value, so
        // LAYOUT_STABLE from the line above is dropped. The flags that remain are light status bar
        // and layout fullscreen, which give dark status icons over the transparent bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The layout has to be inflated before instantiation, because every findViewById call
        // there depends on it.
        setContentView(R.layout.activity_main)
        instantiation()
    }

    /**
     * PostThread delivers the event on whichever thread posted it. MyEventBus carries no data that
     * is used here; it only switches to the member tab.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: MyEventBus) {
        // A simulated click goes through the same onClick branch as a real tap, so window flags,
        // highlighting and the fragment switch all match.
        linear_member.performClick()
    }

    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: HuiyuanEventBus) {
        // If the effects tab has never been opened, the field is null and this event does nothing.
        effectsFragment?.setDate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This unregister pairs with the register in instantiation, so the bus drops its reference
        // to the activity once it is destroyed.
        EventBus.getDefault().unregister(this)
    }

    fun instantiation() {
        WeChatPayInstance.getInstance().init(this, NetConst.WXAPPID)
        // Registration needs the @Subscribe methods above. It happens before the views below are
        // bound.
        EventBus.getDefault().register(this)
        fl_content = findViewById(R.id.fl_content)
        linear_home = findViewById(R.id.linear_home)
        linear_effects = findViewById(R.id.linear_effects)
        linear_my = findViewById(R.id.linear_my)
        imag_home = findViewById(R.id.imag_home)
        imag_effects = findViewById(R.id.imag_effects)
        imag_member = findViewById(R.id.imag_member)
        imag_my = findViewById(R.id.imag_my)
        text_home = findViewById(R.id.text_home)
        linenar_yc = findViewById(R.id.linenar_yc)
        text_effects = findViewById(R.id.text_effects)
        imag_zpk = findViewById(R.id.imag_zpk)
        text_member = findViewById(R.id.text_member)
        text_my = findViewById(R.id.text_my)
        linear_member = findViewById(R.id.linear_member)
        linear_home.setOnClickListener(this)
        linear_my.setOnClickListener(this)
        linear_member.setOnClickListener(this)
        linear_effects.setOnClickListener(this)
        imag_zpk.setOnClickListener(this)
        // After a recreation the manager has already restored the tabs' fragments: they are taken
        // back here, so the tabs show them again rather than adding new ones over them.
        homeFragment = supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull()
        effectsFragment = supportFragmentManager.fragments.filterIsInstance<EffectsFragment>().firstOrNull()
        memberFragment = supportFragmentManager.fragments.filterIsInstance<MemberFragment>().firstOrNull()
        myFragment = supportFragmentManager.fragments.filterIsInstance<MyFragment>().firstOrNull()
        // This click must come after the fragments are taken back. initFragment(0) then shows a
        // restored HomeFragment instead of adding a second one.
        linear_home.performClick()
        // Only the stored string "true" shows the camera button and linenar_yc. A missing key
        // (default "") or any other value hides both with GONE, so they take no space.
        if (SpUtil.get("isyc", "") == "true") {
            imag_zpk.setVisibility(View.VISIBLE)
            linenar_yc.setVisibility(View.VISIBLE)
        } else {
            imag_zpk.setVisibility(View.GONE)
            linenar_yc.setVisibility(View.GONE)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 返回键回到桌面，不结束页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key opens the home screen instead, and this activity is left running with
            // its tabs intact.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
            // Returning true consumes the key, so super.onKeyDown never sees the back press and
            // the activity is not finished.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {
            R.id.linear_home -> {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.statusBarColor = Color.parseColor("#00000000")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                restartBotton()
                imag_home.setImageResource(R.mipmap.ico_home)
                fl_content.setBackgroundColor(Color.parseColor("#3172ED"))
                text_home.setTextColor(Color.parseColor("#3172ED"))
                initFragment(0)
            }
            R.id.linear_effects -> {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.statusBarColor = Color.parseColor("#00000000")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                restartBotton()
                imag_effects.setImageResource(R.mipmap.ico_tx)
                fl_content.setBackgroundColor(Color.parseColor("#3172ED"))
                text_effects.setTextColor(Color.parseColor("#3172ED"))
                initFragment(1)
            }
            R.id.imag_zpk -> {
                // The login check only tests for an empty token. Any non-empty stored value opens
                // CameraActivity; an empty one shows a toast and returns early.
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    return
                }
                startActivity(Intent(this, CameraActivity::class.java))
            }
            R.id.linear_member -> {
                // Unlike the other tabs, this branch never sets the light status bar flag. The
                // flags stay fullscreen plus stable, so status icons are drawn light on this tab.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.statusBarColor = Color.parseColor("#00000000")
                restartBotton()
                imag_member.setImageResource(R.mipmap.ico_hy)
                fl_content.setBackgroundColor(Color.parseColor("#3172ED"))
                text_member.setTextColor(Color.parseColor("#3172ED"))
                initFragment(2)
            }
            R.id.linear_my -> {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.statusBarColor = Color.parseColor("#00000000")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                restartBotton()
                imag_my.setImageResource(R.mipmap.ico_my)
                fl_content.setBackgroundColor(Color.parseColor("#3172ED"))
                text_my.setTextColor(Color.parseColor("#3172ED"))
                initFragment(3)
            }
        }
    }

    /**
     * Expects 0 to 3 for home, effects, member and my. Any other index only hides everything.
     * Example: home is showing and effects is opened for the first time. The transaction hides
     * home, adds a new EffectsFragment to fl_content and commits. On later visits it hides home
     * and effects, then shows effects; show comes after hide in the same transaction, so effects
     * ends up visible.
     */
    private fun initFragment(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        hideFragment(transaction)
        when (index) {
            0 -> if (homeFragment == null) {
                // The field is set before the add, so later calls to hideFragment and initFragment
                // treat the tab as created. The !! throws if newInstance returns null.
                homeFragment = HomeFragment().newInstance(null)!!
                transaction.add(R.id.fl_content, homeFragment!!)
            } else {
                transaction.show(homeFragment!!)
            }
            1 -> if (effectsFragment == null) {
                effectsFragment = EffectsFragment().newInstance(null)!!
                transaction.add(R.id.fl_content, effectsFragment!!)
            } else {
                transaction.show(effectsFragment!!)
            }
            2 -> if (memberFragment == null) {
                memberFragment = MemberFragment().newInstance(null)!!
                transaction.add(R.id.fl_content, memberFragment!!)
            } else {
                transaction.show(memberFragment!!)
            }
            3 -> if (myFragment == null) {
                myFragment = MyFragment().newInstance(null)!!
                transaction.add(R.id.fl_content, myFragment!!)
            } else {
                transaction.show(myFragment!!)
            }
        }
        // commit schedules the transaction instead of running it at once, so the fragment changes
        // appear on a later pass of the main thread.
        transaction.commit()
    }

    /**
     * Hiding keeps each fragment added, with its views and state, so switching back only needs
     * show. Null fields are skipped because those tabs were never added.
     */
    private fun hideFragment(transaction: FragmentTransaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment!!)
        }
        if (effectsFragment != null) {
            transaction.hide(effectsFragment!!)
        }
        if (memberFragment != null) {
            transaction.hide(memberFragment!!)
        }
        if (myFragment != null) {
            transaction.hide(myFragment!!)
        }
    }

    /**
     * Sets every tab icon and label to its inactive look. Each onClick branch calls this first,
     * then highlights its own tab, so exactly one tab looks selected.
     */
    private fun restartBotton() {
        imag_home.setImageResource(R.mipmap.ico_homeh)
        imag_effects.setImageResource(R.mipmap.ico_txh)
        imag_member.setImageResource(R.mipmap.ico_homezjbh)
        imag_my.setImageResource(R.mipmap.ico_myh)
        text_home.setTextColor(Color.parseColor("#232323"))
        text_effects.setTextColor(Color.parseColor("#232323"))
        text_member.setTextColor(Color.parseColor("#232323"))
        text_my.setTextColor(Color.parseColor("#232323"))
    }

    /**
     * All of these lateinit views are bound in instantiation. Reading one before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fl_content: FrameLayout
    private lateinit var linear_home: LinearLayout
    private lateinit var linear_effects: LinearLayout
    private lateinit var linear_my: LinearLayout
    private lateinit var imag_home: ImageView
    private lateinit var imag_effects: ImageView
    private lateinit var imag_member: ImageView
    private lateinit var imag_my: ImageView
    private lateinit var text_home: TextView
    private lateinit var linenar_yc: LinearLayout
    private lateinit var text_effects: TextView
    private lateinit var imag_zpk: RelativeLayout
    private lateinit var text_member: TextView
    private lateinit var text_my: TextView
    private lateinit var linear_member: LinearLayout
    /**
     * These stay null until their tab is first opened (or its fragment is restored by the manager).
     * hideFragment and initFragment rely on null meaning the fragment has not been added yet.
     */
    private var homeFragment: HomeFragment? = null
    private var effectsFragment: EffectsFragment? = null
    private var memberFragment: MemberFragment? = null
    private var myFragment: MyFragment? = null

}
