package com.caltevan.owl.love

import android.widget.TextView
import com.caltevan.owl.love.TestApp.row
import com.caltevan.theme.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Before
    fun serve() = TestApp.serve()

    @Test
    fun catalog() {
        val activity = TestApp.start().get()
        assertEquals("12000+ downloads", activity.findViewById<TextView>(R.id.subtitle).text.toString())
        val names = (1..4).map { activity.row(it).findViewById<TextView>(R.id.tv_label).text.toString() }
        assertEquals(listOf("Nebula", "Pebble", "Aurora", "Ember"), names)
    }
}
