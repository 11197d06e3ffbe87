/*
 * Captures the ArrayList<Signalement> generic type so Gson can read typed lists.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Signalement
import com.google.gson.reflect.TypeToken

class SignalementsCompletTypeToken : TypeToken<ArrayList<Signalement>>()
