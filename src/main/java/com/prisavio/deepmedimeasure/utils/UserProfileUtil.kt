/*
 * Holds the current user's profile in process-wide nullable fields that SaveUtil reads for
 * profile.txt and the export folder name; getProfileLog formats them as key = value lines without
 * mode or email.
 */
package com.prisavio.deepmedimeasure.utils

object UserProfileUtil {
    var mode : Boolean? = null
    var email : String? = null
    var expState : Int? = null
    var id : Int? = null
    var age : Int? = null
    var gender : Int? = null
    var height : Int? = null
    var weight : Int? = null
    var sys : Int? = null
    var dia : Int? = null

    fun getProfileLog () : String {
        return "expState = $expState\n" + "id = $id\n" + "age = $age\n" + "gender =  $gender\n" + "height =  $height\n" + "weight =  $weight\n" + "sys = $sys\n" + "dia = $dia"
    }


}
