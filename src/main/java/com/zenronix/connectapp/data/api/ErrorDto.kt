/*
 * Error body whose detail decodes to null when the key is missing.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDto(val detail: String? = null)
