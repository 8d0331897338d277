/*
 * Drives an MQTT connect/disconnect screen and keeps an on-screen event log. Three buttons connect
 * using the text field's value, fill that field with the eth0 MAC address, or disconnect. Each
 * button action, and every string MqttKit passes to onBroswerGetText, is appended to one shared
 * list. That list is re-rendered into the richtext view.
 */
package com.fensavia.os.mqttdemo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fensavia.os.mqttdemo.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * Capped at 50 entries. Each add is followed by removing index 0 once size exceeds 50, so the
     * 51st entry evicts the oldest and the list settles at 50.
     */
    private val eventLogList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.button.setOnClickListener {
            eventLogList.add("Start Connect")
            if (eventLogList.size > 50) {
                eventLogList.removeAt(0)
            }

            // The redraw is posted to the root view's queue and rebuilds the whole text by joining
            // every entry with newlines.
            binding.root.post {
                binding.richtext.setText(eventLogList.joinToString("\n"))
            }
            MqttKit.connect(binding.edittext.text.toString())
        }
        binding.button3.setOnClickListener {
            binding.edittext.setText(NetUtil.getMacAddress())
        }
        binding.button2.setOnClickListener {
            eventLogList.add("Start DisConnect")
            if (eventLogList.size > 50) {
                eventLogList.removeAt(0)
            }

            binding.root.post {
                binding.richtext.setText(eventLogList.joinToString("\n"))
            }

            // "MQTT DisConnect" is logged as soon as this call returns.
            MqttKit.disconnect()
            eventLogList.add("MQTT DisConnect")
            if (eventLogList.size > 50) {
                eventLogList.removeAt(0)
            }

            binding.root.post {
                binding.richtext.setText(eventLogList.joinToString("\n"))
            }
        }
        //监听 MQTT 输出的所有日志
        MqttKit.onBroswerGetText = {
            eventLogList.add(it)
            if (eventLogList.size > 50) {
                // This applies the same 50-entry cap as the click handlers, here to each string
                // MqttKit delivers.
                eventLogList.removeAt(0)
            }

            binding.root.post {
                binding.richtext.setText(eventLogList.joinToString("\n"))
            }
        }
    }
}
