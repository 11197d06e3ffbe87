/*
 * Three section tags, each with a row identifier stored in displayName.
 */
package com.example.gimini.utility

enum class VisiteImmeubleSectionTagEnum(val displayName: String)
{
    HEADER("rowHeader"),
    NOTE("rowNote"),
    PHOTO("rowPhoto")
}
