/*
 * Launches MainActivity through the helpers beside it and checks what the Flutter side gets on
 * device/info: the ANDROID_ID for deviceId, not implemented for other names, and the member ID
 * from the card for searchUSB once permission is answered. PermissionDialog holds each permission
 * request, so every search test answers it. Two more tests cover the launcher entry and NFC
 * dispatch across resume and pause.
 */
package com.mideto.touchepos

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import androidx.webkit.internal.`ApiHelperForN$$ExternalSyntheticApiModelOutline1` as ApiHelper
import com.acs.smartcard.ContactlessCard
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PermissionDialog::class])
class MainActivityTest {
    @Test
    fun launcherStartsMainActivityWithTheDeviceInfoHandlerSet() {
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.mideto.touchepos")
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        val flutter = FlutterSide(startApp())
        flutter.call("deviceId")
        // The messenger answers not implemented only when no handler is set, so any other answer
        // proves one was set.
        assertNotEquals(listOf(NOT_IMPLEMENTED), flutter.answers)
    }

    @Test
    fun deviceIdAnswersTheAndroidId() {
        val flutter = FlutterSide(startApp(androidId = "0123456789abcdef"))
        flutter.call("deviceId")
        assertEquals(listOf("0123456789abcdef"), flutter.answers)
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        val flutter = FlutterSide(startApp())
        flutter.call("printReceipt")
        assertEquals(listOf(NOT_IMPLEMENTED), flutter.answers)
    }

    @Test
    fun nfcForegroundDispatchIsOnWhileResumed() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        // setup() ends in resume, so dispatch is already enabled here, and pause must disable it
        // for the same activity.
        assertSame(activity, adapter.enabledActivity)
        app.pause()
        assertSame(activity, adapter.disabledActivity)
    }

    @Test
    fun platformWrappersMakeTheirCalls() {
        val activity = startApp()
        assertEquals("touchepos.IBinder", ApiHelper.m("touchepos.IBinder").interfaceDescriptor)
        assertNotNull(ApiHelper.m().build())
        assertSame(activity.onBackInvokedDispatcher, ApiHelper.m(activity))
        val parent = javaClass.classLoader
        assertSame(parent, ApiHelper.m("/data/app/plugin.apk", parent).parent)
        val view = FlutterView(activity)
        ApiHelper.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
    }

    @Test
    fun searchUsbAnswersTheMemberIdOnTheCard() {
        val reader = attachReader(memberCard(":;8967S6"))
        val flutter = FlutterSide(startApp())
        flutter.call("searchUSB")
        // Nothing yet: the search waits on the permission dialog until answerPermission replies.
        assertEquals(emptyList<Any?>(), flutter.answers)
        answerPermission(reader, granted = true)
        assertEquals(listOf("M0012345"), flutter.answers)
    }

    @Test
    fun eachSearchAnswersOnceThenReleasesItsReceiverAndReader() {
        // Four searches give one answer each. The first has no reader. The second is a denial that
        // never opens the reader, so there is no Opening toast. The third is a grant that opens it
        // empty, moving slot 0 from Unknown to Absent. The card inserted next shows no Absent ->
        // Present toast, so that search closed its reader. The list has just four entries, so no
        // earlier receiver answered again.
        val flutter = FlutterSide(startApp())
        flutter.call("searchUSB")
        val reader = attachReader(null)
        flutter.call("searchUSB")
        answerPermission(reader, granted = false)
        assertFalse(ShadowToast.showedToast("Opening reader: " + reader.deviceName + "..."))
        flutter.call("searchUSB")
        answerPermission(reader, granted = true)
        assertTrue(ShadowToast.showedToast("Slot 0: Unknown -> Absent"))
        ContactlessCard.insert(reader, memberCard(":;8967S6"))
        assertFalse(ShadowToast.showedToast("Slot 0: Absent -> Present"))
        flutter.call("searchUSB")
        answerPermission(reader, granted = true)
        assertEquals(listOf("Error: No reader", "Error: Permission denied for device " + reader.deviceName,
            "Error ATR: None", "M0012345"), flutter.answers)
    }

    @Test
    fun aCardWithAnotherKeyAnswersAnAuthenticationError() {
        // Block 7 is the trailer of sector 1, which holds block 4, so its key A is no longer the
        // blank card's FF key; single() also demands exactly one answer.
        val reader = attachReader(memberCard(":;8967S6").apply { write(7, byteArrayOf(1, 2, 3, 4, 5, 6)) })
        val flutter = FlutterSide(startApp())
        flutter.call("searchUSB")
        answerPermission(reader, granted = true)
        assertTrue(flutter.answers.single().toString().startsWith("Error in Authenticate Key: "))
    }

    @Test
    fun decodingKeepsAnOddLastCharacterAndDropsStatusAndPadding() {
        val activity = startApp()
        // Seven characters leave the last one without a pair to swap, and the expected result
        // still ends with a seventh character.
        assertEquals("M001234", activity.StringReverse(":8967S6"))
        // The status word 90 00 and the trailing zero are dropped, and only the two data bytes are
        // kept.
        assertEquals(":;", activity.byteArrayToString(byteArrayOf(0x3A, 0x3B, 0x90.toByte(), 0x00, 0x00)))
    }
}
