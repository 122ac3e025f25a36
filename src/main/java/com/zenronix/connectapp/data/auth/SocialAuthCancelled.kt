package com.zenronix.connectapp.data.auth

/** Пользователь отменил вход — не ошибка. */
class SocialAuthCancelled : Exception("Вход отменён")
