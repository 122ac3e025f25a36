package com.zenronix.connectapp.data.auth

/** Domain error из social-flow; [message] русскоязычный. */
class SocialAuthException(message: String) : Exception(message)
