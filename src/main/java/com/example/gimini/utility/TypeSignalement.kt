/*
 * Four constants without properties, used as plain tag values.
 */
package com.example.gimini.utility

enum class TypeSignalement
{
    TOUS,
    NOUVEAU,
    EN_COURS,
    CLOTURES
}
