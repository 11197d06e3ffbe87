/*
 * Collects stateless helpers used across the app, all reached as Helper.name through the companion
 * object. The offline getters read a JSON array that was stored earlier in shared preferences
 * through MySharedPreference, deserialize it with Gson and filter it by a key prefix or an exact
 * key. The other helpers format dates and amounts, build styled text, normalize phone numbers,
 * save, read and rotate camera bitmaps, convert between dp and px, and gather device details into
 * a VerifySmartphone. Most helpers that need a Context take the application context from
 * RetrofitManager.instance, so that instance must exist before they are called. For images,
 * callers either pass a file path to rotateBitmap, or call getOrientationPicture first and pass
 * its result to rotateBitmapFromOrientation.
 */
package com.example.gimini.utility

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Locataire
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.VerifySmartphone
import com.example.gimini.firebase.MyFirebaseMessagingService
import com.example.gimini.network.RetrofitManager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no instance state, and every function sits inside the companion, so callers never need to
 * create a Helper.
 */
class Helper {

    companion object {

        /**
         * Log tag used by every Log call in this class.
         */
        val TAG = "Helper"

        /**
         * Process-wide mutable lists held in the companion, so anything that fills them shares the
         * same instances with every reader; they start out empty.
         */
        var listeIntervenantsOffline: ArrayList<Intervenant> = ArrayList()
        var listeCoproprietairesOffline: ArrayList<Coproprietaire> = ArrayList()

        /**
         * Scans the stored buildings and returns the first one whose cle equals the argument
         * exactly; it returns null when the preference is missing or nothing matches.
         */
        fun getImmeubleOffline(cle: String): Immeuble? {
            val context = RetrofitManager.instance.applicationContext

            var datas: ArrayList<Immeuble>? = null

            val preferences = MySharedPreference(context)
            val myPref = preferences.preference

            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds Immeuble objects and not maps.
            val type: Type = object : TypeToken<ArrayList<Immeuble>>() {}.type

            // When the key is absent, getString returns null, Gson returns null for null input,
            // and the method then finds nothing.
            datas =
                preferences.gson.fromJson(myPref.getString("listeImmeubles", null), type)

            var data: Immeuble? = null

            if (datas != null) {
                for (d in datas) {
                    if (d.cle != null && d.cle == cle) {
                        data = d
                        break
                    }
                }
            }

            return data
        }

        /**
         * Returns every co-owner whose cle starts with the requested key, stopping early once the
         * list has moved past it. This assumes the stored list is sorted by key, with a numeric
         * key whose first 7 characters can be parsed as a number.
         */
        fun getListeCoproprietairesOffline(cle: String): ArrayList<Coproprietaire> {
            val context = RetrofitManager.instance.applicationContext

            var datas: ArrayList<Coproprietaire>? = null

            val preferences = MySharedPreference(context)
            val myPref = preferences.preference

            val type: Type = object : TypeToken<ArrayList<Coproprietaire>>() {}.type

            datas =
                preferences.gson.fromJson(myPref.getString("listeCoproprietaires", null), type)

            val list = ArrayList<Coproprietaire>()

            if (datas != null) {
                for (data in datas) {
                    if (data.cle != null) {
                        // For example, with cle "1234567", an entry "1234567-02" is kept, an entry
                        // starting "1234500" is skipped, and an entry starting "1234568" ends the
                        // loop because 1234567 < 1234568.
                        if (data.cle!!.startsWith(cle)) {
                            list.add(data)
                        } else {
                            // stop once the 7-digit key prefix is past the requested key
                            if (cle.toDouble() < data.cle!!.substring(0, 7).toDouble()) {
                                break
                            }
                        }
                    }
                }
            }

            return list
        }

        /**
         * Prefix filter over the stored reports; unlike the other entity types, the key field here
         * is named CLE. It returns an empty list when nothing is stored.
         */
        fun getListeSignalementsOffline(cle: String): ArrayList<Signalement> {
            val context = RetrofitManager.instance.applicationContext

            var datas: ArrayList<Signalement>? = null

            val preferences = MySharedPreference(context)
            val myPref = preferences.preference

            val type: Type = object : TypeToken<ArrayList<Signalement>>() {}.type

            datas =
                preferences.gson.fromJson(myPref.getString("listeSignalements", null), type)

            val list = ArrayList<Signalement>()

            if (datas != null) {
                for (data in datas) {
                    if (data.CLE != null && data.CLE!!.startsWith(cle)) {
                        list.add(data)
                    }
                }
            }

            return list
        }

        /**
         * Reads the "listeEvenements" preference and keeps each event whose cle starts with the
         * given key, in stored order, so the result can be empty but never null.
         */
        fun getListeUrgencesCompletOffline(cle: String): ArrayList<Evenement> {
            val context = RetrofitManager.instance.applicationContext

            var datas: ArrayList<Evenement>?

            val preferences = MySharedPreference(context)
            val myPref = preferences.preference

            val type: Type = object : TypeToken<ArrayList<Evenement>>() {}.type

            datas =
                preferences.gson.fromJson(myPref.getString("listeEvenements", null), type)

            val list = ArrayList<Evenement>()

            if (datas != null) {
                for (data in datas) {
                    if (data.cle != null && data.cle!!.startsWith(cle)) {
                        list.add(data)
                    }
                }
            }

            return list
        }

        /**
         * Returns only the first owner whose cle starts with the key, or null, even though the
         * stored value is a list.
         */
        fun getListeProprietaireOffline(cle: String): Proprietaire? {
            val context = RetrofitManager.instance.applicationContext

            var datas: ArrayList<Proprietaire>? = null

            val preferences = MySharedPreference(context)
            val myPref = preferences.preference

            val type: Type = object : TypeToken<ArrayList<Proprietaire>>() {}.type

            datas =
                preferences.gson.fromJson(myPref.getString("listeProprietaires", null), type)

            var data: Proprietaire? = null

            if (datas != null) {
                for (nbPage in datas) {
                    if (nbPage.cle != null && nbPage.cle!!.startsWith(cle)) {
                        data = nbPage
                        break
                    }
                }
            }

            return data
        }

        /**
         * Prefix filter over the stored tenants; entries with a null cle are ignored, and it
         * returns an empty list when nothing is stored or nothing matches.
         */
        fun getListeLocatairesOffline(cle: String): ArrayList<Locataire> {
            val context = RetrofitManager.instance.applicationContext

            var datas: ArrayList<Locataire>? = null

            val preferences = MySharedPreference(context)
            val myPref = preferences.preference

            val type: Type = object : TypeToken<ArrayList<Locataire>>() {}.type

            datas =
                preferences.gson.fromJson(myPref.getString("listeLocataires", null), type)

            val list = ArrayList<Locataire>()

            if (datas != null) {
                for (data in datas) {
                    if (data.cle != null && data.cle!!.startsWith(cle)) {
                        list.add(data)
                    }
                }
            }

            return list
        }

        /**
         * Formats the current time with the caller's pattern and locale; an invalid pattern makes
         * the SimpleDateFormat constructor throw IllegalArgumentException.
         */
        fun getCurrentDateTime(format: String, locale: Locale = Locale.getDefault()): String {
            val c = Calendar.getInstance()
            val df = SimpleDateFormat(format, locale)

            Log.i(TAG, "current date => " + df.format(c.time))

            return df.format(c.time)
        }

        @SuppressLint("SimpleDateFormat")
        fun getCurrentLocaleAsString(): String {
            // Current time rendered as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone;
            // the date helpers below parse this same pattern back.
            val c = Calendar.getInstance(Locale.getDefault()).time

            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

            Log.i(TAG, "current date => " + df.format(c))

            return df.format(c)
        }

        @SuppressLint("SimpleDateFormat")
        fun getCurrentLocaleDateMorningAsString(): String {
            val currentDate = Calendar.getInstance(Locale.getDefault())

            // Moves today's calendar to 07:00:00 while keeping the date, so the result is that
            // morning's time whatever time it is now.
            currentDate.set(Calendar.HOUR_OF_DAY, 7)
            currentDate.set(Calendar.MINUTE, 0)
            currentDate.set(Calendar.SECOND, 0)

            val c = currentDate.time

            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

            return df.format(c)
        }

        @SuppressLint("SimpleDateFormat")
        @Throws(ParseException::class)
        fun getCurrentLocaleDate(): Date {
            // Formatting to seconds and parsing back drops the milliseconds, so two calls within
            // the same second return equal Dates; if parse gives null, the exact current time is
            // used.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(getCurrentLocaleAsString()) ?: Calendar.getInstance().time
        }

        @SuppressLint("SimpleDateFormat")
        fun getCurrentLocaleDateMorning(): Date {
            // Today at 07:00:00 as a Date, built through the same format and parse round trip.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(getCurrentLocaleDateMorningAsString()) ?: Calendar.getInstance().time
        }

        @SuppressLint("SimpleDateFormat")
        fun getDateFromString(_date: String): Date {
            // Expects the "yyyy-MM-dd HH:mm:ss" pattern; SimpleDateFormat.parse throws
            // ParseException for text that does not start with that shape instead of returning
            // null.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(_date) ?: Calendar.getInstance().time
        }

        @RequiresApi(Build.VERSION_CODES.O)
        fun formatDateTimePerso(dateString: String?, currentFormat: String, requiredFormat: String): String? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val current = DateTimeFormatter.ofPattern(currentFormat, Locale.getDefault())
                val required = DateTimeFormatter.ofPattern(requiredFormat, Locale.getDefault())
                var date: LocalDateTime? = null

                try {
                    date = LocalDateTime.parse(dateString, current)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                    // Returns from the whole function, not just the branch, so the formatting step
                    // below is skipped.
                    return ""
                }

                date?.let { required.format(it).toString() } ?: ""
            } else {
                // secondary format for android below oreo

                val formatter = SimpleDateFormat(currentFormat, Locale.getDefault())

                var date: Date? = null

                try {
                    date = formatter.parse(dateString ?: "")
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                    return ""
                }

                date?.let { SimpleDateFormat(requiredFormat, Locale.getDefault()).format(it) } ?: ""
            }
        }

        /**
         * Bolds the characters from start inclusive to end exclusive; both indexes must lie within
         * 0..length, otherwise setSpan throws. For example, "Total: 12" with 0 and 6 bolds
         * "Total:".
         */
        fun boldTextInsideString(string: String?, start: Int, end: Int): CharSequence {
            if (string == null) {
                return ""
            }

            val string = SpannableString(string)
            // SPAN_EXCLUSIVE_EXCLUSIVE means that text later inserted at either edge of the range
            // is not bold.
            string.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            return string
        }

        /**
         * Returns the whole string in bold as an editable builder, or "" for null.
         */
        fun boldTextInsideString2(string: String?): CharSequence {
            if (string == null) {
                return ""
            }

            val builder = SpannableStringBuilder()
            val boldSpanStyle = StyleSpan(Typeface.BOLD)

            // With INCLUSIVE_EXCLUSIVE, text inserted at the start of the span becomes bold, while
            // text appended at the end does not.
            builder.append(
                string,
                boldSpanStyle,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            return builder
        }

        @RequiresApi(Build.VERSION_CODES.O)
        fun formatDatePerso(dateString: String?, currentFormat: String, requiredFormat: String): String? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val current = DateTimeFormatter.ofPattern(currentFormat, Locale.getDefault())
                val required = DateTimeFormatter.ofPattern(requiredFormat, Locale.getDefault())
                var date: LocalDate? = null

                try {
                    date = LocalDate.parse(dateString, current)
                } catch (e: Exception) {
                    return ""
                }

                date?.let { required.format(it).toString() } ?: ""
            } else {
                // secondary format for android below oreo

                val formatter = SimpleDateFormat(currentFormat, Locale.getDefault())

                var date: Date? = null

                try {
                    date = formatter.parse(dateString ?: "")
                } catch (e: Exception) {
                    return ""
                }

                date?.let { SimpleDateFormat(requiredFormat, Locale.getDefault()).format(it) } ?: ""
            }
        }

        // collapses each run of whitespace into its first character
        fun removeDuplicateSpace(string: String?): String? {
            // For example, "a \t  b" becomes "a b" because the run starts with a space, while a
            // run that starts with a tab keeps the tab.
            return string?.replace("\\s+".toRegex()) { it.value[0].toString() }
        }

        /**
         * Greys out and blocks clicks through the background, the clickable flag and a gray tint;
         * nothing here restores the previous state.
         */
        fun disableButton(imageButton: ImageButton) {
            imageButton.setBackgroundResource(R.drawable.corner_image_action_disable)
            imageButton.isClickable = false
            imageButton.setColorFilter(Color.GRAY)
        }

        /**
         * Normalizes a phone number to a 00-prefixed international form, or returns "" when it
         * cannot. Letters, spaces and punctuation are ignored when counting digits, and any input
         * containing "+" is returned unchanged.
         */
        fun formatPhoneNumber(_phoneNumber: String): String {
            val patternLetter = "[^0-9]".toRegex()

            var phoneNumber: String

            phoneNumber = _phoneNumber
            val phoneNumberWithoutLetter = phoneNumber.replace(patternLetter, "")
            var substringStart = ""

            // A 10-digit local number keeps its last 9 digits behind 0033; for example, "06 12 34
            // 56 78" gives "0033612345678".
            if (phoneNumberWithoutLetter.length == 10 && !phoneNumber.contains("+")) {
                phoneNumber = "0033" + phoneNumberWithoutLetter.takeLast(9)
            } else if (!phoneNumber.contains("+")) {
                // Digits that start with 00377 leave phoneNumber exactly as the caller passed it,
                // including any spaces.
                if (phoneNumberWithoutLetter.length >= 5 && phoneNumberWithoutLetter.substring(0, 5) == "00377") {
                } // do nothing
                else if (phoneNumberWithoutLetter.length > 10) {
                    // Only inputs with more than 10 digits get here; the loop walks from the last
                    // digit backwards, so i counts the digits already taken from the end.
                    var substring = ""
                    var i = 0

                    // split into the last 9 digits and the prefix before them
                    for (it in phoneNumberWithoutLetter.length - 1 downTo 0) {
                        if (i < 9) {
                            substring = phoneNumberWithoutLetter[it] + substring
                        } else {
                            substringStart = phoneNumberWithoutLetter[it] + substringStart
                        }
                        ++i
                    }

                    Log.i(TAG, "substringStart => $substringStart")
                    Log.i(TAG, "substringEnd => $substring")

                    // The digits before the last 9 choose the prefix. For example, "33612345678"
                    // gives 33 and "0033612345678" gives "0033" read as 33, and both produce
                    // "0033612345678"; an unlisted prefix gives "".
                    phoneNumber = if (substringStart.toInt() == 6 || substringStart.toInt() == 7 || substringStart.toInt() == 33) {
                        "0033$substring"
                    } else if (substringStart.toInt() == 37) {
                        "0037$substring"
                    } else if (substringStart.toInt() == 377) {
                        "00377$substring"
                    } else if (phoneNumber.contains("+")) {
                        phoneNumberWithoutLetter
                    } else {
                        ""
                    }
                } else {
                    // Numbers with 10 or fewer digits that did not match a case above, for example
                    // "12345", are rejected as "".
                    phoneNumber = ""
                }
            }

            Log.i(TAG, "phoneNumber result => $phoneNumber")

            return phoneNumber
        }

        /**
         * True exactly when formatPhoneNumber gives a non-empty result, so the same normalization
         * rules decide.
         */
        fun canCallPhoneNumber(phoneNumber: String): Boolean {
            return formatPhoneNumber(phoneNumber) != ""
        }

        @SuppressLint("SetTextI18n")
        fun etatCompte(somme: String, textview: TextView){
            var etatcompte = ""
            if (somme != ""){
                val valcredit = somme.toFloat()
                // The amount is rounded to 2 decimals with the default locale's separator, then
                // the minus is dropped, so "-12.5" is shown as a credit of "12.50€".
                etatcompte = String.format("%.2f", valcredit)
                etatcompte = etatcompte.replace("-", "")
                if (valcredit > 0) {
                    textview.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redSolde))
                    val content = SpannableString("Solde débiteur : $etatcompte€")
                    content.setSpan(UnderlineSpan(), 0, content.length, 0)
                    textview.text = content
                } else if (valcredit < 0) {
                    textview.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.greenSolde))
                    val content = SpannableString("Solde créditeur : $etatcompte€")
                    content.setSpan(UnderlineSpan(), 0, content.length, 0)
                    textview.text = content
                } else {
                    textview.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorMediumGray))
                    val content = SpannableString("Solde : $etatcompte€")
                    content.setSpan(UnderlineSpan(), 0, content.length, 0)
                    textview.text = content
                }
            }
        }

        /**
         * Rounds to 2 decimals, drops the sign and appends the euro sign, so "-3.456" gives
         * "3.46€"; null or "" gives "" and other non-numeric text throws.
         */
        fun convertFloatToStringPrecision2(_value: String?): String {
            return if (_value == null || _value == "") {
                ""
            } else {
                "%.2f".format(_value.toFloat()).replace("-", "") + "€"
            }
        }

        @Suppress("SpellCheckingInspection")
        fun convertEtatArchiveType(s: String?): String {
            if (s == null) {
                return ""
            }

            return when (s) {
                "V1" -> "Appel de fonds RV"
                "V2" -> "Appel de fonds Fonct. RV"
                "V3" -> "Appel de fonds travaux RV"
                "V4" -> "Appel de fonds avances RV"
                "V5" -> "Répartition Fonct. RV"
                "V6" -> "Répartition Travaux RV"
                "V7" -> "Répartition Fonct. RV"
                "V8" -> "Répartition Trav. sans relevé"
                "LETREVIS" -> "Lettres Revisions"
                "E0" -> "Echéanciers + coupons"
                "A0" -> "Appel de fonds prés. n°1"
                "A1" -> "Appel de fonds prés. n°2"
                "A5" -> "Appel de fonds prés. n°3"
                "A9" -> "Appel de fonds prés. n°4"
                "M1" -> "Appel de fonds Mixes"
                "M5" -> "Appel de fonds Mixes + T.I.P"
                "RC" -> "Relance copropriétaire"
                "RL" -> "Etat des dépenses"
                "QUITTMAN" -> "Quittances de loyer"
                "QUITTANC" -> "Avis d'echeances"
                "RELEVE" -> "Comptes de gestion"
                "REDDITIO" -> "Comptes de gestion"
                "REDDRELE" -> "Comptes de gestion"
                "REDLASER" -> "Comptes de gestion"
                "REDDCOL" -> "Comptes de gestion"
                "REDDIT2" -> "Comptes de gestion"
                "MAILERSM" -> "Relances locataires"
                "RELANLOC" -> "Relances locataires"
                "RSADFTRV" -> "Appel de fonds travaux"
                "RSREPFON" -> "Répartition travaux"
                "RSREPTRV" -> "Répartition"
                "RVAVANCE" -> "Appel de fonds Avance"
                "RVADFONC" -> "Appel de fonds"
                "RVADFTRV" -> "Appel de fonds travaux"
                "RVREPFON" -> "Répartition"
                "RVREPTRV" -> "Répartition travaux"
                "RVREPTVR" -> "Répartition travaux"
                "C0", "C5" -> "Compte de coproprièté"
                else -> s
            }
        }

        /**
         * Keeps each contractor whose mail field contains, after splitting on commas, spaces and
         * semicolons, at least one piece with "@". The break adds each contractor at most once,
         * and the input order is preserved.
         */
        fun checkIntervenantsMail(intervenants: ArrayList<Intervenant>): ArrayList<Intervenant> {
            val finalList: ArrayList<Intervenant> = arrayListOf()

            for (intervenant in intervenants) if (!intervenant.mail.isNullOrEmpty()) {
                for (splitMailsStringBySeparators: String in intervenant.mail!!.split(",", " ", ";")) {
                    if (splitMailsStringBySeparators.contains("@")) {
                        finalList.add(intervenant)
                        break
                    }
                }
            }

            return finalList
        }

        /**
         * Deletes the file only if it exists and ignores the Boolean result, so a failed delete
         * goes unreported.
         */
        fun removeFileFromPath(filePath: String) {
            val fdelete = File(filePath)
            if (fdelete.exists()) {
                fdelete.delete()
            }
        }

        /**
         * Fades the text from opaque to transparent over 800 ms and back, giving a 1.6 s cycle; it
         * repeats until the view's animation is cleared or replaced.
         */
        fun blinkText(textView: TextView) {
            val anim: Animation = AlphaAnimation(1.0f, 0.0f)
            anim.duration = 800

            // manage blinking effect
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            textView.startAnimation(anim)
        }

        /**
         * Writes the bitmap as a JPEG named fileName into a "Gimini" folder under the app-specific
         * external files directory, replacing any previous file of that name.
         */
        fun createDirectoryAndSaveFile(
            context: Context,
            imageToSave: Bitmap,
            fileName: String
        ): String {
            // The null type selects the root of the app's external files area, and mkdirs below
            // creates any missing parent folders.
            val direct: File = File(context.getExternalFilesDir(null), File.separator + "Gimini")

            if (!direct.exists()) {
                direct.mkdirs()
            }

            // to remove existing file for prevent duplicates
            val fdelete: File = File(direct, fileName)
            if (fdelete.exists()) {
                fdelete.delete()
            }

            val file = File(direct, fileName)

            try {
                val out = FileOutputStream(file)
                // Quality 100 keeps the most detail at the cost of file size; flush and close run
                // only if compress does not throw.
                imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // The path is returned even when the write threw, so callers that need the image
            // should check that the file exists.
            return file.absolutePath
        }

        /**
         * Returns a new bitmap turned clockwise by angle around the origin, with filtering on. A
         * 90° or 270° turn swaps width and height, and the source bitmap is not recycled.
         */
        fun rotateImage(source: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(
                source, 0, 0, source.width, source.height,
                matrix, true
            )
        }

        /**
         * Reads the EXIF orientation of the file at absolutePath and applies it; the ExifInterface
         * constructor throws IOException when the file cannot be read.
         */
        fun rotateBitmap(source: Bitmap, absolutePath: String): Bitmap {
            val ei = ExifInterface(absolutePath)
            val orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
            return rotateBitmapFromOrientation(source, orientation)
        }

        /**
         * Handles only the three pure rotations; flipped, undefined or normal orientations return
         * the same bitmap object unchanged.
         */
        fun rotateBitmapFromOrientation(source: Bitmap, orientation: Int): Bitmap {
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(source, 90.0f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(source, 180.0f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(source, 270.0f)
                else -> source
            }
        }

        /**
         * Returns the raw EXIF orientation code, or ORIENTATION_UNDEFINED when the tag is missing,
         * so it can be passed to rotateBitmapFromOrientation later.
         */
        @Throws(IOException::class)
        fun getOrientationPicture(absolutePath: String): Int {
            val ei = ExifInterface(absolutePath)

            return ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
        }

        /**
         * Scales by densityDpi over the 160 dpi baseline; at 480 dpi the factor is 3, so 16 dp
         * gives 48 px.
         */
        fun dpToPx(context: Context, dp: Float): Float {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            val px: Float = dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

            return px
        }


        /**
         * Inverse of dpToPx; at 480 dpi, 48 px gives 16 dp.
         */
        fun PxToDp(context: Context, px: Int): Float {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            return px / (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }

        /**
         * Builds, but does not show, a long-duration snackbar; the caller must call show(). A null
         * color keeps the theme default, and the message wraps up to maxLines lines, 4 by default.
         */
        fun showSnackbar(view: View, text: String, textColor: Int?, bgColor: Int?, maxLines: Int = 4): Snackbar {
            val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)

            val sbView: View = snackbar.view
            val textView: TextView = sbView.findViewById<View>(R.id.snackbar_text) as TextView
            textView.maxLines = maxLines

            bgColor?.let {
                sbView.setBackgroundColor(it)
            }

            textColor?.let {
                textView.setTextColor(it)
            }

            return snackbar
        }

        /**
         * Gathers device, user and push-token details into a VerifySmartphone. The stored user key
         * can be null, while the stored username falls back to "".
         */
        fun getInfoSmartphone(): VerifySmartphone {
            val context = RetrofitManager.instance.applicationContext

            val tm =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val phoneType: Int = tm.phoneType
            // A device without telephony reports PHONE_TYPE_NONE and is labeled as a tablet; every
            // other phone type counts as a mobile.
            val deviceType = if (phoneType == TelephonyManager.PHONE_TYPE_NONE) "Android Tablette" else "Android Mobile"

            val preferences =
                MySharedPreference(context)
            val preference = preferences.preference

            val saveUserToken: String? = preference.getString("utilisateurKey", null)
            val saveUsername: String? = preference.getString("identifiant", null) ?: ""

            val androidId = Settings.Secure.getString(
                RetrofitManager.instance.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            // Android Version API
            val apiAndroidVersion = Build.VERSION.RELEASE

            // Device Name
            val deviceName = Build.MANUFACTURER + " " + Build.MODEL

            // From API 25 the user-visible device name comes from global settings, with "Nom
            // inconnu" as its fallback; on older versions the saved username is used instead.
            val phoneNameForce = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                Settings.Global.getString(RetrofitManager.instance.contentResolver, Settings.Global.DEVICE_NAME) ?: "Nom inconnu"
            } else {
                saveUsername
            }

            val token = MyFirebaseMessagingService.token

            // The device name and the push token are each passed twice, in the positions that the
            // VerifySmartphone constructor defines.
            return VerifySmartphone(
                saveUserToken,
                token,
                phoneNameForce,
                deviceType,
                deviceName,
                apiAndroidVersion,
                phoneNameForce,
                androidId,
                token,
                "6.6.1"
            )
        }

    /**
     * Usable window width in pixels. From API 30 it subtracts the left and right system bar insets
     * even when the bars are hidden; older versions read the default display metrics.
     */
    fun getScreenWidth(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

            windowMetrics.bounds.width() - insets.left - insets.right
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
    }

        /**
         * Same as getScreenWidth but for height, subtracting the top and bottom system bar insets
         * from API 30; the older branch logs the height before returning it.
         */
        fun getScreenHeight(activity: Activity): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                )

                windowMetrics.bounds.height() - insets.top - insets.bottom
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                Log.i(TAG, "old y -> " + displayMetrics.heightPixels)
                return displayMetrics.heightPixels
            }
        }
    }
}
