/*
 * Immutable questionnaire result record; every field except dateEpochMillis has an empty or zero
 * default.
 */
package com.zalvator.dryeyefollowup

data class SBMQuestionnaireResult(
    val guid: String = "",
    val type: Long = 0,
    val dateEpochMillis: Long,
    val result: String ="",
)
