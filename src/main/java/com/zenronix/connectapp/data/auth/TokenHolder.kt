package com.zenronix.connectapp.data.auth

/**
 * Абстракция доступа к JWT для сетевого слоя.
 */
interface TokenHolder {
    /**
     * The property is settable, so holders can replace the token or clear it with null.
     */
    var jwt: String?
}
