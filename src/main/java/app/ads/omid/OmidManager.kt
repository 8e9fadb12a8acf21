/*
 * Holds the process-wide measurement state. activate creates the partner, activates the SDK,
 * records whether it is active, and installs the logger. The session factories check isActive
 * before calling the create methods, and those methods need the partner that activate sets. Both
 * HTML and native sessions register their view at creation. Native sessions also carry the bundled
 * measurement script and a list of verification resources built from vendor entries.
 */
package app.ads.omid

import android.app.Application
import app.res.R
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.URL

object OmidManager {
  private lateinit var partner : Partner
  private var useDefaultVerification = false
  private var active : Boolean = false
  /**
   * Does nothing until activate replaces it, so failures logged before activation are dropped.
   */
  var logger : (Throwable, String?) -> Unit = { _, _ -> }
    private set

  /**
   * Returns the volume as a fraction from 0 to 1. For example, 7 of 15 gives about 0.467. A zero
   * or negative value gives 0, and a volume above the maximum is clamped to 1.
   */
  private fun calculateVolumeRatio(deviceVolume: Int, maxVolume: Int): Float =
    if (maxVolume > 0 && deviceVolume > 0) {
      val result = deviceVolume.toFloat() / maxVolume
      if (result > 1.0f) {
        1.0f
      } else {
        result
      }
    } else {
      0.0f
    }

  fun createHtmlAdSession(webView: WebView) : AdSession {
    val config = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.VIEWABLE, Owner.NATIVE, null, false)
    // The partner is lateinit, so calling this before activate throws. The session factories catch
    // that and log it.
    val adContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, null, "")
    return AdSession.createAdSession(config, adContext).also { it.registerAdView(webView) }
  }

  /**
   * Picks a video creative, with native-owned media, when isVideo is set, and a native display
   * creative otherwise. Impressions are counted on viewability in both cases.
   */
  fun createNativeAdSession(nativeAdView: View?, context : Context, scripts : List<VendorVerification>, isVideo : Boolean) : AdSession {
    val creativeType = if (isVideo) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY
    val impressionType = ImpressionType.VIEWABLE
    val owner = Owner.NATIVE
    val mediaContentOwner = if (isVideo) Owner.NATIVE else null
    val adSessionConfiguration =
      AdSessionConfiguration.createAdSessionConfiguration(
        creativeType,
        impressionType,
        owner,
        mediaContentOwner,
        false)

    val omidScript = readOmidScript(context)
    val omidVerificationScriptResourceList = ArrayList<VerificationScriptResource>()
    // Copies the list so that adding the default entry never changes the caller's list.
    val omidVendorKeys = scripts.toMutableList()
    // The default verification entry is used only when the caller passed no vendors and activate
    // turned this option on.
    if (omidVendorKeys.isEmpty() && useDefaultVerification) {
      omidVendorKeys.add(VendorVerification(null, "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1.js", "iabtechlab.com-omid",  "iabtechlab-ExampleApp"))
    }
    // Drops vendors whose URL is null or fails the URL check. Vendors with parameters get a
    // resource that also carries their vendor key.
    for (vendorKey in omidVendorKeys) {
      val url = vendorKey.url
      if (url == null) {
        // skip
      } else if (!URLUtil.isValidUrl(url)) {
        // skip
      } else {
        val params = vendorKey.verificationParameters
        if (params == null) {
          val resource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(url))
          omidVerificationScriptResourceList.add(resource)
        } else {
          val resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey.vendorKey, URL(url), params)
          omidVerificationScriptResourceList.add(resource)
        }
      }
    }
    val adSessionContext = AdSessionContext.createNativeAdSessionContext(
      partner,
      omidScript,
      omidVerificationScriptResourceList,
      null,
      "")

    // Create an AdSession with the given AdSessionConfiguration and AdSessionContext.
    val adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)


    // The view may be null here, because this parameter is nullable.
    adSession.registerAdView(nativeAdView)
    return adSession
  }

  @JvmStatic
  fun getDeviceVolume(context: Context): Float {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    return calculateVolumeRatio(deviceVolume, maxVolume)
  }

  /**
   * Loads the bundled measurement script. On IOException it logs at debug level and returns an
   * empty script.
   */
  private fun readOmidScript(context: Context): String {
    val res = context.getResources()
    var script = ""
    try {
      res.openRawResource(R.raw.omid_script).use { resource ->
        val bytes = ByteArray(resource.available())
        val read = resource.read(bytes)
        script = String(bytes, 0, read, Charsets.UTF_8)
      }
    } catch (e: IOException) {
      Log.d("Omid", "Yikes, omid resource not found")
    }
    return script
  }

  @JvmStatic
  fun activate(application: Application, appVersion: String, useDefaultVerification: Boolean, logger: (Throwable, String?) -> Unit) {
    partner = Partner.createPartner("ExampleApp", appVersion)
    Omid.activate(application)
    active = Omid.isActive()
    this.logger = logger
    if (!active) {
      logger(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
    }
    this.useDefaultVerification = useDefaultVerification
  }

  fun injectScript(context: Context, adHtml: String): String {
    // Reads the script resource again on every call and inserts it into the ad HTML.
    return ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)
  }

  fun isActive(): Boolean{
    return active
  }
}
