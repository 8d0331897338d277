/*
 * Reads eth0's MAC address from sysfs, uppercased and trimmed. If reading throws, it returns the
 * fixed all-FF string.
 */
package com.fensavia.os.mqttdemo

import com.blankj.utilcode.util.FileIOUtils
import java.util.Locale

object NetUtil {

    fun getMacAddress(): String {
        return try {
            FileIOUtils.readFile2String("/sys/class/net/eth0/address")
                .uppercase(Locale.getDefault()).trim()
        } catch (e: Exception) {
            "FF:FF:FF:FF:FF:FF"
        }
    }

}
