/*
 * Holds one search result page, the next offset and the answering mirror.
 */
package com.soldetia.broadcastradio

data class DirectoryPage(val stations: List<Station>, val nextOffset: Int?, val mirror: String)
