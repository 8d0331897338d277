/*
 * Keeps one device's MQTT session to a broker whose settings may be fetched from an HTTP API, and
 * reacts to control commands that can move it to another broker. connect() signs a config request,
 * takes the decrypted broker host, port and credentials from the reply into the shared fields,
 * then calls mqttConnect(); any failure along the way still calls mqttConnect() with the current
 * field values. On a successful connect the client subscribes to the device's control topic,
 * announces itself online and, when flagged, reports the server change. Lost or failed connections
 * retry through connect() with growing delays, and control payloads go through handleMessage() to
 * getServerConfig(), which can tear down and rebuild the session.
 */
package com.fensavia.os.mqttdemo

import android.util.Base64
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import java.io.IOException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

object MqttKit {
    var mqtt_host = "203.0.113.10"
    var mqtt_port = "1883"
    var api_url = "http://api.vendor.example"
    /**
     * Built once from the default host and port, so each path that changes mqtt_host or mqtt_port
     * must rebuild it, as connect() and getServerConfig() do.
     */
    var serverUri = "tcp://" + mqtt_host + ":" + mqtt_port
    var currentMqttClient: MqttAsyncClient? = null
    var mac = NetUtil.getMacAddress()

    var mUsername = "example_user" // 示例用户名
    var mPassword = "YOUR_MQTT_PASSWORD"  // 示例密码
    val publish_topic_online = "/device/brokers/connectivity_status"
    val publish_topic_server = "/device/brokers/server_config"
    val publish_topic_client = "/device/brokers/dms/client"
    //控制指令
    val subscribe_topoc_dms get() = "/device/dms/"+ mac
    var server_id = ""

    /**
     * Set before the config request starts and cleared only on connect failure, connection loss or
     * disconnect(), so it blocks a second connect() while one is in flight or established.
     */
    var IsConnect = false
    /**
     * Raised when fetched or pushed settings differ from the current ones; the next successful
     * connect publishes the server report and clears it.
     */
    var needPublishConfig = false
    /**
     * Shared by both retry paths; a successful connect and disconnect() reset it, so up to five
     * retries follow each run of failures.
     */
    private var reconnectAttempts = 0
    private const val maxReconnectAttempts = 5

