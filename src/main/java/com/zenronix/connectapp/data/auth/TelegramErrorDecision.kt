/*
 * Result of telegramErrorDecision: whether an error redirect is shown or dropped.
 */
package com.zenronix.connectapp.data.auth

internal sealed class TelegramErrorDecision {
    object ShowGenericError : TelegramErrorDecision()
    object Ignore : TelegramErrorDecision()
}
