/*
 * Gson type token that keeps the ArrayList<Coproprietaire> generic type at runtime.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Coproprietaire
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class CoproprietairesTypeToken1: TypeToken<ArrayList<Coproprietaire>>()
{
}
