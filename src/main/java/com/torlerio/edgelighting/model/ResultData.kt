/*
 * Generic wrapper pairing a typed payload with a status code and message.
 */
package com.torlerio.edgelighting.model

data class ResultData<T>(val code: Int, val data: T, val message: String)
