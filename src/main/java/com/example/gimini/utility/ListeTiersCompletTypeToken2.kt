package com.example.gimini.utility

import com.example.gimini.entity.Intervenant
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Gson type token capturing ArrayList<Intervenant>, which erasure would otherwise lose.
 */
class ListeTiersCompletTypeToken2: TypeToken<ArrayList<Intervenant>>()
