/*
 * Serializable base for every list row: tag names the row kind, and the nullable fields hold each
 * kind's content.
 */
package com.example.gimini.syndic.visiteImmeuble.models

import java.io.Serializable

open class VisiteImmeubleSection(
    val tag: String,
    val libelle: String?,
    var photosCount: Int?,
    var note: String?,
    val namePhoto: String?,
    var pathPhoto: String?,
    var numeroPoint: Int?
): Serializable
