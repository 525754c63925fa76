/*
 * Serves one Flutter method channel per instance, and the mode fixed at construction picks the one
 * method it answers: device model name, APK install, vibration feedback, or opening an app link
 * with an https fallback. Each branch rejects any other method name with notImplemented, and
 * answers the result either directly or through an early return. Any mode value other than 0, 1
 * and 2 falls to the link-opening branch.
 */
package com.zalnevel.factory.factory_pad

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

class DeviceChannelHandler(
  private val activity: MainActivity,
  private val mode: Int,
) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val context = activity
    when (mode) {
      DEVICE_MODEL_MODE -> {
        if (call.method != "getDeviceModel") {
          return result.notImplemented()
        }
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Avoid repeating the manufacturer when the model already starts with it.
        val name = when {
          manufacturer.isEmpty() -> model
          model.isEmpty() -> manufacturer
          // The comparison ignores case using the root locale. Manufacturer "Foo" with model "FOO
          // Tab 8" gives "FOO Tab 8", while "Foo" with "T8" gives "Foo T8".
          model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT)) -> model
          else -> "$manufacturer $model"
        }
        result.success(name)
      }
      INSTALL_MODE -> {
      if (call.method != "installApk") {
        return result.notImplemented()
      }
      // A missing path argument becomes File(""), which does not exist, so it ends in
      // APK_NOT_FOUND.
      val file = File(call.argument<String>("path").orEmpty())
      if (!file.exists()) {
        return result.error("APK_NOT_FOUND", "安装包不存在", null)
      }
      // From Android 8 on, installing needs the per-app unknown-sources grant. Without it the
      // settings screen opens and the call fails with INSTALL_PERMISSION, so the page must call
      // again after the user allows it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !context.packageManager.canRequestPackageInstalls()
      ) {
        context.startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return result.error("INSTALL_PERMISSION", "请允许批量入库安装未知应用后重试", null)
      }
      // The authority is the package name plus ".fileprovider" and must match a provider declared
      // for this app. FileProvider throws for files outside its configured paths.
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
      // The read grant lets the installer open the content URI. Success means only that the
      // installer was launched, not that the install finished.
      context.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      )
      result.success(null)
      }
      VIBRATE_MODE -> {
      if (call.method != "vibrate") {
        return result.notImplemented()
      }
      // Each array alternates wait and vibrate durations in milliseconds, starting with a wait. So
      // "success" waits 0, vibrates 90, pauses 70 and vibrates 180 ms, while unknown or missing
      // kinds get one 60 ms pulse.
      val pattern = when (call.argument<String>("kind").orEmpty()) {
        "scan" -> longArrayOf(0, 55)
        "success" -> longArrayOf(0, 90, 70, 180)
        "error" -> longArrayOf(0, 280, 120, 280)
        "ready" -> longArrayOf(0, 70, 80, 70)
        else -> longArrayOf(0, 60)
      }
      val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      }
      if (vibrator.hasVibrator()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Repeat index -1 plays the waveform once without looping.
          vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
          @Suppress("DEPRECATION")
          vibrator.vibrate(pattern, -1)
        }
      }
      // Devices without a vibrator still get success, so the page cannot tell whether anything was
      // felt.
      result.success(null)
      }
      else -> {
        if (call.method != "open") {
          return result.notImplemented()
        }
        val appUrl = call.argument<String>("appUrl")?.trim()
        val fallbackUrl = call.argument<String>("fallbackUrl")?.trim()
        // A missing appUrl parses as an empty URI with no scheme, which the check below turns into
        // "failed".
        val uri = runCatching { Uri.parse(appUrl ?: "") }.getOrNull()

        // This is called only when launching the app link throws. It accepts only https with a
        // non-blank host, and reports "system" if the launch works or "failed" otherwise.
        fun openFallback() {
          val target = runCatching { Uri.parse(fallbackUrl ?: "") }.getOrNull()
            ?.takeIf { value -> value.scheme == "https" && !value.host.isNullOrBlank() }
            ?: return result.success("failed")
          val intent = Intent(Intent.ACTION_VIEW, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          try {
            context.startActivity(intent)
            result.success("system")
          } catch (_: ActivityNotFoundException) {
            result.success("failed")
          } catch (_: SecurityException) {
            result.success("failed")
          }
        }

        // Only links with the expected app scheme and a non-blank host are tried, and a rejected
        // link never reaches the fallback.
        if (uri?.scheme != "taobao" || uri?.host.isNullOrBlank()) {
          return result.success("failed")
        }
        // Pinning the package makes the launch throw ActivityNotFoundException when that app is
        // absent, and that exception is what routes the call to the fallback.
        val intent = Intent(Intent.ACTION_VIEW, uri)
          .setPackage("com.taobao.taobao")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
          context.startActivity(intent)
          result.success("taobao")
        } catch (_: ActivityNotFoundException) {
          openFallback()
        } catch (_: SecurityException) {
          openFallback()
        }
      }
    }
  }

  private companion object {
    const val DEVICE_MODEL_MODE = 0
    const val INSTALL_MODE = 1
    const val VIBRATE_MODE = 2
  }
}
