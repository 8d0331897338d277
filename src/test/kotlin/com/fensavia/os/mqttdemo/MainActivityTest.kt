/*
 * Checks MainActivity's screen with no broker: the layout it sets, the MAC button, the log lines
 * DisConnect writes, how far the log is trimmed, and MainView wrapping the same panel. The
 * activity is created on first use, after @Before has installed utilcode's file provider.
 */
package com.fensavia.os.mqttdemo

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.UtilsFileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun click(id: Int) {
        activity.findViewById<TextView>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun installProvider() {
        Robolectric.setupContentProvider(UtilsFileProvider::class.java)
    }

    @Test
    fun screenOpensWithTheCompiledLayout() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertSame(activity.findViewById(R.id.main), content.getChildAt(0))
        // An empty richtext shows that nothing is logged at start-up.
        assertEquals(listOf("Connect", "DisConnect", "MAC", ""), listOf(R.id.button, R.id.button2, R.id.button3, R.id.richtext).map(::text))
    }

    @Test
    fun macButtonFillsTheField() {
        click(R.id.button3)
        assertEquals(NetUtil.getMacAddress(), text(R.id.edittext))
    }

    @Test
    fun disconnectWithoutConnectionLogsBothEntries() {
        click(R.id.button2)
        // Even without a connection, DisConnect writes both of its log lines.
        assertEquals("Start DisConnect\nMQTT DisConnect", text(R.id.richtext))
    }

    @Test
    fun logKeepsTheLastFiftyEntries() {
        // Creates the activity so its log callback is set on MqttKit; otherwise onBroswerGetText
        // may be null, and the ?. calls below would do nothing.
        activity
        for (i in 1..60) MqttKit.onBroswerGetText?.invoke("entry $i")
        shadowOf(Looper.getMainLooper()).idle()
        // After 60 entries the last 50 remain, 11 through 60, joined by newlines.
        assertEquals((11..60).joinToString("\n") { "entry $it" }, text(R.id.richtext))
    }

    @Test
    fun mainViewHoldsThePanelAndItsMacButtonFillsTheField() {
        val view = MainView(activity)
        activity.setContentView(view)
        // MainView adds the inflated binding root as its first child.
        assertSame(view.binding.root, view.getChildAt(0))
        view.binding.button3.performClick()
        assertEquals(NetUtil.getMacAddress(), view.binding.edittext.text.toString())
    }
}
