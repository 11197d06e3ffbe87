/*
 * Gson TypeToken capturing ArrayList<Immeuble>, so deserialization keeps the element type.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Immeuble
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class ListeSyndicatTypeToken1: TypeToken<ArrayList<Immeuble>>()
