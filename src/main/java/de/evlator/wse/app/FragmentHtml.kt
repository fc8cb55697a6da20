/*
 * Loads one of three web pages (imprint, privacy or contact) into a JavaScript-enabled WebView,
 * chosen by an integer argument. The URL comes from DataVault. For contact, the URL gets a
 * feedbackData query parameter holding JSON with the app's user agent. onResume maps the same
 * argument to a header title. When the view is destroyed, the WebView is switched to a blank page.
 */
package de.evlator.wse.app

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.IntDef
import de.lorvanix.wsesportapp.R
import de.evlator.wse.data.DataVault
import org.json.JSONObject

class FragmentHtml : AbstractFragment() {

    private var aWebView: WebView? = null

    companion object {
        private const val ARG_TYPE = "de.evlator.wse:htmlType"

        const val TYPE_IMPRINT: Int = 1
        const val TYPE_PRIVACY: Int = 2
        const val TYPE_CONTACT: Int = 3

        /**
         * Source-only IntDef that lets lint restrict newInstance callers to the three TYPE
         * constants.
         */
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(value = [TYPE_IMPRINT, TYPE_PRIVACY, TYPE_CONTACT])
        annotation class Type

        /**
         * Only the type is stored; requireArguments in onViewCreated and onResume throws if a
         * fragment is created without these arguments.
         */
        fun newInstance(@Type type: Int): FragmentHtml {
            return Bundle().let {
                it.putInt(ARG_TYPE, type)
                FragmentHtml().apply {
                    arguments = it
                }
            }
        }
    }

    @SuppressLint("InflateParams", "SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_html, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        (layout.findViewById<View>(R.id.webview) as? WebView)?.also {
            it.webViewClient = WebViewClient()
            it.settings.userAgentString = Application.userAgent
            @SuppressLint("SetJavaScriptEnabled") it.settings.javaScriptEnabled = true

            var url: String? = null

            // Any other value leaves url null, so nothing is loaded and TAG_TRACKING is left
            // unchanged.
            when (requireArguments().getInt(ARG_TYPE)) {
                TYPE_IMPRINT -> {
                    url = DataVault.urlImprint
                    TAG_TRACKING = "Imprint"
                }

                TYPE_PRIVACY -> {
                    url = DataVault.urlPrivacy
                    TAG_TRACKING = "Privacy"
                }

                TYPE_CONTACT -> {
                    // For example, the JSON {"userAgent":…} is URL-encoded into feedbackData. If
                    // building it throws, the parameter is skipped, but the base contact URL is
                    // still loaded.
                    Uri.parse(DataVault.urlContact).buildUpon().let { uriBuilder ->
                        try {
                            JSONObject().let {
                                it.put("userAgent", Application.userAgent)
                                uriBuilder.appendQueryParameter("feedbackData", it.toString())
                            }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                        url = uriBuilder.toString()
                    }
                    TAG_TRACKING = "Feedback"
                }
            }
            // isEmpty covers both a null url and an empty one.
            if (!TextUtils.isEmpty(url)) {
                it.loadUrl(url!!)
            }
        }.also {
            // Stores the WebView, or null when the layout has none.
            aWebView = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        aWebView?.let {
            // The reference is dropped before the blank page is loaded.
            aWebView = null
            it.loadUrl("about:blank")
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as? ActivityCore)?.let {
            var title: String? = null

            // An unknown type leaves the title null.
            when (requireArguments().getInt(ARG_TYPE)) {
                TYPE_IMPRINT -> title = it.getString(R.string.more_imprint)
                TYPE_PRIVACY -> title = it.getString(R.string.more_privacy)
                TYPE_CONTACT -> title = it.getString(R.string.more_feedback)
            }
            it.setHeaderBarTitle(title)
            it.setHeaderBarIcon(0)
        }
    }
}
