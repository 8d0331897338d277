/*
 * Drives MainActivity's Connect, DisConnect and config flows end to end, with MqttKit as the
 * client under test. Each test gets a fresh Moquette broker on a free loopback port, an observer
 * client subscribed to every /device/brokers topic on it, and a ConfigApiServer that serves that
 * broker's address. MqttKit's default server is pointed at a port nothing listens on, so only the
 * API route can reach the broker unless a test changes it. Tests click the buttons, then wait on
 * three signals: exact lines in the richtext log, messages the observer queues, and the latest
 * toast. MqttKit's fields persist between tests, so setUp sets them again each time and tearDown
 * disconnects.
 */
package com.fensavia.os.mqttdemo

import android.os.Looper
import android.widget.TextView
import com.blankj.utilcode.util.UtilsFileProvider
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.ServerSocket
import java.time.Duration
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Connect, Disconnect and the control messages, against Moquette brokers and the config API stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * The same value is typed into the field and appears in the dms topic that the app subscribes
     * to.
     */
    private val mac = "AA:BB:CC:DD:EE:01"
    private val brokers = mutableListOf<Server>()
    private val observers = mutableListOf<MqttClient>()
    /**
     * Each entry holds the port-prefixed topic and the payload; the port prefix tells the messages
     * of two brokers apart.
     */
    private val received = LinkedBlockingQueue<Pair<String, String>>()
    private val brokerPort = freePort()
    /**
     * The server starts listening on construction and is stopped in tearDown; its settings send
     * the app to brokerPort with demo_user and demo_pwd.
     */
    private val api = ConfigApiServer("127.0.0.1", "$brokerPort", "demo_user", "demo_pwd")
    /**
     * Lazy, so the activity is only built on first use, after setUp has installed the provider and
     * set MqttKit.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val log get() = activity.findViewById<TextView>(R.id.richtext)!!.text.toString()

    /** utilcodex shows its toasts in a view of its own, the text in android:id/message. */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * The socket is closed before returning, so the port is free for a broker, or left unused so
     * that connections to it are refused.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * With persistence off, a broker restarted on the same port starts empty; registering it in
     * brokers lets tearDown stop it.
     */
    private fun startBroker(port: Int) = Server().apply {
        startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "$port")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
        }))
        brokers += this
    }

    /** A plain client of the test's own that records what the app publishes on the broker. */
    private fun observe(port: Int) = MqttClient("tcp://127.0.0.1:$port", "observer$port", MemoryPersistence()).apply {
        connect()
        // The topic is prefixed with the port, for example 1883 plus
        // /device/brokers/connectivity_status.
        subscribe("/device/brokers/#") { topic, message -> received += "$port$topic" to String(message.payload) }
        observers += this
    }

    /**
     * Sets the fallback that MqttKit uses when the config API fails.
     */
    private fun useDefaultServer(port: Int) {
        MqttKit.mqtt_host = "127.0.0.1"
        MqttKit.mqtt_port = "$port"
        MqttKit.serverUri = "tcp://127.0.0.1:$port"
        MqttKit.mUsername = "example_user"
        MqttKit.mPassword = "YOUR_MQTT_PASSWORD"
    }

    /**
     * Idling the main looper runs the click's queued UI work before the test goes on.
     */
    private fun click(id: Int, text: String? = null) {
        if (text != null) activity.findViewById<TextView>(R.id.edittext)!!.text = text
        activity.findViewById<TextView>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 s, counting whole-line matches; times = 2 waits for
     * a second occurrence of the line.
     */
    private fun waitForLog(line: String, times: Int = 1) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (log.lines().count { it == line } >= times) return
            Thread.sleep(50)
        }
        fail("no \"$line\" in the log:\n$log")
    }

    private fun nextMessage(topic: String, port: Int = brokerPort): JSONObject {
        while (true) {
            // fail throws AssertionError, so the cast never runs; it only lets the elvis
            // expression type-check.
            val (t, m) = received.poll(15, TimeUnit.SECONDS) ?: fail("nothing on $topic") as Nothing
            // Entries for other topics or ports are dropped, so a message skipped here cannot be
            // read later.
            if (t == "$port$topic") return JSONObject(m)
        }
    }

    private fun status(port: Int = brokerPort) = nextMessage("/device/brokers/connectivity_status", port)

    /**
     * Points the API at a port with no listener, so the request fails at once.
     */
    private fun closedApi() {
        MqttKit.api_url = "http://127.0.0.1:${freePort()}"
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(UtilsFileProvider::class.java)
        startBroker(brokerPort)
        observe(brokerPort)
        useDefaultServer(freePort())
        MqttKit.api_url = api.url
        // A server_config test leaves server-7 behind, so this value is cleared.
        MqttKit.server_id = ""
    }

    @After
    fun tearDown() {
        // The app is disconnected before the brokers stop.
        MqttKit.disconnect()
        // Observers whose broker already went down are skipped.
        observers.filter { it.isConnected }.forEach { it.disconnect() }
        brokers.forEach { it.stopServer() }
        api.stop()
    }

    @Test
    fun connectUsesTheSettingsTheConfigApiServes() {
        click(R.id.button, mac)
        waitForLog("Subscription to /device/dms/$mac successfully")
        val connect = status()
        assertEquals("connect", connect.getString("action"))
        assertEquals(mac, connect.getString("mac"))
        val lines = log.lines()
        assertEquals(listOf("Start Connect", "Server IP obtained successfully. Connect using the obtained server IP.",
            "MQTT connection successful"), lines.take(3))
        assertEquals("tcp://127.0.0.1:$brokerPort", MqttKit.serverUri)
        assertEquals("demo_user" to "demo_pwd", MqttKit.mUsername to MqttKit.mPassword)
        // Checks that the password fetched from the API never reaches Logcat.
        assertFalse(ShadowLog.getLogs().any { "demo_pwd" in it.msg })
    }

    @Test
    fun connectFallsBackToTheDefaultServerWhenTheApiFails() {
        // Both the default server and the API are changed, so only the fallback path can succeed.
        useDefaultServer(brokerPort)
        closedApi()
        click(R.id.button, mac)
        waitForLog("MQTT connection successful")
        assertEquals(listOf("Start Connect", "Failed to obtain server IP. Using default server IP."), log.lines().take(2))
        assertEquals("connect", status().getString("action"))
    }

    @Test
    fun connectRefusesAnEmptyMacAndASecondConnect() {
        // An empty MAC is refused with a toast, before any connect.
        click(R.id.button, "")
        assertEquals("Please Enter mac address", toast())
        assertFalse(MqttKit.IsConnect)
        click(R.id.button, mac)
        waitForLog("MQTT connection successful")
        // With no text argument, the field keeps the MAC, so this tests only the already-connected
        // guard.
        click(R.id.button)
        assertEquals("Please disConnect", toast())
    }

    @Test
    fun disconnectPublishesOfflineAndAllowsANewConnect() {
        click(R.id.button, mac)
        assertEquals("connect", status().getString("action"))
        click(R.id.button2)
        val offline = status()
        assertEquals("disconnect" to mac, offline.getString("action") to offline.getString("mac"))
        val lines = log.lines()
        assertTrue(lines.indexOf("Start DisConnect") < lines.indexOf("MQTT DisConnect"))
        assertFalse(MqttKit.IsConnect)
        // The second click reuses the MAC still in the field.
        click(R.id.button)
        waitForLog("MQTT connection successful", 2)
        assertEquals("connect", status().getString("action"))
    }

    @Test
    fun setDmsClientPublishesWhileConnected() {
        click(R.id.button, mac)
        waitForLog("MQTT connection successful")
        MqttKit.setDmsClient("""{"client":"dms"}""")
        assertEquals("dms", nextMessage("/device/brokers/dms/client").getString("client"))
    }

    @Test
    fun failedConnectionRetriesWithGrowingDelaysThenGivesUp() {
        // The default server also points at an unused port, so every attempt fails.
        closedApi()
        click(R.id.button, mac)
        for (n in 1..5) {
            waitForLog("MQTT connection Fail", n)
            // Attempt n waits n × 1000 ms; idleFor advances Robolectric's clock by that much, so
            // retry 3, due after 3000 ms, runs at once.
            waitForLog("The $n MQTT reconnection will execute after ${n * 1000}ms.")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n.toLong()))
        }
        waitForLog("Reconnection failed. Maximum number of reconnections reached.")
    }

    @Test
    fun lostConnectionReconnects() {
        useDefaultServer(brokerPort)
        closedApi()
        click(R.id.button, mac)
        waitForLog("MQTT connection successful")
        // Removed from the list so that tearDown does not stop it a second time.
        brokers.removeAt(0).stopServer()
        waitForLog("The 1 MQTT reconnection will execute after 1000ms.")
        startBroker(brokerPort)
        // Moves the clock past the first 1000 ms delay, so the retry reaches the restarted broker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitForLog("MQTT connection successful", 2)
    }

    /**
     * Builds a server_config command, publishes it on the app's dms topic and waits until the app
     * logs it.
     */
    private fun sendCommand(port: Int, user: String, apiUrl: String) {
        val mqttConfig = JSONObject().put("mqtt_host", "127.0.0.1").put("mqtt_port", "$port").put("mqtt_user", user).put("mqtt_pwd", "demo_pwd")
        val params = JSONObject().put("api_url", apiUrl).put("mqtt_config", mqttConfig).put("server_id", "server-7")
        val command = JSONObject().put("command", "server_config").put("params", params).toString()
        observers[0].publish("/device/dms/$mac", command.toByteArray(), 1, false)
        waitForLog("Get subscription messages：$command  topic:/device/dms/$mac")
    }

    @Test
    fun serverConfigCommandMovesTheAppToTheNewServer() {
        click(R.id.button, mac)
        assertEquals("connect", status().getString("action"))
        val secondPort = freePort()
        startBroker(secondPort)
        observe(secondPort)
        val closedApiUrl = "http://127.0.0.1:${freePort()}"
        sendCommand(secondPort, "second_user", closedApiUrl)
        // The app first reports disconnect on the old broker, then connect on the new one, and
        // acknowledges with the server_id on server_config.
        assertEquals("disconnect", status().getString("action"))
        assertEquals("connect" to mac, status(secondPort).let { it.getString("action") to it.getString("mac") })
        val ack = nextMessage("/device/brokers/server_config", secondPort)
        assertEquals(mac to "server-7", ack.getString("mac") to ack.getString("server_id"))
        assertEquals("tcp://127.0.0.1:$secondPort" to closedApiUrl, MqttKit.serverUri to MqttKit.api_url)
    }

    @Test
    fun serverConfigCommandWithTheSettingsInUseChangesNothing() {
        click(R.id.button, mac)
        assertEquals("connect", status().getString("action"))
        // The host, port and user match the current ones; only the api_url differs.
        sendCommand(brokerPort, "demo_user", "http://127.0.0.1:${freePort()}")
        MqttKit.setDmsClient("""{"client":"dms"}""")
        // The next message is the dms one, so no disconnect or connect status came before it.
        assertEquals("$brokerPort/device/brokers/dms/client", received.poll(15, TimeUnit.SECONDS)?.first)
        // An empty 1 s poll shows that no ack or status followed.
        assertEquals(null, received.poll(1, TimeUnit.SECONDS))
        assertEquals(api.url, MqttKit.api_url)
    }
}
