/*
 * Holds the four search filters; blank fields are left out of the request.
 */
package com.soldetia.broadcastradio

data class DirectoryQuery(
    val text: String,
    val country: String,
    val tag: String,
    val language: String
)
