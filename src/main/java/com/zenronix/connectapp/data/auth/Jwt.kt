package com.zenronix.connectapp.data.auth

import org.json.JSONObject
import java.util.Base64

/**
 * Minimal JWT-claims access that does NOT verify the signature — only for reading display-only
 * fields (for example `iat`). [issuedAt] returns the `iat` claim or null on any parse issue.
 */
object Jwt {
    fun issuedAt(token: String): Long? {
        val parts = token.split('.')
        // A token needs exactly three dot-separated segments, and the claims are in the middle
        // one.
        if (parts.size != 3) return null
        return runCatching {
            val json = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
            // A missing, zero or negative iat yields null, the same as a decode or JSON failure.
            JSONObject(json).optLong("iat", -1L).takeIf { it > 0 }
        }.getOrNull()
    }
}
