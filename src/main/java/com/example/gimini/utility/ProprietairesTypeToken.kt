/*
 * Captures the ArrayList<Proprietaire> generic type so Gson can read typed lists.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Proprietaire
import com.google.gson.reflect.TypeToken

class ProprietairesTypeToken : TypeToken<ArrayList<Proprietaire>>()
