// Stand-in for the config API server (GET /index/getMqttConfig?mac&ts&sign), which can't be had
// here: a JDK HttpServer on 127.0.0.1 that checks the sign and serves the MQTT settings it was
// created with, AES-256-CBC encrypted the way MqttKit.decryptPhpAES1 reads them.
package com.fensavia.os.mqttdemo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class ConfigApiServer(host: String, port: String, user: String, pwd: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    private val settings = JSONObject().put("mqtt_config", JSONObject()
        .put("mqtt_host", host).put("mqtt_port", port).put("mqtt_user", user).put("mqtt_pwd", pwd)).toString()

    init {
        server.createContext("/index/getMqttConfig") { exchange ->
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val sign = hex(MessageDigest.getInstance("MD5").digest("mac=${query["mac"]}&ts=${query["ts"]}&key=YOUR_SIGN_KEY".toByteArray()))
            val body = if (query["sign"] == sign) {
                JSONObject().put("data", JSONObject().put("mqtt_config", encrypt(settings)))
            } else {
                JSONObject().put("code", 403).put("msg", "wrong sign")
            }.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun encrypt(plaintext: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest("YOUR_AES_KEY".toByteArray())
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plaintext.toByteArray()))
    }
}
