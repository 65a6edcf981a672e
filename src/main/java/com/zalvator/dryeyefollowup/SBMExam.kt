/*
 * Holds one exam result with its type, value, time and eye.
 */
package com.zalvator.dryeyefollowup

data class SBMExam(
    val guid: String = "",
    var examType: Int = 0,
    var value: Double = 0.0,
    val dateEpochMillis: Long,
    val eye : Int = 0
)
