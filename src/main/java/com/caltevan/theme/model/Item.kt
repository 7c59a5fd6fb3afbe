package com.caltevan.theme.model

/**
 * One theme of the catalog; timestamp orders the list, newest first.
 */
data class Item(
    val pack: String,
    val name: String,
    val cover: String,
    val dl: Int,
    val timestamp: Long
)
