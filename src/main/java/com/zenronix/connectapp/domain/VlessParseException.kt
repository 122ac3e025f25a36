package com.zenronix.connectapp.domain

/** Ошибка разбора VLESS URI: короткий [code] и сообщение для пользователя. */
class VlessParseException(val code: String, message: String) : Exception(message)
