package com.manager.vp.model

/**
 * source tells which share the event belongs to; only the gold screen's source is rewarded.
 */
data class ShareEvent(val source: Int)
