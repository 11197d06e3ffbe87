package com.example.gimini.gerance

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Steps shared by the gérance tests: a gérance login (user JDU) going through the app's screens. */
object GeranceScreens {

    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("gerance", "JDU")
    }

    /**
     * Builds a screen; a drawer screen ([drawer]) is left to sign out on the licence refusal, then
     * the preferences held before it opened are written back (login and the lists it was given).
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent?, drawer: Boolean = false): T {
        val kept = AppTest.preferences().all
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        if (drawer) {
            AppTest.waitUntil { activity.isFinishing }
            val editor = AppTest.preferences().edit()
            kept.forEach { (key, value) -> if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value as String?) }
            editor.commit()
        }
        return activity
    }

    /** Taps home row [position] of a gérance account (Mes propriétaires 1, Mes locataires 2) and opens the list it starts. */
    fun <T : Activity> fromHome(position: Int, type: Class<T>): T {
        val home = open(AccueilActivity::class.java, null, drawer = true)
        tap(home.findViewById(R.id.accueil_section_recycler_view), position, R.id.item_accueil_row_card_view)
        return open(type, started(home, type), drawer = true)
    }

    /** Lays the list out and taps the card [cardId] of row [position]. */
    fun tap(list: RecyclerView, position: Int, cardId: Int) {
        AppTest.waitUntil { list.adapter != null }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(cardId).performClick()
    }

    /** Taps action [position] of a details screen's action list. */
    fun action(activity: Activity, listId: Int, position: Int) = tap(activity.findViewById(listId), position, R.id.cardview_coproprietaire_action)

    /** Waits for the next intent [activity] starts that [which] accepts (earlier ones are skipped). */
    fun started(activity: Activity, which: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        AppTest.waitUntil {
            while (found == null) {
                val intent = shadowOf(activity).nextStartedActivity ?: break
                if (which(intent)) found = intent
            }
            found != null
        }
        return found!!
    }

    fun started(activity: Activity, type: Class<*>) = started(activity) { it.component?.className == type.name }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Texts of view [id] in each row of [list]. */
    fun rows(list: RecyclerView, id: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    /** Types [query] in the toolbar's search field. */
    fun search(activity: Activity, query: String) {
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
        (item.actionView as SearchView).setQuery(query, false)
    }
}
