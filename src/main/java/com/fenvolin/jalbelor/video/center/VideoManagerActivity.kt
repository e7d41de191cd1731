/*
 * Runs the video management screen: four status pages in a ViewPager tied to a TabSlidingLayout,
 * and a bottom bar with an upload entry and a batch-operations entry. onCreate reads the intent
 * extras. _vid and _coverPath go to every page fragment, whichTab picks the first page, and
 * vContext is read lazily on first use. A local broadcast receiver is registered in onCreate and
 * removed in onDestroy. It marks tabs for refresh through VideoManagerTabFragment.markTab, redraws
 * the space bar from VideoSpaceManager.getCount, and jumps to the wait tab after an upload
 * finishes. Tab index order must stay the same in TAB_ITEM, getItem, byTabIndex and the click-log
 * mapping.
 */
package com.fenvolin.jalbelor.video.center

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.fenvolin.lib.design.widget.tab.TabSlidingLayout
import com.fenvolin.lib.libxy.gallery.XYGalleryActivity
import com.fenvolin.lib.router.KDRouter
import com.fenvolin.jalbelor.album.model.GoodsBottomSelect
import com.fenvolin.jalbelor.album.view.GoodsSheetSelectorDialog
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.VideoRecordLauncher
import com.fenvolin.jalbelor.video.VideoScopedActivity
import com.fenvolin.jalbelor.video.VideoSpaceManager
import com.fenvolin.jalbelor.video.center.view.BottomOptsView
import com.fenvolin.jalbelor.video.hack.HackVideoEditActivity
import com.fenvolin.jalbelor.video.service.VideoContext
import org.json.JSONObject

/**
 * 视频管理
 */
class VideoManagerActivity : VideoScopedActivity() {

