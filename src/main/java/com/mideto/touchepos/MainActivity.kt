/*
 * Bridges a Flutter MethodChannel to Android device services and a USB smart card reader.
 * "deviceId" returns the ANDROID_ID, and "searchUSB" finds the first supported reader, asks for
 * USB permission, then opens the reader, sends three commands to slot 0 and returns the decoded
 * read block to Dart. The MethodChannel.Result is captured by a BroadcastReceiver and answered
 * later, when the permission broadcast arrives rather than inside the handler. The receiver must
 * be registered before requestPermission, and it is unregistered after a denial, when no reader is
 * found, or after the read attempt. While the activity is resumed, NFC foreground dispatch is also
 * enabled.
 */
package com.mideto.touchepos

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.PendingIntentCompat
import androidx.core.content.ContextCompat

import com.acs.smartcard.PinModify
import com.acs.smartcard.PinVerify
import com.acs.smartcard.ReadKeyOption
import com.acs.smartcard.Reader

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.Locale

/**
 * Each searchUSB call builds its own Reader, receiver and device list, which live only in the
 * closures of that call rather than in fields.
 */
class MainActivity : FlutterActivity() {
    /**
     * Dart code must open a MethodChannel with this exact name to reach the handler below.
     */
    private var CHANNEL = "device/info"

    var mReaderAdapter: ArrayList<String>? = null
    /**
     * The same action string is used for the permission PendingIntent and the IntentFilter, so the
     * two must match for the grant to reach the receiver.
     */
    val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"

    var mPermissionIntent: PendingIntent? = null

