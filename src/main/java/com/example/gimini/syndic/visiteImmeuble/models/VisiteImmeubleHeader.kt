/*
 * Header row of a point in the list. It keeps the label, photo count and point number, and its
 * note and photo fields are always null.
 */
package com.example.gimini.syndic.visiteImmeuble.models

import com.example.gimini.utility.VisiteImmeubleSectionTagEnum

class VisiteImmeubleHeader(
    libelle: String?,
    photosCount: Int?,
    note: String?,
    namePhoto: String?,
    numeroPoint: Int?
) : VisiteImmeubleSection(
    tag = VisiteImmeubleSectionTagEnum.HEADER.displayName,
    libelle = libelle,
    photosCount = photosCount,
    note = null,
    namePhoto = null,
    pathPhoto = null,
    numeroPoint = numeroPoint
)
