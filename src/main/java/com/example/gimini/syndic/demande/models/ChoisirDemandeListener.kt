/*
 * Serializable callback that receives the selected object, which may be null.
 */
package com.example.gimini.syndic.demande.models

import java.io.Serializable

interface ChoisirDemandeListener : Serializable {
    fun objectSelected(`object` : Any?)
}