    override fun onResume() {
        super.onResume()
        // SINGLE_TOP makes NFC intents go to the running instance instead of starting a new
        // activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass 0.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                this, 0, intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            )
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // With null filters and tech lists, every discovered tag is routed to this activity while
        // it is in the foreground; a device without NFC gives a null adapter and the call is
        // skipped.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }


    override fun onPause() {
        super.onPause()

        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Foreground dispatch must be disabled before onPause returns, which pairs with the enable
        // in onResume.
        nfcAdapter?.disableForegroundDispatch(this)
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The handler dispatches on call.method; a method other than the two handled here gets
        // notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler {
                call, result ->
            if (call.method == "deviceId") {
                // ANDROID_ID is read straight from secure settings and returned unchanged,
                // possibly null.
                val deviceId = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                result.success(deviceId)
            } else if (call.method == "searchUSB") {
                // Holds the supported readers found by the initial scan; the detach branch clears
                // and refills it.
                val mReaderArrayList : ArrayList<UsbDevice> = ArrayList<UsbDevice>()

                // Human-readable card state names, indexed by state value in the state listener;
                // the seven entries cover the clamped range.
                var stateStrings = arrayOf("Unknown", "Absent", "Present",
                    "Swallowed", "Powered", "Negotiable", "Specific")

                var verify = PinVerify()

                var modify = PinModify()

                var option = ReadKeyOption()

                val mManager : UsbManager = this.getSystemService(Context.USB_SERVICE) as UsbManager

                // The single Reader is used for the scan, opening, the state listener and closing
                // on detach.
                val mReader = Reader(mManager)

                // lateinit allows the object expression to refer to its own variable, so it can
                // pass itself to unregisterReceiver and getMemberDataValue.
                lateinit var mReceiver : BroadcastReceiver
                mReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val action = intent.action

                        if (ACTION_USB_PERMISSION.equals(action)) {
                            // The lock is the receiver object itself, which serialises its own
                            // permission and detach handling.
                            synchronized(this) {
                                val device : UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

                                // UsbManager adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
                                // permission broadcast; a missing flag counts as denied.
                                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true)
                                {
                                    // On a grant, the reader is opened and read; whatever message
                                    // the read chain produces, data or error text, becomes the
                                    // Flutter result.
                                    getMemberDataValue(device!!, mReader, mReceiver) { message ->
                                        println("another message: $message")
                                        Toast.makeText(
                                            this@MainActivity,
                                            "another message: $message",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        result.success(message)
                                    }
                                }
                                else
                                {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "Permission denied for device " + device!!.deviceName,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // On denial, no read follows to unregister the receiver in its
                                    // finally block, so it is unregistered here before replying.
                                    unregisterReceiver(mReceiver)
                                    result.success("Error: Permission denied for device " + device.deviceName)
                                }
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            synchronized(this) {
                                mReaderArrayList.clear()

                                // Rescans the attached devices so the list matches what is still
                                // plugged in after the removal.
                                for (device: UsbDevice in mManager.getDeviceList().values) {
                                    if (mReader.isSupported(device)) {
                                        mReaderArrayList.add(device)
                                    }
                                }

                                // close the reader if it is the detached device
                                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                                if (device != null && device.equals(mReader.getDevice()) == true) {
                                    Toast.makeText(this@MainActivity, "Closing reader...", Toast.LENGTH_SHORT).show()

                                    mReader.close()
                                }
                            }

                        }
                    }
                }

                // From Android 14 (UPSIDE_DOWN_CAKE), a mutable PendingIntent around an implicit
                // intent needs FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT; FLAG_UPDATE_CURRENT reuses any
                // existing PendingIntent and replaces its extras.
                val flags : Int = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

                // The last argument requests a mutable PendingIntent so UsbManager can fill in the
                // device and grant extras; setPackage limits delivery to this app.
                val permissionIntent : PendingIntent? =
                    PendingIntentCompat.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags, true)
                val filter : IntentFilter = IntentFilter()
                filter.addAction(ACTION_USB_PERMISSION)
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app or the system, which
                // covers both the package-scoped permission intent and the detach event.
                ContextCompat.registerReceiver(
                    this,
                    mReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED)

                // Set state change listener to show the card status
                mReader.setOnStateChangeListener(Reader.OnStateChangeListener {
                        // Called by the reader for each slot whose card state changes.
                        slotNum: Int, previousState: Int, currentState: Int ->
                    var curState = currentState
                    var prevState = previousState

                    // Any state outside CARD_UNKNOWN..CARD_SPECIFIC is clamped to CARD_UNKNOWN so
                    // it can index stateStrings; for example, slot 0 going from 2 to 4 gives "Slot
                    // 0: Present -> Powered".
                    if(curState < Reader.CARD_UNKNOWN || curState > Reader.CARD_SPECIFIC)
                    {
                        curState = Reader.CARD_UNKNOWN
                    }

                    if(prevState < Reader.CARD_UNKNOWN || prevState > Reader.CARD_SPECIFIC)
                    {
                        prevState = Reader.CARD_UNKNOWN
                    }

                    val msg = "Slot $slotNum: " + stateStrings.get(prevState) + " -> " +
                            stateStrings.get(curState)

                    // runOnUiThread posts the toast to the main thread, whatever thread the
                    // listener runs on.
                    runOnUiThread(Runnable
                    {
                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    })
                })

                if(mManager.deviceList != null)
                {
                    // Every attached device the reader library reports as supported is shown and
                    // collected.
                    for (device : UsbDevice in mManager.deviceList.values) {
                        if(mReader.isSupported(device) == true)
                        {
                            Toast.makeText(this, "deviceName" + device.deviceName, Toast.LENGTH_SHORT).show()
                            mReaderArrayList.add(device)
                        }
                    }

                    if(mReaderArrayList.isNotEmpty())
                    {
                        Toast.makeText(this, "deviceName" + mReaderArrayList[0].deviceName, Toast.LENGTH_SHORT).show()
                        // Only the first supported device is used; the system asks the user and
                        // later sends the permission broadcast that the receiver above handles.
                        mManager.requestPermission(mReaderArrayList[0], permissionIntent)
                    }
                    else
                    {
                        // With no reader, no broadcast will come, so the receiver is dropped and
                        // the call is answered at once.
                        unregisterReceiver(mReceiver)
                        result.success("Error: No reader")
                    }
                }

                // These PinVerify, PinModify and ReadKeyOption settings run right after the
                // permission request is sent, before the user answers, and the objects are local
                // to this call.
                verify.setTimeOut(0)
                verify.setTimeOut2(0)
                verify.setFormatString(0)
                verify.setPinBlockString(8)
                verify.setPinLengthFormat(0)
                verify.setPinMaxExtraDigit(0x0408)
                verify.setEntryValidationCondition(3)
                verify.setNumberMessage(1)
                verify.setLangId(0x0409)
                verify.setMsgIndex(0)
                verify.setTeoPrologue(0, 0)
                verify.setTeoPrologue(1, 0)
                verify.setTeoPrologue(2, 0)

                // Set PIN Verification Data Structure
                verify.setData(byteArrayOf(), 13)

                modify.setTimeOut(0)
                modify.setTimeOut2(0)
                modify.setFormatString(0)
                modify.setPinBlockString(8)
                modify.setPinLengthFormat(0)
                modify.setInsertionOffsetOld(0)
                modify.setInsertionOffsetNew(0)
                modify.setPinMaxExtraDigit(0x0408)
                modify.setConfirmPin(1)
                modify.setEntryValidationCondition(3)
                modify.setNumberMessage(2)
                modify.setLangId(0x0409)
                modify.setMsgIndex1(0)
                modify.setMsgIndex2(1)
                modify.setMsgIndex3(0)
                modify.setTeoPrologue(0, 0)
                modify.setTeoPrologue(1, 0)
                modify.setTeoPrologue(2, 0)

                // Set PIN Modification Data Structure
                modify.setData(byteArrayOf(), 13)

                // Set read key option
                option.setTimeOut(0)
                option.setPinMaxExtraDigit(0x0408)
                option.setKeyReturnCondition(1)
                option.setEchoLcdStartPosition(0)
                option.setEchoLcdMode(1)

            } else {
                result.notImplemented()
            }
        }
        // The channel handler is installed before the default engine configuration runs.
        super.configureFlutterEngine(flutterEngine)
    }

    /**
     * Runs a fixed sequence against slot 0 and reports exactly one string through answer; each
     * stage sits in its own try, so the first failure reports that stage's label and skips the
     * later stages.
     */
    fun getMemberDataValue(
        device: UsbDevice,
        mReader: Reader,
        mReceiver: BroadcastReceiver,
        answer: (String) -> Unit
    ) {

        Toast.makeText(this, "Opening reader: " + device.deviceName + "...", Toast.LENGTH_SHORT).show()

        try {
            // If the open throws, the outer catch reports "Error in Open Reader" and the finally
            // block still runs.
            mReader.open(device)

            val numSlots : Int = mReader.numSlots

            Toast.makeText(this, "Reader name: " + mReader.readerName + ", Number of slots: " + numSlots, Toast.LENGTH_SHORT).show()
            try {
                // A warm reset of slot 0 returns the card's ATR; null is treated as no card
                // answer.
                val response = mReader.power(0, Reader.CARD_WARM_RESET)

                if (response != null) {
                    try {
                        // Offering both T=0 and T=1 lets the reader use whichever protocol the
                        // card supports.
                        mReader.setProtocol(0, Reader.PROTOCOL_T0 or Reader.PROTOCOL_T1)

                        // Each command gets its own response buffer of 65538 bytes, and transmit
                        // returns the number of bytes actually received.
                        val receiveBuffer = ByteArray(65538)

                        // Its catch labels this command "Load Authentication Key"; its response
                        // status is not checked before the next command is sent.
                        val command1 = toByteArray("FF 82 00 00 06 FF FF FF FF FF FF")

                        try {
                            mReader.transmit(
                                0, command1, command1.size,
                                receiveBuffer, receiveBuffer.size
                            )

                            val receiveBuffer2 = ByteArray(65538)

                            val command2 = toByteArray("FF 86 00 00 05 01 00 04 60 00")

                            try {
                                val length2 = mReader.transmit(
                                    0, command2, command2.size,
                                    receiveBuffer2, receiveBuffer2.size
                                )
                                // An IllegalStateException from checkStatus lands in this stage's
                                // catch and is reported as "Error in Authenticate Key".
                                checkStatus(receiveBuffer2, length2)

                                val receiveBuffer3 = ByteArray(65538)

                                val command3 = toByteArray("FF B0 00 04 10")

                                try {
                                    val length3 = mReader.transmit(
                                        0, command3, command3.size,
                                        receiveBuffer3, receiveBuffer3.size
                                    )
                                    checkStatus(receiveBuffer3, length3)

                                    // The whole 65538-byte buffer is converted, not just length3
                                    // bytes; byteArrayToString drops the zero padding and the
                                    // non-positive status bytes, such as 0x90 and 0x00.
                                    val dataValue = StringReverse(byteArrayToString(receiveBuffer3))

                                    Toast.makeText(this, "memberID: " + dataValue, Toast.LENGTH_LONG).show()

                                    answer(dataValue)

                                } catch (e: Exception) {

                                    answer("Error in Read: $e")
                                    Toast.makeText(this, "Error in Read: $e", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {

                                answer("Error in Authenticate Key: $e")
                                Toast.makeText(this, "Error in Authenticate Key: $e", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {

                            answer("Error in Load Authentication Key: $e")
                            Toast.makeText(this, "Error in Load Authentication Key: $e", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {

                        answer("Error in Set Protocol: $e")
                        Toast.makeText(this, "Error in Set Protocol: $e", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    answer("Error ATR: None")
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {

                answer("Error in power: $e")
                Toast.makeText(this, "Error in power: $e", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {

            answer("Error in Open Reader: $e")
            Toast.makeText(this, "Error in Open Reader: $e", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs after success, failure or an early return, so the receiver is never left
            // registered and the reader is always closed after this call.
            unregisterReceiver(mReceiver)

            mReader.close()
        }

    }

    // Format data buffer with specified length in bytes as hex, 16 bytes per line
    private fun logBuffer(buffer: ByteArray, bufferLength: Int) {
        var bufferString = ""

        for (i in 0 until bufferLength) {
            // Masking with 0xFF turns a signed byte into 0..255; for example, the byte -112
            // becomes 144, printed as "90", and 0x0A is padded from "a" to "0A".
            var hexChar = Integer.toHexString(buffer[i].toInt() and 0xFF)
            if (hexChar.length == 1) {
                hexChar = "0$hexChar"
            }

            // At each 16-byte boundary, the text accumulated so far is cleared.
            if (i % 16 == 0) {
                if (bufferString != "") {
                    bufferString = ""
                }
            }

            bufferString += hexChar.uppercase(Locale.getDefault()) + " "
        }
    }


    // Convert hex string to byte array
    private fun toByteArray(hexString: String): ByteArray {
        // The first pass counts only hex digits, so spaces and other separators are ignored; "FF
        // B0 00 04 10" has 10 digits, giving 5 bytes.
        val hexStringLength = hexString.length
        var byteCount = 0

        for (i in 0 until hexStringLength) {
            val c = hexString[i].toInt()
            if ((c >= '0'.toInt() && c <= '9'.toInt()) || (c >= 'A'.toInt() && c <= 'F'.toInt()) || (c >= 'a'.toInt() && c <= 'f'.toInt())) {
                byteCount++
            }
        }

        // Rounding up keeps an odd trailing digit; for example, "ABC" gives 2 bytes, AB and C0.
        val byteValues = ByteArray((byteCount + 1) / 2)

        var nibble: Int
        var i = 0
        var j = 0
        var highNibble = true
        while (i < hexStringLength) {
            var c = hexString[i].toInt()
            if (c >= '0'.toInt() && c <= '9'.toInt()) {
                c -= '0'.toInt()
            } else if (c >= 'A'.toInt() && c <= 'F'.toInt()) {
                // Subtracting ('A' - 10) maps letters to 10..15; for example, 'C' (67) minus 55
                // gives 12.
                c -= 'A'.toInt() - 10
            } else if (c >= 'a'.toInt() && c <= 'f'.toInt()) {
                c -= 'a'.toInt() - 10
            } else {
                c = -1
            }

            if (c >= 0) {
                nibble = c
                if (highNibble) {
                    // A high nibble is written shifted left, and the following low nibble is ORed
                    // in before j moves on to the next byte.
                    byteValues[j] = (nibble shl 4).toByte()
                } else {
                    byteValues[j] = (nibble or byteValues[j].toInt()).toByte()
                    j++
                }

                highNibble = !highNibble
            }
            i++
        }

        return byteValues;
    }


    // Convert integer value to hex string
    private fun toHexString(value: Int): String {
        var hexString = Integer.toHexString(value)

        // Pads to an even number of digits; for example, 0x408 becomes "0408", and 0x90 stays
        // "90".
        if (hexString.length % 2 != 0) {
            hexString = "0$hexString"
        }

        return hexString.uppercase(Locale.getDefault());
    }


    // Throw unless SW1 of the response, the byte before its last, is 90 (success)
    private fun checkStatus(response: ByteArray, length: Int) {
        // A response length below 2 gives a negative index and throws
        // ArrayIndexOutOfBoundsException instead; on failure, the message shows the last two bytes
        // as spaced hex.
        check(response[length - 2] == 0x90.toByte()) { "Status " + toHexString(response.copyOfRange(length - 2, length)) }
    }


    // Convert byte array to hex string
    private fun toHexString(buffer: ByteArray): String {
        var bufferString = ""

        for (i in buffer.indices) {
            // Each byte becomes two uppercase hex digits followed by a space, so 0x90 0x00 gives
            // "90 00 " with a trailing space.
            var hexChar = Integer.toHexString(buffer[i].toInt() and 0xFF)
            if (hexChar.length == 1) {
                hexChar = "0$hexChar"
            }

            bufferString += hexChar.uppercase(Locale.getDefault()) + " "
        }

        return bufferString
    }

    /**
     * Decodes the raw card text in three steps: reverse the characters, swap adjacent pairs with
     * DeShuffle, then shift each character with Decrypt.
     */
    fun StringReverse(Data: String): String {
        val len = Data.length
        val arr: CharArray = Data.toCharArray()
        var i = 0
        var j = len - 1
        // Swaps from both ends toward the middle; for example, "abc" becomes "cba", and a middle
        // character in an odd-length string stays in place.
        while (i < j) {
            val temp: Char = arr[i]
            arr[i] = arr[j]
            arr[j] = temp
            i++
            j--
        }

        val newstr = String(arr)
        return Decrypt(DeShuffle(newstr))
    }

    // Swap each pair of adjacent characters; a trailing odd character is kept
    private fun DeShuffle(word: String): String {
        var strLen = word.length
        var startIndex = 0
        var endIndex = 1
        var tempWord = ""
        while (strLen > 0) {
            // Even positions take the next character and odd positions take the previous one, so
            // "abcd" becomes "badc"; for the last character of an odd-length string, substring
            // throws, and the character itself is kept, so "abc" becomes "bac".
            if (startIndex % 2 == 0) {
                try {
                    tempWord += word.substring(startIndex + 1, startIndex + 2)
                } catch (e: Exception) {
                    tempWord += word.substring(startIndex, startIndex + 1)
                }
            } else {
                tempWord += word.substring(startIndex - 1, startIndex)
            }

            startIndex += endIndex
            strLen -= endIndex
        }

        return tempWord
    }

    fun Decrypt (Data : String): String {
        var decodedText = ""
        // Each character is encoded as one US-ASCII byte, and 6 is subtracted from its code; for
        // example, 'G' (71) becomes 'A' (65).
        var letters = Data.toByteArray(Charsets.US_ASCII)

        for (letter in letters) {
            val tempLetter = letter - 6
            decodedText += tempLetter.toChar()
        }

        return decodedText
    }

    fun byteArrayToString(data: ByteArray) : String {
        var str = ""
        for (ch in data) {
            // Only bytes from 1 to 127 are kept, so zero bytes and bytes with the high bit set are
            // skipped, not converted.
            if (ch > 0) {
                str += ch.toInt().toChar()
            }
        }
        return str;
    }


}