    /**
     * Receives only payloads from the control topic; by default they go to handleMessage and end
     * in getServerConfig.
     */
    var readHandler: ((String) -> Unit)? = ::handleMessage
    /**
     * Status text sink called from OkHttp, Paho and coroutine threads, so a UI receiver has to
     * switch threads itself.
     */
    var onBroswerGetText: ((text: String) -> Unit)? = null
    /**
     * SupervisorJob keeps one failed child, such as a throwing reconnect, from cancelling later
     * launches in this scope.
     */
    val dialogScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun connect(mactest: String) {
        // The field is overwritten before the empty check, so an empty argument also clears the
        // stored mac used by topics and retries.
        mac = mactest
        if (mac.isEmpty()) {
            ToastUtils.showShort("Please Enter mac address")
            return
        }
        if (IsConnect) {
            ToastUtils.showShort("Please disConnect")
            return
        }
        IsConnect = true
        try {
            // 步骤1: 获取mqtt配置信息
            val client = OkHttpClient()

            // 构建GET请求
            val currentTime  = System.currentTimeMillis()
            // Seconds, not milliseconds, go into both the signature and the query, so both must
            // use the same ts string.
            val timestamp : Long= currentTime / 1000
            var ts = "$timestamp"
            val sign = generateSign(mac, ts,"YOUR_SIGN_KEY")
            val mqttUrl = "$api_url/index/getMqttConfig?mac=$mac&ts=$ts&sign=$sign"

            val request = Request.Builder()
                .url(mqttUrl)
                .get().build()

            // enqueue returns at once and the callback runs on an OkHttp thread, so the outer
            // catch only sees errors raised while building the request, such as a malformed URL.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LogUtils.w("mqtt连接","username="+mUsername,"password=******","serverUri="+serverUri,"mac="+mactest,e.message)
                    e.printStackTrace()
                    onBroswerGetText?.invoke("Failed to obtain server IP. Using default server IP.")
                    // A failed request still connects, using whatever host and credentials the
                    // fields already hold.
                    mqttConnect()
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseBody = response.body?.string()
                        if(responseBody != null){
                            val jsonObject = JSONObject(responseBody)
                            val data = jsonObject.optString("data")
                            // The reply nests twice: data is a JSON string whose mqtt_config holds
                            // the encrypted text, and the decrypted JSON again has an mqtt_config
                            // entry with the broker fields.
                            val mqtt_config = JSONObject(data).optString("mqtt_config")
                            val decryptMqttConfig = decryptPhpAES1(mqtt_config)
                            LogUtils.w("测试","mqtt_config decrypted")
                            val data2JsonObject = JSONObject(decryptMqttConfig)
                            val data2Json = JSONObject(data2JsonObject.optString("mqtt_config"))
                            var mqtt_host = data2Json.optString("mqtt_host","")
                            var mqtt_port = data2Json.optString("mqtt_port","")
                            var mqtt_user = data2Json.optString("mqtt_user","")
                            var mqtt_pwd = data2Json.optString("mqtt_pwd","")
                            // These locals shadow the object's fields, which is why the stored
                            // values are reached through MqttKit explicitly.
                            if(MqttKit.mqtt_host != mqtt_host || MqttKit.mqtt_port != mqtt_port || MqttKit.mUsername != mqtt_user || MqttKit.mPassword != mqtt_pwd){
                                needPublishConfig  = true
                            }
                            // An empty field in the reply keeps the previous value instead of
                            // clearing it.
                            if(mqtt_host.isNotEmpty()){
                                MqttKit.mqtt_host = mqtt_host
                            }
                            if(mqtt_port.isNotEmpty()){
                                MqttKit.mqtt_port = mqtt_port
                            }
                            if(mqtt_user.isNotEmpty()){
                                MqttKit.mUsername = mqtt_user
                            }
                            if(mqtt_pwd.isNotEmpty()){
                                MqttKit.mPassword = mqtt_pwd
                            }
                            MqttKit.serverUri = "tcp://"+MqttKit.mqtt_host+":"+MqttKit.mqtt_port
                            LogUtils.w("mqtt连接","username="+MqttKit.mUsername,"password=******","serverUri="+MqttKit.serverUri)
                            onBroswerGetText?.invoke("Server IP obtained successfully. Connect using the obtained server IP.")
                            mqttConnect()
                        }else{
                            mqttConnect()
                        }
                    } catch (e: Exception) {
                        // Parse or decrypt errors also fall back to connecting with the current
                        // settings.
                        mqttConnect()
                    }
                }
            })
        }catch (ex: Exception){
            LogUtils.w("mqtt连接","username="+mUsername,"password=******","serverUri="+serverUri)
            onBroswerGetText?.invoke("unknown error")
            mqttConnect()
        }

    }

    /**
     * 连接到MQTT服务器
     */
    fun mqttConnect() {
        // The id depends only on mac, so a given device uses the same client id on every attempt.
        val clientId = mac + "setting" + "_dms_" + "demoTest"
        // A new client is made on each call; the previous one is only replaced in the field, not
        // closed here.
        currentMqttClient = MqttAsyncClient(
            MqttKit.serverUri, clientId, MemoryPersistence()
        )

        val options = MqttConnectOptions().apply {
            userName = mUsername
            password = mPassword.toCharArray()
            // With a clean session the broker drops subscriptions on disconnect, which is why
            // onSuccess subscribes again every time.
            isCleanSession = true
            keepAliveInterval = 30
            connectionTimeout = 10
        }

        try {
            currentMqttClient?.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    LogUtils.a("Connected to MQTT server successfully!")
                    onBroswerGetText?.invoke("MQTT connection successful")

                    reconnectAttempts = 0 // 重置重连计数
                    // Runs after each successful connect, so the control topic is subscribed for
                    // the current mac even after a reconnect.
                    subscirbe(subscribe_topoc_dms, currentMqttClient)
                    setDeviceOnline()
                    if(needPublishConfig){
                        setServerSettingSuccess()
                        needPublishConfig = false
                    }
                    // The callback is attached only after the connect succeeds, and it is attached
                    // to a new client on each connect.
                    currentMqttClient?.setCallback(object : MqttCallback {
                        override fun connectionLost(cause: Throwable?) {
                            LogUtils.a("Connection lost: ${cause?.message}")
                            // Clearing the flag and the client lets the delayed connect() below
                            // pass its IsConnect guard and build a fresh client.
                            IsConnect = false
                            currentMqttClient = null
                            LogUtils.w("测试",IsConnect)
                            // 检查是否还需要重连
                            if (reconnectAttempts < maxReconnectAttempts) {
                                reconnectAttempts++
                                val delayMillis = reconnectAttempts * 1000L
                                LogUtils.w("MQTT重连", "第${reconnectAttempts}次重连，${delayMillis}ms后执行")
                                onBroswerGetText?.invoke("The $reconnectAttempts MQTT reconnection will execute after ${delayMillis}ms.")
                                // 启动重连
                                dialogScope.launch {
                                    delay(delayMillis)
                                    // Reconnects go through connect(), so each retry fetches the
                                    // broker config from api_url again before connecting.
                                    connect(mac)
                                }
                            } else {
                                onBroswerGetText?.invoke("Reconnection failed. Maximum number of reconnections reached.")
                                LogUtils.e("MQTT重连", "已达到最大重连次数($maxReconnectAttempts)")
                            }
                        }

                        override fun messageArrived(topic: String?, message: MqttMessage?) {
                            LogUtils.w("测试",topic,message)
                            MqttKit.onBroswerGetText?.invoke("Get subscription messages："+message+"  topic:"+topic)
                            // The getter rebuilds the topic from mac, so a mac changed after
                            // subscribing would no longer match incoming messages.
                            if(topic == subscribe_topoc_dms){
                                if(message != null){
                                    readHandler?.invoke(String(message.payload, Charsets.UTF_8))
                                }
                            }
                        }
                        override fun deliveryComplete(token: IMqttDeliveryToken?) { }
                    })
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtils.w("订阅主题失败", exception?.message)
                    onBroswerGetText?.invoke("MQTT connection Fail")
                    IsConnect = false
                    LogUtils.w("测试",IsConnect)
                    // 检查是否还需要重连
                    if (reconnectAttempts < maxReconnectAttempts) {
                        reconnectAttempts++
                        val delayMillis = reconnectAttempts * 1000L
                        LogUtils.w("MQTT重连", "第${reconnectAttempts}次重连，${delayMillis}ms后执行")
                        onBroswerGetText?.invoke("The $reconnectAttempts MQTT reconnection will execute after ${delayMillis}ms.")
                        // 启动重连
                        dialogScope.launch {
                            delay(delayMillis)
                            connect(mac)
                        }
                    } else {
                        onBroswerGetText?.invoke("Reconnection failed. Maximum number of reconnections reached.")
                        LogUtils.e("MQTT重连", "已达到最大重连次数($maxReconnectAttempts)")
                    }
                }
            })
        }catch (ex: Exception){
            LogUtils.w("错误",ex.message)
            onBroswerGetText?.invoke("unknown error")
            ex.printStackTrace()
        }
    }

    /**
     * 断开MQTT连接（如果已连接）
     */
    fun disconnect() {
        try {
            // Without a client only the flag is cleared; the offline message is skipped because
            // publish() would drop it anyway.
            if (currentMqttClient == null) {
                IsConnect = false
                return
            }

            // 设置为离线状态
            setDeviceOffline()
            currentMqttClient?.disconnect()
            IsConnect = false
            reconnectAttempts = 0
            currentMqttClient  = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 发布消息
     */
    fun publish(topic: String, mqttClient: MqttAsyncClient?, message: String) {
        // Messages are dropped without notice while the client is null or not connected.
        if (mqttClient?.isConnected() == true) {
            try {
                // toByteArray uses UTF-8, and qos 1 asks the broker to deliver at least once.
                val mqttMessage = MqttMessage(message.toByteArray()).apply {
                    qos = 1
                    isRetained = false // 不保留消息
                }
                // 发布消息
                mqttClient?.publish(topic, mqttMessage, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        LogUtils.a("消息发布成功 - 主题: $topic, 内容: $message")
                        onBroswerGetText?.invoke("Message $message successfully published $topic")
                        if(topic == publish_topic_online){
                            val jsonObject = JSONObject(message)
                            val action = jsonObject.optString("action")
                            val state = if (action == "connect") "online" else "offline"

                        }
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        LogUtils.e("消息发布失败 - 主题: $topic, 错误: ${exception?.message}")
                        onBroswerGetText?.invoke("Message $message fail published $topic")
                    }
                })
            } catch (e: Exception) {
                LogUtils.e("发布消息时发生异常: ${e.message}")
                onBroswerGetText?.invoke("unknow error")
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns at once without a client; subscription uses qos 1, the same level as publishing.
     */
    fun subscirbe(topic: String, mqttClient: MqttAsyncClient?){
        if(mqttClient == null){
            return
        }

        mqttClient?.subscribe(topic, 1, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                LogUtils.a("Subscribed to topic: $topic")
                onBroswerGetText?.invoke("Subscription to $topic successfully")
            }
            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                LogUtils.a("Failed to subscribe to topic: ${exception?.message}")
                onBroswerGetText?.invoke("Subscription to $topic fail")
                //订阅失败后立即重新订阅
                subscirbe(topic, mqttClient)
            }
        })
    }

    fun setDeviceOnline() {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("action", "connect")
            jsonObject.put("mac", mac)
            val message = jsonObject.toString()
            // Sends {"action":"connect","mac":...} on the connectivity topic; publish() sends
            // nothing unless the client is connected.
            publish(publish_topic_online, currentMqttClient,message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setDeviceOffline() {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("action", "disconnect")
            jsonObject.put("mac", mac)
            val message = jsonObject.toString()
            publish(publish_topic_online, currentMqttClient ,message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setServerSettingSuccess(){
        try {
            // server_id is only set by getServerConfig, so after a plain connect with no pushed
            // config this sends nothing.
            if(server_id.isEmpty()){
                return
            }
            val jsonObject = JSONObject()
            jsonObject.put("action", "disconnect")
            jsonObject.put("mac", mac)
            jsonObject.put("server_id", server_id)
            var message = jsonObject.toString()
            publish(publish_topic_server, currentMqttClient, message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setDmsClient(json: String){
        try {
            // The caller's JSON goes out unchanged on the client topic.
            publish(publish_topic_client, currentMqttClient,json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Expects a control payload whose params field is a JSON string holding api_url, server_id and
     * an mqtt_config object with the broker fields.
     */
    fun getServerConfig(json: String){
        try {
            val jsonObject = JSONObject(json)
            val command = jsonObject.optString("command")
            val params = jsonObject.optString("params")
            // Missing params ends here; a missing or invalid mqtt_config makes the JSONObject call
            // below throw into the catch.
            if (params.isEmpty()){
                return
            }
            val jsonObjectParams = JSONObject(params)
            val api_url = jsonObjectParams.optString("api_url")
            val mqtt_config = jsonObjectParams.optString("mqtt_config")
            val data2Json = JSONObject(mqtt_config)
            var mqtt_host = data2Json.optString("mqtt_host")
            var mqtt_port = data2Json.optString("mqtt_port")
            var mqtt_user = data2Json.optString("mqtt_user")
            var mqtt_pwd = data2Json.optString("mqtt_pwd")
            var server_id = jsonObjectParams.optString("server_id")
            // When all four broker values match, nothing changes, not even api_url or server_id.
            if(MqttKit.mqtt_host == mqtt_host && MqttKit.mqtt_port == mqtt_port && MqttKit.mUsername == mqtt_user && MqttKit.mPassword == mqtt_pwd){
                return
            }
            // Unlike connect(), empty values from optString are stored as they are and replace the
            // current settings.
            MqttKit.mqtt_host = mqtt_host
            MqttKit.mqtt_port = mqtt_port
            MqttKit.mUsername = mqtt_user
            MqttKit.mPassword = mqtt_pwd
            MqttKit.server_id = server_id
            MqttKit.api_url = api_url
            MqttKit.serverUri = "tcp://"+MqttKit.mqtt_host+":"+MqttKit.mqtt_port
            MqttKit.needPublishConfig = true
            // Disconnects before reconnecting so the IsConnect guard in connect() lets the new
            // session start; connect() then fetches config from the new api_url.
            MqttKit.disconnect()
            MqttKit.connect(mac)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 根据MAC地址和时间戳生成MD5签名
     * @param mac 设备的MAC地址
     * @param ts  请求的时间戳
     * @param key 私钥
     * @return 32位小写MD5字符串
     */
    fun generateSign(mac: String, ts: String, key: String): String {
        // 拼接字符串
        val stringToSign = "mac=$mac&ts=$ts&key=$key"
        // MD5 gives 16 bytes, so the hex loop yields 32 characters.
        val digest = MessageDigest.getInstance("MD5")
        val hashBytes = digest.digest(stringToSign.toByteArray())
        val sb = StringBuilder()
        for (b in hashBytes) {
            // %02x formats a Byte as unsigned two-digit hex, so a byte of -1 becomes ff and 10
            // becomes 0a.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }


    /**
     * 解密PHP OpenSSL的AES-256-CBC加密内容
     * @param data Base64编码的加密字符串
     * @return 解密后的原文
     */
    fun decryptPhpAES1(data: String): String {
        val KEY = "YOUR_AES_KEY"
        // 1. 使用 SHA-256 对密钥进行哈希，生成32字节的AES密钥
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 of the key string gives exactly 32 bytes, which selects AES-256.
        val aesKeyBytes = digest.digest(KEY.toByteArray(Charsets.UTF_8))

        // 2. Base64解码加密数据
        val ciphertextWithIv = Base64.decode(data, Base64.DEFAULT)

        // 3. 提取IV（前16字节）
        val iv = ciphertextWithIv.copyOfRange(0, 16)

        // 4. 提取加密内容（剩余字节）
        val ciphertext = ciphertextWithIv.copyOfRange(16, ciphertextWithIv.size)

        // 5. 使用AES/CBC/PKCS5Padding进行解密
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(aesKeyBytes, "AES")
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

        // doFinal strips PKCS5 padding and throws on a wrong key or a damaged block.
        val decryptedBytes = cipher.doFinal(ciphertext)

        // 6. 按UTF-8转为字符串
        return String(decryptedBytes, Charsets.UTF_8)
    }

    fun handleMessage(json: String){
        // Paho refuses disconnect() on its callback thread, so the command runs off it.
        dialogScope.launch {
            getServerConfig(json)
        }
    }
}
