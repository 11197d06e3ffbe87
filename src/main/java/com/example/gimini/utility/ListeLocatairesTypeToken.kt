/*
 * Gson TypeToken subclass that captures the generic type ArrayList<Locataire> for deserialization.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Locataire
import com.google.gson.reflect.TypeToken

class ListeLocatairesTypeToken : TypeToken<ArrayList<Locataire>>()
