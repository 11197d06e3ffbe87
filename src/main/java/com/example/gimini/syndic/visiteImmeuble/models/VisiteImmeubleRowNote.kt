/*
 * Note row in the list. It keeps only the photo count and the note text, and its label, photo and
 * point fields are always null.
 */
package com.example.gimini.syndic.visiteImmeuble.models

import com.example.gimini.utility.VisiteImmeubleSectionTagEnum

class VisiteImmeubleRowNote(
    libelle : String?,
    photosCount : Int?,
    note : String?,
    namePhoto : String?
) : VisiteImmeubleSection(
    tag = VisiteImmeubleSectionTagEnum.NOTE.displayName,
    libelle = null,
    photosCount = photosCount,
    note = note,
    namePhoto = null,
    pathPhoto = null,
    numeroPoint = null
)
