package com.example.gimini.gerance

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.Proprietaire
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.utility.ApiRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Steps shared by the screen tests (gérance, syndic, mixte): a gérance login (user JDU), opening
 * screens, tapping and reading list rows, searching, refreshing, the started screens.
 */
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

    /** Lays [list] out on a tall screen and returns the view of row [position]. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Lays the list out and taps the card [cardId] of row [position]. */
    fun tap(list: RecyclerView, position: Int, cardId: Int) {
        AppTest.waitUntil { list.adapter != null }
        row(list, position).findViewById<View>(cardId).performClick()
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
    fun rows(list: RecyclerView, id: Int): List<String> =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(id).text.toString() }

    /** Types [query] in the toolbar's search field. */
    fun search(activity: Activity, query: String) {
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
        (item.actionView as SearchView).setQuery(query, false)
    }

    /** Fires the pull-to-refresh of [swipe] (leave the login again first where a drawer screen signed out). */
    fun refresh(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** [view] and all the views under it, depth first. */
    fun descendants(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (index in 0 until view.childCount) yieldAll(descendants(view.getChildAt(index)))
    }

    /** Texts of the snackbars [activity] shows. */
    fun snackbars(activity: Activity): List<String> =
        descendants(activity.window.decorView).filter { it.id == com.google.android.material.R.id.snackbar_text }
            .map { (it as TextView).text.toString() }.toList()

    /** Grants the camera and installs a camera app, as the photo jobs need; photos go to the app's own folders. */
    fun installCamera() {
        AppTest.preferences().edit().putString("parametrageSavePhotoGallery", "0").commit()
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val camera = ComponentName("camera.app", "camera.app.Capture")
        shadowOf(application.packageManager).addActivityIfNotPresent(camera)
        shadowOf(application.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** The owners list as the owners screen leaves it (forced load from the backend). */
    fun owners(): ArrayList<Proprietaire> {
        var owners: ArrayList<Proprietaire>? = null
        ApiRequest.getListeProprietaires(null, null, null, true) { owners = it }
        AppTest.waitUntil { owners != null }
        return owners!!
    }
}
