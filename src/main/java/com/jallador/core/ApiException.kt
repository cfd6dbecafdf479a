/*
 * An IOException that carries an error code, a message and a numeric status.
 */
package com.jallador.core

import java.io.IOException

class ApiException(
    val code: String,
    override val message: String,
    val status: Int,
) : IOException(message)