    /**
     * Its size sets both the adapter page count and the offscreen limit, so adding a title also
     * needs matching branches in getItem and byTabIndex.
     */
    private val TAB_ITEM = arrayOf("审核通过", "审核中", "审核失败", "已删除")
    /**
     * Read without synchronization, so use it only on the main thread. addVideo changes it before
     * passing it on, and that change stays for the rest of this activity.
     */
    private val vContext: VideoContext by lazy(LazyThreadSafetyMode.NONE) { readVideoContext() }
    private var _vid: String = ""
    private var _coverPath: String = ""
    /**
     * Created during field initialization, but getItem reads _vid and _coverPath only when the
     * pager fills its pages, which happens after onCreate has set them.
     */
    private val pagerAdapter: VideoTabPagerAdapter = VideoTabPagerAdapter(supportFragmentManager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, and each fragment receives that value in its
        // arguments.
        _vid = intent.getStringExtra("_vid") ?: ""
        _coverPath = intent.getStringExtra("_coverPath") ?: ""
        initBottomOption()
        findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        // A limit of four with four pages keeps every page fragment alive once it has been
        // created.
        findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = TAB_ITEM.size
        findViewById<TabSlidingLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager))
        // Defaults to the first tab. ViewPager clamps an out-of-range index to the first or last
        // page.
        val tab = intent.getIntExtra("whichTab", 0)
        findViewById<ViewPager>(R.id.viewpager).currentItem = tab
        findViewById<TabSlidingLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabSlidingLayout.OnTabSelectedListener {
            override fun onTabSelected(view: View, index: Int) {
                // Each known index logs its own click string. An unknown index logs nothing, but
                // the page still switches below.
                val flurryTips = when (index) {
                    0 -> R.string.flurry_100470
                    1 -> R.string.flurry_100473
                    2 -> R.string.flurry_101151
                    3 -> R.string.flurry_100475
                    else -> null
                }
                flurryTips?.let {
                    // Logging errors are caught here so they cannot block the page switch.
                    try {
                        SendStatisticsLog.sendClickLog(LogModule.VIDEO, it, null, null)
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                findViewById<ViewPager>(R.id.viewpager).currentItem = index
            }

            override fun onTabUnselected(view: View, index: Int) {
            }

            override fun onTabReselected(view: View, index: Int) {
            }

        })
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive.
        val filter = IntentFilter()
        filter.addAction("com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_SPACE")
        filter.addAction("com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_TAB")
        filter.addAction("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    override fun onResume() {
        super.onResume()
        // The space count is requested again every time the screen comes back to the foreground.
        VideoSpaceManager.refreshCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    private fun readVideoContext(): VideoContext {
        // Falls back to a new VideoContext when the extra is missing or has another type.
        return ((intent.extras?.getParcelable("vContext")) as? VideoContext)
                ?: VideoContext()
    }

    private fun initBottomOption() {
        // Clears the bar first, so calling this again does not add the options twice.
        findViewById<BottomOptsView>(R.id.opts).clearOptions()
        findViewById<BottomOptsView>(R.id.opts).addPrimaryOption("上传视频") {
            SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101228, null, null)
            addVideo()
        }
        findViewById<BottomOptsView>(R.id.opts).addOption("批量操作") {
            SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101227, null, null)
            toBatchOptionPage()
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no action is ignored.
            when (intent.action ?: return) {
                "com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_TAB" -> {
                    // Each listed index is marked, and an index outside 0 to 3 marks the pass tab
                    // through byTabIndex. If the list is missing, nothing happens.
                    intent.getIntegerArrayListExtra("whichTabs")?.forEach {
                        setRefreshTab(it)
                    }
                }
                "com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_SPACE" -> {
                    // For example, nums 7 and maxNums 20 fill the bar to 7 of 20 and show "7/20".
                    val space = VideoSpaceManager.getCount()
                    findViewById<ProgressBar>(R.id.progress).max = space.maxNums
                    findViewById<ProgressBar>(R.id.progress).progress = space.nums
                    findViewById<TextView>(R.id.text_count).text = "${space.nums}/${space.maxNums}"
                    // VIP users do not see the upgrade view. Everyone else sees it, with the
                    // shared VipClickListener attached.
                    if (space.isVip) {
                        findViewById<TextView>(R.id.view_vip).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.view_vip).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.view_vip).setOnClickListener(VipClickListener)
                    }
                }
                "com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST" -> {
                    // Without a data extra, onReceive returns here.
                    val dataStr = intent.getStringExtra("data") ?: return
                    try {
                        val data = JSONObject(dataStr)
                        val vid = data.optString("vid")
                        val frame = data.optString("first_frame")
                        // optString returns an empty string for a missing key, so both keys must
                        // be present and non-empty. Malformed JSON is caught below.
                        if (vid.isNotEmpty() && frame.isNotEmpty()) {
                            // A finished upload goes to the wait tab. The tab is marked for refresh,
                            // shown, and the space count is re-requested.
                            setRefreshTab(VMTab.TAB_WAIT.index)
                            findViewById<ViewPager>(R.id.viewpager).currentItem = VMTab.TAB_WAIT.index
                            VideoSpaceManager.refreshCount()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        }

    }

    /**
     * The default value is the page shown at call time. Each caller shown here passes an explicit
     * index.
     */
    private fun setRefreshTab(which: Int = findViewById<ViewPager>(R.id.viewpager).currentItem) {
        VideoManagerTabFragment.markTab(byTabIndex(which))
    }

    /**
     * Uses the same order as the adapter, and any other index maps to TAB_PASS.
     */
    private fun byTabIndex(i: Int): VMTab {
        return when (i) {
            0 -> VMTab.TAB_PASS
            1 -> VMTab.TAB_WAIT
            2 -> VMTab.TAB_FAIL
            3 -> VMTab.TAB_TRASH
            else -> VMTab.TAB_PASS
        }
    }

    /**
     * 新增视频
     */
    private fun addVideo() {
        // When checkSpace returns false, the sheet is never shown.
        if (!VideoSpaceManager.checkSpace(this)) return
        val sheetItemList = ArrayList<GoodsBottomSelect>(3).apply {
            add(GoodsBottomSelect("添加视频链接", ""))
            add(GoodsBottomSelect("拍摄视频", ""))
            add(GoodsBottomSelect("从相册中选择", ""))
            add(GoodsBottomSelect("取消", ""))
        }
        // The index i follows the order of sheetItemList. Indices 0 to 2 log a click and open a
        // screen, and 3 dismisses the dialog.
        GoodsSheetSelectorDialog.Builder(this).setOnItemClickListener({ dia, i ->
            when (i) {
                0 -> {
                    SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101229, null, null)
                    val widgetIntent = Intent(this, HackVideoEditActivity::class.java)
                    val bundle = Bundle()
                    // This sets thirdVideoType on the lazily held vContext before it is copied
                    // into the bundle.
                    vContext.thirdVideoType = 1
                    bundle.putParcelable("vContext", vContext)
                    widgetIntent.putExtras(bundle)
                    startActivity(widgetIntent)
                }
                1 -> {
                    SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101230, null, null)
                    val intent = VideoRecordLauncher.getVideoRecordIntent(this)
                    startActivity(intent)
                }
                2 -> {
                    SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101231, null, null)
                    startActivity(Intent(this, XYGalleryActivity::class.java))
                }
                3 -> dia?.dismiss()
            }
        }, true).setItems(sheetItemList).show()
    }


    /**
     * Defaults to the pass tab.
     */
    internal fun toTab(tab: VMTab = VMTab.TAB_PASS) {
        findViewById<ViewPager>(R.id.viewpager).currentItem = tab.index
    }

    /**
     * 批量管理
     */
    private fun toBatchOptionPage() {
        // The status differs from the page index for two pages. Page 0 gives 0, page 1 gives 1,
        // page 2 gives 3 and page 3 gives 2.
        val status = when (findViewById<ViewPager>(R.id.viewpager).currentItem) {
            1 -> 1
            2 -> 3
            3 -> 2
            else -> 0
        }
        // A limit of zero or below falls back to 20. For example, 0 becomes 20 and 50 stays 50.
        val maxLimit = VideoSpaceManager.getCount().batchLimit.let {
            if (it > 0) it else 20
        }
        // The route name is resolved by KDRouter. The chosen status and limit travel as extras.
        KDRouter.activity("VideoManageBatchOptionPage")
                .putExtra("maxLimit", maxLimit)
                .putExtra("status", status)
                .action(this)
    }

    /**
     * An inner class so it can read the activity's fields. FragmentPagerAdapter calls getItem only
     * when the manager does not already hold the fragment for that position.
     */
    private inner class VideoTabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val f = when (position) {
                0 -> PassTabFragment()
                1 -> VideoWaitFragment()
                2 -> FailTabFragment()
                3 -> VideoTrashFragment()
                else -> PassTabFragment()
            }
            // Every page gets the same _vid and _coverPath values.
            f.arguments = Bundle().apply {
                putString("_vid", _vid)
                putString("_coverPath", _coverPath)
            }
            return f
        }

        override fun getCount(): Int {
            return TAB_ITEM.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return TAB_ITEM[position]
        }
    }

}
