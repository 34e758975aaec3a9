/*
 * Runs the search path once without assertions and prints the answers; a searchUSB that never
 * answered prints no answer rather than throwing.
 */
package com.mideto.touchepos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start example (see the README): Android starts the app under Robolectric, the Flutter side calls it on
 * channel device/info, and an ACS reader with a member's card is attached. It prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PermissionDialog::class])
class StartExample {
    @Test
    fun run() {
        // The reader goes in before the launch, and permission is answered only after searchUSB
        // has asked for it.
        val reader = attachReader(memberCard(":;8967S6"))
        val flutter = FlutterSide(startApp(androidId = "9774d56d682e549c"))
        flutter.call("deviceId")
        flutter.call("printReceipt")
        flutter.call("searchUSB")
        answerPermission(reader, granted = true)
        println("deviceId -> ${flutter.answers[0]}")
        println("printReceipt -> ${flutter.answers[1]}")
        println("searchUSB -> ${flutter.answers.getOrElse(2) { "no answer" }}")
    }
}
