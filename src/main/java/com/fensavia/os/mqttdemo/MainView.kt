/*
 * A LinearLayout that inflates the main-screen layout into itself and wires its three buttons like
 * the activity does, but without an event log. The buttons connect with the field's text, fill the
 * field with the MAC address, or disconnect.
 */
package com.fensavia.os.mqttdemo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.blankj.utilcode.util.LogUtils
import com.fensavia.os.mqttdemo.databinding.ActivityMainBinding

class MainView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), ViewTreeObserver.OnGlobalLayoutListener {

    private val layoutInflater = LayoutInflater.from(context)

    val binding = ActivityMainBinding.inflate(layoutInflater, this, true)

    init {
        viewTreeObserver.addOnGlobalLayoutListener(this)

        binding.button.setOnClickListener {
            MqttKit.connect(binding.edittext.text.toString())
        }
        binding.button3.setOnClickListener {
            LogUtils.w("测试")
            binding.edittext.setText(NetUtil.getMacAddress())
        }
        binding.button2.setOnClickListener {
            MqttKit.disconnect()
        }
    }

    override fun onGlobalLayout() {
        // Unregisters on the first layout pass, so this listener fires only once after the init
        // registration.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
