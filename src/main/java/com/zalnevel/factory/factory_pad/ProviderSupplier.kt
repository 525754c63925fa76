/*
 * Acts as a no-argument supplier whose mode picks the result: an ExportSession's negated cancelled
 * flag, Unit after a conditional start call, or the camera service.
 */
package com.zalnevel.factory.factory_pad

import android.content.Context
import android.hardware.camera2.CameraManager

class ProviderSupplier(
  private val mode: Int,
  private val owner: Any,
) : () -> Any {
  override fun invoke(): Any =
    when (mode) {
      0 -> !(owner as ExportSession).cancelled
      1 -> {
        val target = owner as v3.p_2
        if (target.n) {
          target.e?.start()
        }
        Unit
      }
      else -> (owner as w2.r_2).P_3.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
}
