/*
 * Catalogues the filter and beauty entries, each with a title, icon resource, asset key, type and
 * adjustable level. Only FILTER entries use assets: loadBitmap decodes one from the assets filter
 * folder, and getFilterFile copies it once to app storage and caches the File. Enum constants are
 * single instances, so level and the cached file are shared process-wide, and a level set in one
 * picker is still there when a picker opens again.
 */
package com.fenvolin.lib.libxy.vd.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fenvolin.lib.libxy.R
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

enum class FilterModel(
    val title: String,
    val icon: Int,
    private val filterName: String,
    val type: BeautyFilterType,
    var level: Float = 0.5f,
    private var file: File? = null
) {
    /**
     * Every entry uses the default level 0.5, shown as slider progress 5, and starts with no
     * cached file. NONE is first, so the FILTER list and its default selection start with it.
     */
    NONE("原图", R.drawable.xy_filter_yuantu, "yuantu", BeautyFilterType.FILTER),
    QINGLENG("清冷", R.drawable.xy_filter_qingleng, "qingleng", BeautyFilterType.FILTER),

    /**
     * 清光
     */
    QINGGUANG("清光", R.drawable.xy_filter_qingguang, "qingguang", BeautyFilterType.FILTER),

    /**
     * 精致
     */
    JINGZHI("精致", R.drawable.xy_filter_jingzhi, "jingzhi", BeautyFilterType.FILTER),

    /**
     * 薄雾
     */
    BOWU("薄雾", R.drawable.xy_filter_bowu, "bowu", BeautyFilterType.FILTER),

    /**
     * 白皙
     */
    BAIXI("白皙", R.drawable.xy_filter_baixi, "baixi", BeautyFilterType.FILTER),

    /**
     * 盐系
     */
    YANXI("盐系", R.drawable.xy_filter_yanxi, "yanxi", BeautyFilterType.FILTER),

    /**
     * 暖暖
     */
    NUANNUAN("暖暖", R.drawable.xy_filter_nuannuan, "nuannuan", BeautyFilterType.FILTER),

    /**
     * 潮流
     */
    CHAOLIU("潮流", R.drawable.xy_filter_chaoliu, "chaoliu", BeautyFilterType.FILTER),

    /**
     * 闲逛
     */
    XIANGUANG("闲逛", R.drawable.xy_filter_xianguang, "xianguang", BeautyFilterType.FILTER),

    /**
     * 阳光
     */
    YANGGUANG("阳光", R.drawable.xy_filter_yangguang, "yangguang", BeautyFilterType.FILTER),

    /**
     * 纽约
     */
    NIUYUE("纽约", R.drawable.xy_filter_niuyue, "niuyue", BeautyFilterType.FILTER),

    /**
     * 罗马
     */
    LUOMA("罗马", R.drawable.xy_filter_luoma, "luoma", BeautyFilterType.FILTER),

    /**
     * 无色
     */
    WUSE("无色", R.drawable.xy_filter_wuse, "wuse", BeautyFilterType.FILTER),

    /**
     * 清凉
     */
    QINGLIANG("清凉", R.drawable.xy_filter_qingliang, "qingliang", BeautyFilterType.FILTER),

    /**
     * 科技
     */
    KEJI("科技", R.drawable.xy_filter_keji, "keji", BeautyFilterType.FILTER),

    /**
     * 酒杯
     */
    JIUBEI("酒杯", R.drawable.xy_filter_jiubei, "jiubei", BeautyFilterType.FILTER),

    /**
     * 酥脆
     */
    SUCUI("酥脆", R.drawable.xy_filter_sucui, "sucui", BeautyFilterType.FILTER),

    /**
     * 馥郁
     */
    FUYU("馥郁", R.drawable.xy_filter_fuyu, "fuyu", BeautyFilterType.FILTER),

    /**
     * 丰盛
     */
    FENGSHENG("丰盛", R.drawable.xy_filter_fengsheng, "fengsheng", BeautyFilterType.FILTER),

    /**
     * 冰感
     */
    BINGGAN("冰感", R.drawable.xy_filter_binggan, "binggan", BeautyFilterType.FILTER),
    /**
     * BEAUTY entries have no assets, so getFilterFile and loadBitmap return null for them.
     */
    MEIYAN("美颜", R.drawable.xy_beauty_guanghua, "meiyan", BeautyFilterType.BEAUTY),
    MEIBAI("美白", R.drawable.xy_beauty_meibai, "meibai", BeautyFilterType.BEAUTY),
    HONGRUN("红润", R.drawable.xy_beauty_hongrun, "hongrun", BeautyFilterType.BEAUTY);

    /**
     * Copies on the first call and reuses the File afterwards. A failed copy leaves file null, so
     * the next call tries again.
     */
    fun getFilterFile(context: Context): File? {
        if (type != BeautyFilterType.FILTER) return null
        if (file == null) {
            file = copyToExternalFile(context)
        }
        return file
    }

    /**
     * Decodes a new Bitmap on each call without caching it and closes the stream. Returns null if
     * no asset matches or decoding fails.
     */
    fun loadBitmap(context: Context): Bitmap? {
        if (type != BeautyFilterType.FILTER) return null
        openAssetStream(context)?.let { inputStream ->
            return inputStream.use { BitmapFactory.decodeStream(it) }
        }
        return null
    }

    private fun openAssetStream(context: Context): InputStream? {
        val innerAssets = context.assets.list("filter") ?: return null
        // Takes the first listed asset whose name contains filterName as a substring, so listing
        // order decides between names that share the key.
        val file = innerAssets.find { it.contains(filterName) } ?: return null
        try {
            return context.assets.open("filter/$file")
        } catch (e: Exception) {
            // ignore
        }
        return null
    }

    private fun copyToExternalFile(context: Context): File? {
        return try {
            val fromStream = openAssetStream(context) ?: return null
            // Uses the app's external files directory, or internal storage when that returns null.
            val rootDir = context.getExternalFilesDir("") ?: context.filesDir
            val filterDir = File(rootDir, "xuanyuan")
            if (!filterDir.exists()) {
                filterDir.mkdirs()
            }
            // The copy is named after filterName and is overwritten on each copy.
            val toFile = File("${filterDir.absolutePath}/$filterName")
            fromStream.use { from ->
                FileOutputStream(toFile).use { to -> from.copyTo(to) }
            }
            toFile
        } catch (e: Exception) {
            // Any failure is logged and turned into null, which getFilterFile treats as not yet
            // copied.
            e.printStackTrace()
            null
        }
    }
}
