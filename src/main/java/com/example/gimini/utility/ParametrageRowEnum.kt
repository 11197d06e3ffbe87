/*
 * Settings rows, each holding the segue string passed to its constructor.
 */
package com.example.gimini.utility

enum class ParametrageRowEnum(val segue : String)
{
    CHANGER_TYPE_MIXTE("showChangerTypeMixte"),
    CHANGER_CABINET("showChangerCabinet"),
    CONFIGURER_GESTIONNAIRE("showConfigurerGestionnaire"),
    REVOQUER_LICENCE("showRevoquerLicence")
}
