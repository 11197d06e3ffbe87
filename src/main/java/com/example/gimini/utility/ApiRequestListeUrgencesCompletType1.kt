/*
 * Captures the generic list-of-Evenement type so Gson can deserialize it at runtime.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Evenement
import com.google.gson.reflect.TypeToken

class ApiRequestListeUrgencesCompletType1 : TypeToken<ArrayList<Evenement?>?>() {
}
