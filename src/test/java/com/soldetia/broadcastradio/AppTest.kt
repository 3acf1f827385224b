package com.soldetia.broadcastradio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    private val host = AppHost()

    @After
    fun close() = host.close()

    @Test
    fun openShowsBundledGbStationsOnTheUkTab() {
        host.open()
        val gb = RadioStore(host.app).catalogue.filter { it.countryCode == "GB" }.map { it.name }
        assertEquals(gb, host.titles())
        println(host.textOf("stations ·"))
    }
}
