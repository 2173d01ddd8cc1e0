/*
 * Test helpers that fake the device's camera service and start MainActivity on it.
 * startMainActivity adds the camera before building the activity, because the activity looks for
 * the camera while it is being set up.
 */
package com.pelvato.tamas.firefly

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Gives the Robolectric device a camera "0", with or without a flash. */
fun addCamera(hasFlash: Boolean) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    // With false, MainActivity shows its no-flash dialog instead of using the torch.
    shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, hasFlash)
    shadowOf(cameraManager()).addCamera("0", characteristics)
}

fun cameraManager() = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager

/** Starts MainActivity as the launcher does, on a device whose camera "0" has a flash. */
fun startMainActivity(): ActivityController<MainActivity> {
    addCamera(true)
    // setup() drives create, start, resume and visible, so the views and the options menu exist
    // when it returns.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** showAds adds the banner last to main_layout. */
fun banner(activity: MainActivity): View {
    val layout = activity.findViewById<ViewGroup>(R.id.main_layout)
    return layout.getChildAt(layout.childCount - 1)
}
