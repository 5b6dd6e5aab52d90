/*
 * Exception that ApiClient throws for non-2xx responses and for requests made without a session
 * token.
 */
package com.bradatra.dietafinanceira.network

/**
 * status is the HTTP code, or 401 when no token is stored.
 */
class ApiException(val status: Int, message: String) : Exception(message)
