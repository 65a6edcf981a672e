/*
 * One contact request: its kind, its creation time and the form's phone, time and comments.
 */
package com.zalvator.dryeyefollowup

data class SBMContactRequest(
    val guid: String = "",
    val type: Long = 0,
    val dateEpochMillis: Long,
    val phoneNumber: String = "",
    val favouriteTime: String = "",
    val comments: String = ""
)
