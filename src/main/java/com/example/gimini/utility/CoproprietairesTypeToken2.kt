/*
 * Gson type token capturing the same ArrayList<Coproprietaire> type as CoproprietairesTypeToken1.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Coproprietaire
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class CoproprietairesTypeToken2: TypeToken<ArrayList<Coproprietaire>>()
{
}
