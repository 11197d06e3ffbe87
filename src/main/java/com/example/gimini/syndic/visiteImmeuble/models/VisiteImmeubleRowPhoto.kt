/*
 * Photo row in the list. It keeps only the photo's name and file path, and its label, count, note
 * and point fields are always null.
 */
package com.example.gimini.syndic.visiteImmeuble.models

import com.example.gimini.utility.VisiteImmeubleSectionTagEnum

class VisiteImmeubleRowPhoto(
    libelle : String?,
    photosCount : Int?,
    note : String?,
    namePhoto : String?,
    pathPhoto : String?
) : VisiteImmeubleSection(
    tag = VisiteImmeubleSectionTagEnum.PHOTO.displayName,
    libelle = null,
    photosCount = null,
    note = null,
    namePhoto = namePhoto,
    pathPhoto = pathPhoto,
    numeroPoint = null
)
