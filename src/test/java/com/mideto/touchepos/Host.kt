/*
 * Drives MainActivity from outside under Robolectric. startApp launches it, and FlutterSide sends
 * it channel calls. attachReader registers a reader with an optional card, and PermissionDialog
 * with answerPermission plays the user at the USB permission prompt. The pending request and the
 * device counter are shared static state. A search needs its call first, so that a request is
 * stored, and then answerPermission. Steps that post work end with idle, so that answers exist by
 * the next assertion.
 */
package com.mideto.touchepos

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.Settings
import com.acs.smartcard.ContactlessCard
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.junit.Assert.assertEquals

// The host's part, for the tests and the start example: what Android and the Flutter side do around MainActivity.

const val NOT_IMPLEMENTED = "not implemented"

/**
 * Numbers each attached device so that names and serials differ: the first is /dev/bus/usb/001/001
 * with RR1, the next 002 with RR2.
 */
private var readersAttached = 0

/** Android launches the app's launcher activity on a device whose ANDROID_ID is androidId. */
fun startApp(androidId: String = "9774d56d682e549c"): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

/** The Flutter side: calls methods on channel device/info and keeps every answer, in order. */
class FlutterSide(private val activity: MainActivity) {
    val answers = ArrayList<Any?>()

    fun call(method: String) {
        // BinaryMessenger.send calls the handler at once, but an answer given later, such as after
        // a permission reply, lands in answers whenever it comes.
        activity.flutterEngine.dartExecutor.binaryMessenger.send("device/info", MethodCall(method),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answers.add(result) }
                override fun notImplemented() { answers.add(NOT_IMPLEMENTED) }
            })
        idle()
    }
}

/** Attaches a new ACS reader (USB vendor 0x072F) with the card in it, or none. */
fun attachReader(card: ContactlessCard?): UsbDevice {
    readersAttached++
    val device = UsbDevice.Builder("/dev/bus/usb/001/%03d".format(readersAttached), 0x072F, 0x2200, 0, 0, 0,
        "ACS", "ACR122U PICC Interface", "2.14", emptyArray(), "RR$readersAttached",
        false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "RR$readersAttached"
        })
    // The second argument marks the app as already permitted in the shadow, yet requestPermission
    // still goes through PermissionDialog.
    shadowOf(usbManager()).addOrUpdateUsbDevice(device, true)
    if (card != null) ContactlessCard.insert(device, card)
    return device
}

/** A card as the issuer writes it: the member ID in block 4, each character +6, pairs swapped, then reversed. */
fun memberCard(encodedMemberId: String) = ContactlessCard().apply { write(4, encodedMemberId.toByteArray()) }

/** Android's USB permission dialog: it keeps what the app asks, to be answered by answerPermission. */
@Implements(UsbManager::class)
class PermissionDialog : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        // Nothing is granted or broadcast until answerPermission, and a second request made before
        // an answer overwrites the first.
        asked = device to intent
    }

    companion object {
        var asked: Pair<UsbDevice, PendingIntent>? = null
    }
}

/** The user answers the permission dialog for the device that the app asked for, as Android reports it. */
fun answerPermission(device: UsbDevice, granted: Boolean) {
    // Throws NullPointerException if the app has not asked since the last answer.
    val (askedDevice, intent) = PermissionDialog.asked!!
    // Cleared before sending, so that a request made while the app handles this answer is kept.
    PermissionDialog.asked = null
    assertEquals(device, askedDevice)
    intent.send(RuntimeEnvironment.getApplication(), 0, Intent()
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    idle()
}

fun usbManager(): UsbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

fun idle() = shadowOf(Looper.getMainLooper()).idle()
