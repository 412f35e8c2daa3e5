/*
 * Carries one retry-or-give-up verdict: delay, fresh flag and message key.
 */
package com.syretro.mbm

data class Decision(
    val retry: Boolean,
    val delayMs: Long,
    val fresh: Boolean,
    val messageKey: String
)
