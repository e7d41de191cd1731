/*
 * Lets the user paste a video link, resolves it through the server into a downloadable file, and
 * opens the video editor on it. The dialog's confirm button starts a chain. requestParseType asks
 * the server for an analyze type. loadSourceWithParseType then either hands the raw URL back by
 * broadcast (type 1) or fetches the page HTML with Jsoup (types 2 and 3), and requestRealUrl sends
 * that HTML to the server for the real video URL, which download saves and passes to the editor.
 * When the Jsoup fetch or the server lookup fails, currentStep allows one reload in an offscreen
 * WebView whose rendered HTML re-enters requestRealUrl. All feedback goes through loadingTip on
 * one shared progress view.
 */
package com.fenvolin.jalbelor.video.hack

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fenvolin.lib.appconfig.AppConfigAgent
import com.fenvolin.lib.design.widget.dialog.TextAlertDialog
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.lib.log.Logger
import com.fenvolin.jalbelor.base.ui.activity.BaseCompatActivity
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.VideoRecordLauncher
import com.fenvolin.jalbelor.video.hack.model.AnalyzeTypeModel
import com.fenvolin.jalbelor.video.hack.model.RealVideoInfoModel
import com.fenvolin.jalbelor.video.service.VideoContext
import com.fenvolin.jalbelor.wdkot.core.wdToast
import com.yl.lib.privacy_proxy.PrivacyProxyCall

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.json.JSONTokener
import org.jsoup.Jsoup

/**
 * The caller gets its result through setSupportCallbackResult: RESULT_CANCELED from the dialog's
 * cancel button, or RESULT_OK with the broadcast intent for analyze type 1.
 */
class HackVideoEditActivity : BaseCompatActivity() {
    private val log: Logger by lazy {
        Logger(this::class.java.simpleName)
    }

    /**
     * Created without being attached to any layout in this class; it only renders pages so their
     * HTML can be read back, and it is only touched from the main thread.
     */
    private val webview: WebView by lazy(LazyThreadSafetyMode.NONE) {
        WebView(this)
    }

    /**
     * Cancelled in onDestroy so that pending page fetches do not report back into a destroyed
     * activity.
     */
    private val scope = MainScope()

    /**
     * loadUrlWithJsoup resets this to JSOUP, and loadWithWebView moves it to WEBVIEW only once,
     * which limits the WebView fallback to one try per Jsoup attempt.
     */
    private var currentStep: HackStep = HackStep.JSOUP

    private val fileDownloader: FileDownload by lazy {
        try {
            // On first access the parse_videos folder is wiped and recreated, so files from
            // earlier runs are dropped; if creation fails the tip shows but that folder is still
            // used, while a thrown exception falls back to cacheDir.
            val videoDir = File(externalCacheDir, "parse_videos")
            videoDir.deleteRecursively()
            if (!videoDir.exists() && !videoDir.mkdirs()) loadingTip("视频下载失败")
            FileDownload(videoDir)
        } catch (e: Exception) {
            loadingTip("视频下载失败")
            FileDownload(cacheDir)
        }
    }

    private val cm: ClipboardManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * The dialog is not cancelable, so the user can only leave it through one of its two buttons.
     */
    internal val dialog: TextAlertDialog by lazy {
        TextAlertDialog.Builder(this)
            .setTitle("视频链接")
            .setCancelable(false)
            .setExpandView(R.layout.video_layout_dialog_hack, null)
            .setPositiveButton("确定") { di: DialogInterface, i: Int ->
                hideKeyboard()
                // The keyboard is hidden before dismissing because hideKeyboard needs the edit
                // field's window token while the dialog is still up.
                tryHack()
                di.dismiss()
            }
            .setNegativeButton("取消") { di: DialogInterface, i: Int ->
                hideKeyboard()
                di.dismiss()
                // Reports the cancellation to the caller before the activity closes.
                setSupportCallbackResult(Activity.RESULT_CANCELED)
                finish()
            }
            .create()
    }

