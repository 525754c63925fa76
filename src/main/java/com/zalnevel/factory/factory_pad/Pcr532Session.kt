/*
 * Drives one USB serial card reader for a Flutter page over the factory_pad/pcr532 channel, tying
 * together a page capture, USB permission, the open port and one write at a time. Every call
 * except disconnect and stopCapture needs the activity in the foreground, the session not
 * disposed, and a captureId equal to the current capture; otherwise it throws DeviceException,
 * which the channel handler turns into an error result. Connect and write work runs on one
 * background thread, and each task is given the generation current when it is queued. The pending
 * write lives in activeWrite under lock, and releaseSession clears it only for the same request.
 */
package com.zalnevel.factory.factory_pad

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.hoho.android.usbserial.driver.UsbSerialPort
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import plugin.dispatch.PcrWriteLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

class Pcr532Session(
  activity: MainActivity,
  engine: FlutterEngine,
) {
  @JvmField
  val activity: Activity = activity
  @JvmField
  val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "factory_pad/pcr532")
  @JvmField
  val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
  @JvmField
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread means connect, write and port-close tasks run in the order they are submitted.
   */
  @JvmField
  val executor: ExecutorService = Executors.newSingleThreadExecutor()
  @JvmField
  val lock = Any()
  @JvmField
  val captureState = CaptureState()
  @JvmField
  val preferences: SharedPreferences = activity.getSharedPreferences("nfc_production_bindings_v1", Context.MODE_PRIVATE)
  @JvmField
  val permissionAction = activity.packageName + ".PCR532_USB_PERMISSION"
  @JvmField
  val writeLatch = PcrWriteLatch()
  @JvmField
  val usbReceiver = DeviceEventReceiver(2, this)

  @Volatile
  @JvmField
  var foreground = false
  @Volatile
  @JvmField
  var disposed = false
  /**
   * This is bumped by disconnect and by a connect that already has permission, and tasks are
   * handed the value current when they are queued.
   */
  @Volatile
  @JvmField
  var generation = 0L
  /**
   * In this file it is read and written only under lock, and it holds the one write request being
   * served.
   */
  @JvmField
  var activeWrite: PcrWriteRequest? = null
  /**
   * This is set while a USB permission dialog is pending. It keeps the capture and the unanswered
   * connect result, and makes further connect calls fail with PCR_BUSY.
   */
  @JvmField
  var pendingPermission: PermissionRecord? = null
  @JvmField
  var port: UsbSerialPort? = null
  @JvmField
  var device: UsbDevice? = null
  @JvmField
  var firmware: String? = null

  init {
    // One receiver hears both the permission reply and device detach events.
    val filter = IntentFilter(permissionAction).apply {
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ReceiverCompat.registerReceiverCompat(activity, usbReceiver, filter)
    } else {
      activity.registerReceiver(usbReceiver, filter)
    }
    channel.setMethodCallHandler(MethodChannel.MethodCallHandler { call, result ->
      try {
      when (call.method) {
        "startCapture" -> startCapture(call, result)
        "stopCapture" -> stopCapture(call, result)
        "getStatus" -> {
          val capture = resolveCapture(call)
          if (capture.captureId != parseCaptureId(call)) {
            throw DeviceException("PCR_CAPTURE", "请重新打开外设发卡页面")
          }
          result.success(status())
        }
        "connect" -> connect(call, result)
        "prepareWrite" -> prepareWriteSession(call, result)
        "disconnect" -> {
          disconnect()
          result.success(null)
        }
        else -> result.notImplemented()
      }
      } catch (e: DeviceException) {
        // The page gets the PCR code and message; every throw comes before the result is handed on.
        result.error(e.code, e.message, null)
      }
    })
  }

  // Opens the page's capture; asking again with the current id keeps it and its reservation.
  fun startCapture(call: MethodCall, result: MethodChannel.Result) {
    // The id format is checked before the foreground state, so a malformed id gives PCR_ARGUMENT
    // even in the background.
    val captureId = parseCaptureId(call)
    if (!foreground || disposed) {
      throw DeviceException("PCR_BACKGROUND", "请在外设发卡页面前台操作")
    }
    // A different id, or no capture at all, cancels any write in flight and replaces the capture.
    // The same id answers success and leaves everything as it is.
    if (captureState.currentCapture()?.captureId != captureId) {
      cancelActiveWrite(this)
      captureState.newCapture(captureId)
    }
    result.success(mapOf("captureId" to captureId, "captured" to true))
  }

  // Closes the page's capture as onPause does.
  fun stopCapture(call: MethodCall, result: MethodChannel.Result) {
    // A missing or different capture makes this a no-op that still answers success. The id format
    // is still checked, and there is no foreground check.
    val capture = captureState.currentCapture()
    if (capture != null && capture.captureId == parseCaptureId(call)) {
      cancelActiveWrite(this)
      captureState.endCapture(capture)
      // The port is dropped last, after the write has been cancelled and the capture ended.
      disconnect()
    }
    result.success(null)
  }

  /**
   * "connected" needs port and device both set, and that device id still present in the USB device
   * list. So an unplugged reader reads as not connected even before disconnect runs.
   */
  fun status(): Map<String, Any?> = mapOf(
    "supported" to activity.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST),
    "attached" to usbManager.deviceList.values.any { device -> isPcr532(device) },
    "authorized" to usbManager.deviceList.values.any { device -> isPcr532(device) && usbManager.hasPermission(device) },
    "connected" to (port != null && device != null && usbManager.deviceList.values.any { value ->
      value.deviceId == device?.deviceId
    }),
    "firmware" to firmware,
  )

  fun disconnect() {
    // After this bump, any task queued earlier holds a generation that no longer matches. The
    // fields clear at once, while the close is queued behind whatever task is running.
    generation += 1
    val closing = port
    port = null
    device = null
    firmware = null
    if (closing != null) {
      // Close errors are swallowed, and disconnect returns before the port is actually closed.
      executor.execute { runCatching { closing.close() } }
    }
  }

  fun connect(call: MethodCall, result: MethodChannel.Result) {
    val capture = resolveCapture(call)
    // If a port is already held, the call answers with the current status and does not reconnect.
    if (port != null) {
      result.success(status())
      return
    }
    if (pendingPermission != null) {
      throw DeviceException("PCR_BUSY", "正在等待 USB 使用授权")
    }
    val candidates = usbManager.deviceList.values.filter { device -> isPcr532(device) }
    // Zero readers and two or more readers both give PCR_NOT_FOUND, each with its own message.
    if (candidates.size != 1) {
      throw DeviceException("PCR_NOT_FOUND", if (candidates.isEmpty()) "请通过 OTG 连接 PCR532 读卡器" else "请只连接一台 PCR532 读卡器")
    }
    val target = candidates.single()
    // With permission already granted, the unanswered result goes to the connect task together
    // with the freshly bumped generation.
    if (usbManager.hasPermission(target)) {
      generation += 1
      executor.execute(UsbConnectTask2(target, this, generation, capture, result))
      return
    }
    pendingPermission = PermissionRecord(target, capture, result)
    // The result is stored in pendingPermission and not answered here. The intent is mutable on
    // Android 12 and later, so UsbManager can fill in the device and grant extras.
    usbManager.requestPermission(
      target,
      PendingIntent.getBroadcast(
        activity,
        532,
        Intent(permissionAction).setPackage(activity.packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
      )
    )
  }

  fun prepareWriteSession(call: MethodCall, result: MethodChannel.Result) {
    val capture = resolveCapture(call)
    val connected = port ?: throw DeviceException("PCR_NOT_CONNECTED", "请先连接 PCR532 读卡器")
    val uri = call.argument<String>("uri").orEmpty()
    val sessionId = call.argument<String>("sessionId").orEmpty()
    // Dart ints and doubles both arrive as Number. toInt truncates, so 30000.7 becomes 30000, and
    // a missing value means 30000.
    val timeoutMs = call.argument<Number>("timeoutMs")?.toInt() ?: 30000
    // matches() needs the whole string to fit, so a link with anything appended fails. Timeouts of
    // 5000 and 60000 pass and 4999 fails, and sessionId must be 1 to 128 characters and not all
    // blank.
    if (!Pattern.compile("https://applink\\.acme\\.example/nfc/[0-9a-f]{32}").matcher(uri).matches() ||
      sessionId.isBlank() || sessionId.length > 128 || timeoutMs !in 5000..60000
    ) {
      throw DeviceException("PCR_ARGUMENT", "发行链接或读写会话不正确")
    }
    // Any older write is cancelled, and its result answered with PCR_CANCELLED, before a ticket is
    // issued for the new one.
    cancelActiveWrite(this)
    val lease = captureState.issueTicket(sessionId, capture)
      ?: throw DeviceException("PCR_CAPTURE", "外设发卡页面已关闭")
    val request = PcrWriteRequest(lease, uri, timeoutMs, result)
    // activeWrite is set before the task is queued, so a cancel arriving in between already sees
    // this request.
    synchronized(lock) {
      activeWrite = request
    }
    // The task carries the generation read here; a later disconnect or connect makes the two
    // differ.
    val currentGeneration = generation
    executor.execute(
      PcrWriteReadTask(this, connected, timeoutMs, uri, sessionId, capture, currentGeneration, lease, request, result)
    )
  }

  // Only a capture page in the foreground with a matching id may use the reader.
  fun resolveCapture(call: MethodCall): CaptureId {
    if (!foreground || disposed) {
      throw DeviceException("PCR_BACKGROUND", "请在外设发卡页面前台操作")
    }
    val capture = captureState.currentCapture()
    if (capture != null && capture.captureId == parseCaptureId(call)) {
      return capture
    }
    throw DeviceException("PCR_CAPTURE", "请重新打开外设发卡页面")
  }

  fun releaseSession(request: PcrWriteRequest): Boolean =
    synchronized(lock) {
      // Once activeWrite is cleared, later calls for the same request return false, so this path
      // answers a given request's result at most once.
      if (activeWrite === request && captureState.releaseTicket(request.ticket)) {
        activeWrite = null
        true
      } else {
        false
      }
    }

  companion object {
    @JvmStatic
    fun cancelActiveWrite(session: Pcr532Session) {
      // The read is taken under lock and releaseSession re-checks identity, so a different write
      // swapped in between is left alone.
      val request = synchronized(session.lock) { session.activeWrite }
      if (request != null && session.releaseSession(request)) {
        // Only the request's result is answered here; this call does not stop the task itself.
        request.result.error("PCR_CANCELLED", "外设读写已停止，当前预约已保留", null)
      }
    }

    @JvmStatic
    fun parseCaptureId(call: MethodCall): String {
      val value = call.argument<String>("captureId").orEmpty()
      // The id must be exactly 32 lowercase hex characters; uppercase or a missing argument fails.
      if (!Pattern.compile("[a-f0-9]{32}").matcher(value).matches()) {
        throw DeviceException("PCR_ARGUMENT", "外设发卡页面标识不正确")
      }
      return value
    }

    @JvmStatic
    fun isPcr532(device: UsbDevice): Boolean =
      device.vendorId == 0x1a86 && device.productId == 0x7523
  }
}
