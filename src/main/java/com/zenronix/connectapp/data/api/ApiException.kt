package com.zenronix.connectapp.data.api

/** Error devuelto por la API, con su código de estado. */
class ApiException(val statusCode: Int, message: String) : Exception(message)
