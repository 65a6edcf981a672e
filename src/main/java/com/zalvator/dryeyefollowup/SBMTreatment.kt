package com.zalvator.dryeyefollowup

/**
 * startDateEpochMillis is the only required argument; every other field defaults to empty or zero,
 * and equality compares all fields.
 */
data class SBMTreatment(
    val guid: String = "",
    val type: Int = 0,
    val name: String = "", //Nome commerciale (ad es. combigan, vismed...)
    val code: String = "",  //Identificativo di un farmaco specifico
    val description: String = "",
    val dosage: String = "", //Dosaggio
    val duration: Int = 0,  //DurataGiorni
    val repeated: String = "", //Ogni quanto si ripete
    val doctor: String = "",  //Medico che ha prescritto
    val note: String = "",
    val startDateEpochMillis: Long,
    val eye: Int = 0
)
