/*
 * Holds the same nullable ArrayList of nullable Evenement type for Gson deserialization.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Evenement
import com.google.gson.reflect.TypeToken

class ApiRequestListeUrgencesCompletType2 : TypeToken<ArrayList<Evenement?>?>() {
}
