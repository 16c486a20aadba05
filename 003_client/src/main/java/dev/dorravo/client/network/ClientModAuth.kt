package dev.dorravo.client.network

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs the client hello with the mod secret, so the server can tell a build that carries the
 * secret from any other client.
 */
object ClientModAuth {
    private const val ALGORITHM = "HmacSHA256"

    /**
     * The token is "<unix seconds>.<hex HMAC-SHA256>". The MAC is taken with the secret over the
     * player name, the mod version and that same time, joined by '\n', so the server recomputes it
     * from the hello and the player it came from, and can refuse a stale time.
     */
    fun authToken(
        secret: String,
        playerName: String,
        version: String,
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
    ): String {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), ALGORITHM))
        val digest = mac.doFinal("$playerName\n$version\n$nowSeconds".toByteArray(Charsets.UTF_8))
        return "$nowSeconds." + digest.joinToString("") { "%02x".format(it) }
    }
}