    /**
     * Shared tip and progress view; every message goes through loadingTip or loadingProgress.
     */
    private val pop: XYProgressView by lazy {
        XYProgressView(this)
    }

    private val vContext: VideoContext by lazy(LazyThreadSafetyMode.NONE) {
        // A missing extra falls back to a default VideoContext.
        intent.extras?.getParcelable<VideoContext>("vContext") ?: VideoContext()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webview.settings.javaScriptEnabled = true//加载JS
        webview.settings.domStorageEnabled = true
        // Redirects load inside the same WebView instead of going to another app, so the HTML that
        // is read belongs to the final page of a share link.
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                view.loadUrl(urlNewString)
                return true//如果有url转发操作，在内部重新加载
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // onPageFinished can fire for intermediate pages, so only a page that reports full
                // progress is read.
                if (webview.progress == 100) {
                    // 加载完成后，调用JS函数
                    view.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML") { value: String? ->
                        val html = try {
                            // evaluateJavascript delivers its result as a JSON value, so the
                            // quoted string is decoded here. A null, non-string or malformed
                            // result becomes an empty string, which onLoadSource reports as an
                            // invalid link.
                            JSONTokener(value ?: "").nextValue() as? String
                        } catch (e: Exception) {
                            null
                        } ?: ""
                        // SourceBridge is called directly from this callback, which runs on the
                        // main thread.
                        SourceBridge().onLoadSource(html)
                    }
                }
            }
        }

        // The attributes are changed after show() and assigned back, because reassigning them
        // applies the new size and dim amount to the window.
        dialog.show()
        val lp = dialog.window?.attributes
        lp?.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.dimAmount = 0.5f
        dialog.window?.attributes = lp
        // Typing hides the clipboard suggestion bar, and so does tapping the field below.
        dialog.findViewById<EditText>(R.id.edit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val layout = dialog.findViewById<LinearLayout>(R.id.layout_tip)
                layout.visibility = View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // The hint comes from remote config with a built-in fallback. thirdVideoType 1 uses the
        // narrower "default" entry, which matches the later rejection of analyze type 1 for that
        // context.
        dialog.findViewById<EditText>(R.id.edit).hint = if (vContext.thirdVideoType == 1) {
            AppConfigAgent.getConfigParamsByDefault(
                this,
                "目前支持小红书、抖音视频",
                "video", "placeholder", "default"
            ) as CharSequence
        } else {
            AppConfigAgent.getConfigParamsByDefault(
                this,
                "目前支持小红书、抖音、美拍和腾讯视频",
                "video", "placeholder", "all"
            ) as CharSequence
        }
        dialog.findViewById<EditText>(R.id.edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val layout = dialog.findViewById<LinearLayout>(R.id.layout_tip)
                layout.visibility = View.GONE
            }
        })
        // Tapping the suggestion copies its shown text into the field; onResume replaces this
        // listener whenever the clipboard holds a link.
        dialog.findViewById<LinearLayout>(R.id.layout_tip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard()
                val edit = dialog.findViewById<EditText>(R.id.edit)
                val text = dialog.findViewById<TextView>(R.id.text_tip)
                edit.setText(text.text)
            }
        })
        // Focusing the field asks the dialog window to keep the soft keyboard visible.
        dialog.findViewById<EditText>(R.id.edit).setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus) {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a link copied in another app is offered when the user returns;
        // the clipboard is read through PrivacyProxyCall rather than directly.
        val cp = PrivacyProxyCall.Proxy.getPrimaryClip(cm)
        if (cp != null) {
            // Only the first clip item is used; an empty clip or an item without text gives an
            // empty string.
            val str: CharSequence = if (cp.itemCount > 0) {
                cp.getItemAt(0)?.text ?: ""
            } else {
                ""
            }
            var url = str.findUrl()
            if (url.isNullOrEmpty()) {
                val layout = dialog.findViewById<LinearLayout>(R.id.layout_tip)
                layout.visibility = View.GONE
            } else {
                // If a shared message contains a link, that link appears in text_tip, and a tap
                // fills the field with the captured url.
                val layout = dialog.findViewById<LinearLayout>(R.id.layout_tip)
                layout.visibility = View.VISIBLE
                val text = dialog.findViewById<TextView>(R.id.text_tip)
                text.text = url
                // 点击提示时把剪贴板中的链接填入输入框
                dialog.findViewById<LinearLayout>(R.id.layout_tip).setOnClickListener {
                    hideKeyboard()
                    dialog.findViewById<EditText>(R.id.edit).setText(url)
                }
            }
        } else {
            val layout = dialog.findViewById<LinearLayout>(R.id.layout_tip)
            layout.visibility = View.GONE
        }
    }

    /**
     * Reads the field anew on every call, so SourceBridge sees the field as it is when the page
     * finishes. Blank input gives the empty-link tip, and input where findUrl finds nothing gives
     * the invalid-link tip; both cases return null.
     */
    private fun getOriginUrl(): String? {
        val input = dialog.findViewById<EditText>(R.id.edit).text?.trim()
        if (input.isNullOrEmpty()) {
            loadingTip("视频链接不能为空")
            return null
        }
        val originUrl = dialog.findViewById<EditText>(R.id.edit).text?.findUrl()
        if (originUrl != null) return originUrl
        loadingTip("链接地址无效")
        return null
    }

    private fun tryHack() {
        // dismiss=false keeps the parsing tip up during the network chain; if validation fails,
        // getOriginUrl replaces it with its own tip.
        loadingTip("正在解析视频...", dismiss = false)
        val originUrl = getOriginUrl()
        if (originUrl != null) {
            requestParseType(originUrl)
        }
    }

    /**
     * Only type 2 takes the plain fetch; any other value, including the default 3, takes the Jsoup
     * path with the WebView fallback.
     */
    private fun loadSourceResult(input: String, spiderType: Int = 3) {
        if (spiderType == 2) {
            loadUrlDirectly(input)
        } else {
            loadUrlWithJsoup(input)
        }
    }

    private fun loadUrlDirectly(originUrl: String) {
        // Uses Jsoup's default settings and has no WebView fallback: any exception becomes null
        // and ends with the invalid-link tip. Awaiting the IO job keeps the result handling on the
        // main thread.
        scope.launch(Dispatchers.Main) {
            val result = async(Dispatchers.IO) {
                try {
                    (Jsoup.connect(originUrl)).get()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }.await()
            val content = result?.html() ?: ""
            if (content.isEmpty()) {
                loadingTip("链接地址无效")
            } else {
                requestRealUrl(originUrl, content)
            }
        }
    }

    private fun loadUrlWithJsoup(originUrl: String) {
        currentStep = HackStep.JSOUP
        loadingTip("尝试以" + currentStep.getTitle() + "解析...", dismiss = false)
        scope.launch(Dispatchers.IO) {
            try {

                // Follows redirects, accepts any content type, sends the system HTTP agent, and
                // caps the body at 8388608 bytes (8 MiB), so Jsoup truncates a longer page.
                val document = (Jsoup.connect(originUrl))
                    .followRedirects(true)
                    .ignoreContentType(true)
                    .userAgent(System.getProperty("http.agent"))
                    .maxBodySize(8388608)
                    .get()
                // Switches back to the main thread before touching the tip view or starting the
                // server request.
                withContext(Dispatchers.Main) {
                    if (document?.toString().isNullOrEmpty()) {
                        loadingTip("链接地址无效")
                    } else {
                        requestRealUrl(originUrl, document?.toString() ?: "")
                    }
                }
            } catch (e: Exception) {
                // Any fetch failure, such as a network or HTTP status error, falls back to
                // rendering the page in the WebView.
                withContext(Dispatchers.Main) {
                    loadWithWebView(originUrl)
                }
            }
        }
    }

    /**
     * Returns true only when switching from JSOUP to WEBVIEW. For example: Jsoup works, the server
     * lookup fails, the WebView loads the page and its HTML reaches requestRealUrl again; a second
     * failure finds WEBVIEW, gets false and shows the failure tip.
     */
    private fun loadWithWebView(originUrl: String): Boolean {
        return if (currentStep == HackStep.JSOUP) {
            currentStep = HackStep.WEBVIEW
            loadingTip("尝试以" + currentStep.getTitle() + "解析...", dismiss = false)
            webview.loadUrl(originUrl)
            true
        } else {
            false
        }
    }

    private fun requestParseType(originUrl: String) {
        // Asks the server's meipai.analyzeType method how to treat the link; a null model or a
        // request failure ends with a failure tip, and cancelling that tip reopens the dialog.
        ApiExecManager.getInstance().asyncThorRequest(
            "pbserver",
            "meipai.analyzeType",
            "1.0",
            mapOf(
                "url" to originUrl
            ),
            object : Callback.DefaultCommonCallback<AnalyzeTypeModel>() {
                override fun onSuccess(model: AnalyzeTypeModel?) {
                    super.onSuccess(model)
                    if (model != null) {
                        loadSourceWithParseType(originUrl, model.analyzeType)
                    } else {
                        loadingTip("视频解析失败")
                    }
                }

                override fun onFail(e: IRequestError?) {
                    super.onFail(e)
                    loadingTip(getErrorDescription(e, "视频解析失败"))
                }
            }
        )
    }

    /**
     * Type 1 fetches no page: the URL and type go out as JSON, both as the activity result and as
     * a local broadcast, and then the activity closes. When thirdVideoType is 1, type 1 is
     * rejected instead. Any type other than 1, 2 or 3 is an invalid format.
     */
    private fun loadSourceWithParseType(originUrl: String, type: Int) {
        when (type) {
            1 -> {
                if (vContext.thirdVideoType == 1) {
                    loadingTip("暂不支持当前视频")
                    return
                }
                val json = JSONObject()
                json.put("url", originUrl)
                json.put("_urlType", type)
                val broadcast = Intent("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
                broadcast.putExtra("data", json.toString())
                setSupportCallbackResult(Activity.RESULT_OK, broadcast)
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(broadcast)
                finish()
            }
            2, 3 -> loadSourceResult(originUrl, type)
            else -> loadingTip("视频格式无效")
        }
    }

    internal fun requestRealUrl(originUrl: String, content: String) {
        val encodedContent: String
        try {
            // The whole page HTML is URL-encoded before it is sent with the link to meipai.info;
            // every Java platform must support UTF-8.
            encodedContent = URLEncoder.encode(content, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            log.ef("Video", "URLEncoder-Fail", e)
            loadingTip("链接地址无效")
            return
        }
        ApiExecManager.getInstance().asyncThorRequest(
            "pbserver",
            "meipai.info",
            "2.0",
            mapOf(
                "url" to originUrl,
                "content" to encodedContent
            ),
            object : Callback.DefaultCommonCallback<RealVideoInfoModel>() {
                override fun onSuccess(model: RealVideoInfoModel?) {
                    super.onSuccess(model)
                    if (model != null) {
                        // A download that throws, or a null model, retries once through the
                        // WebView and otherwise shows the failure tip.
                        try {
                            download(model.url)
                        } catch (e: Exception) {
                            if (!loadWithWebView(originUrl)) {
                                loadingTip("视频解析失败")
                            }
                            e.printStackTrace()
                        }
                    } else {
                        if (!loadWithWebView(originUrl)) {
                            loadingTip("视频解析失败")
                        }
                    }
                }

                override fun onFail(e: IRequestError?) {
                    super.onFail(e)
                    // The server's sub-code and message are logged before the same fallback is
                    // tried.
                    log.ef("Video", "requestRealUrl-Fail", "errorCode", e?.subCode, "errorMsg", e?.errorMsg)
                    if (!loadWithWebView(originUrl)) {
                        loadingTip(getErrorDescription(e, "视频解析失败"))
                    }
                }
            }
        )
    }

    private fun download(videoUrl: String?) {
        // A null video URL from the server ends with the invalid-link tip.
        if (videoUrl != null) {
            fileDownloader.download(videoUrl, object : FileDownload.DownloadCallback {
                override fun onSuccess(file: File) {
                    // A download that finishes after the activity began closing is ignored.
                    if (isFinishing) return
                    // finishActivity makes cancelling this tip close the activity; the editor
                    // opens with the saved file's absolute path.
                    loadingTip("视频下载成功", 1200, finishActivity = true)
                    // 跳转编辑页面
                    val editorIntent = VideoRecordLauncher.getVideoEditIntent(this@HackVideoEditActivity)
                    editorIntent.putExtra("key_video_editor_path", file.absolutePath)
                    startActivity(editorIntent)
                }

                override fun onError(e: Exception) {
                    loadingTip("视频下载失败")
                }

                override fun onCancelled() {
                    wdToast("已取消")
                }

                override fun onProgress(progress: Int, totalSize: Long) {
                    // A progress value of 42 is shown as "42%"; loadingProgress drops it once the
                    // tip has been cancelled.
                    loadingProgress("视频下载中", "$progress%")
                }
            })
        } else {
            loadingTip("链接地址无效")
        }
    }

    /**
     * Each call installs a new cancel action on the shared view, so the flags of the latest tip
     * decide what a cancel does: stop any download, then either finish or reopen the link dialog
     * so the user can try another link.
     */
    internal fun loadingTip(tip: String, delay: Long = 1500, dismiss: Boolean = true, finishActivity: Boolean = false) {
        if (isFinishing) return
        fun onCancelAction() {
            // The action is cleared first, so loadingProgress ignores progress that arrives after
            // a cancel.
            pop.cancelAction = null
            fileDownloader.cancel()
            if (finishActivity) {
                finish()
            } else {
                if (!dialog.isShowing) dialog.show()
            }
        }

        pop.cancelAction = { onCancelAction() }
        pop.tip(tip, delay, dismiss)
    }

    private fun loadingProgress(tip: String, progress: String) {
        if (isFinishing) return
        // A null cancel action means the user already cancelled, so progress is not shown.
        if (pop.cancelAction == null) return
        pop.progress(tip, progress)
    }

    private fun hideKeyboard() {
        if (isFinishing) return
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves a keyboard that was forced open still showing.
        imm.hideSoftInputFromWindow(
            dialog.findViewById<EditText>(R.id.edit).windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Order of teardown: stop the download, close both windows, cancel coroutines so no fetch
        // reports back, then stop and destroy the WebView. If fileDownloader was never used, this
        // first access creates it and clears the parse_videos folder.
        fileDownloader.cancel()
        if (dialog.isShowing) dialog.dismiss()
        pop.dismiss()
        scope.cancel()
        webview.stopLoading()
        webview.destroy()
    }

    override fun finish() {
        super.finish()
        // Every exit, including the dialog's cancel and the type 1 hand-off, gets the fade
        // transition.
        overridePendingTransition(com.fenvolin.jalbelor.R.anim.fade_in, com.fenvolin.jalbelor.R.anim.fade_out)
    }

    /**
     * Receives the rendered WebView HTML and sends it, with the link read again from the field, to
     * requestRealUrl.
     */
    inner class SourceBridge {
        @JavascriptInterface
        fun onLoadSource(html: String) {
            // If getOriginUrl returns null, the elvis branch overwrites its tip with the
            // invalid-link tip; the let block otherwise yields Unit, so that branch never runs.
            getOriginUrl()?.let { originUrl: String ->
                if (html.isEmpty()) {
                    loadingTip("链接地址无效")
                } else {
                    requestRealUrl(originUrl, html)
                }
            } ?: loadingTip("链接地址无效")
        }
    }
}
