/*
 * Immutable reminder record; dailyMillis and dateEpochMillis must be given, while both guid
 * strings default to empty.
 */
package com.zalvator.dryeyefollowup

data class SBMReminder(
    val guid: String = "",
    val guidTreatment: String = "",
    val dailyMillis: Long,
    val dateEpochMillis: Long
)
