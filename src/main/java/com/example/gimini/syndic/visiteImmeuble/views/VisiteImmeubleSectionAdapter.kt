/*
 * Binds a flat list of headers, note rows and photo rows to a RecyclerView, picking each row's
 * layout from the item's runtime class. The list is shared mutable state. Note edits write into it
 * through a TextWatcher owned by each note holder, and removeAt and removePointAt delete rows and
 * their photo files, adjust header counts or numbers, and then notify the adapter. After each
 * change, the whole list is saved through MySharedPreference under a key built from numImmeuble
 * and the trimmed accountName. Clicks go to the supplied listener, and each clicked view carries
 * its row position in its tag.
 */
package com.example.gimini.syndic.visiteImmeuble.views

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleHeader
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleRowNote
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleSection
import com.example.gimini.utility.Helper
import com.example.gimini.utility.MySharedPreference
import com.squareup.picasso.Picasso

import java.io.File

/**
 * The list is changed in place by removals and note edits, so any holder of the same list
 * reference sees those changes.
 */
class VisiteImmeubleSectionAdapter (
    val visiteImmeubleSections : ArrayList<VisiteImmeubleSection>,
    val itemClickLister : View.OnClickListener,
    val numImmeuble: String,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * These view-type codes link getItemViewType to onCreateViewHolder and only need to differ
     * from each other.
     */
    private var TYPE_HEADER : Int = 0
    private val TYPE_NOTE : Int = 1
    private val TYPE_PHOTO : Int = 2

    /**
     * Header is tested before note. Anything that is neither, including a plain
     * VisiteImmeubleSection, is drawn with the photo layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionRowNote(position) -> TYPE_NOTE
            else -> TYPE_PHOTO
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val  viewHolder : RecyclerView.ViewHolder
        if(viewType == TYPE_HEADER)
        {
            val header = inflater.inflate(
                R.layout.item_visite_immeuble_header,
                parent,
                false
            )
            viewHolder = VisiteImmeubleSectionAdapter.ViewHolderHeader(header)
        }
        else if(viewType == TYPE_NOTE)
        {
            val note = inflater.inflate(
                R.layout.item_visite_immeuble_row_note,
                parent, false
            )

            // Each note holder gets its own watcher, attached once in the holder's init. Binding
            // only moves the watcher's position, so a recycled EditText never gains a second
            // watcher.
            val myCustomEditTextListener = MyCustomEditTextListener()

            viewHolder = VisiteImmeubleSectionAdapter.ViewHolderRowNote(
                note,
                myCustomEditTextListener
            )
        }
        else
        {
            val photo = inflater.inflate(
                R.layout.item_visite_immeuble_row_photo,
                parent,
                false
            )
            viewHolder = VisiteImmeubleSectionAdapter.ViewHolderRowPhoto(photo)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return visiteImmeubleSections.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val visiteImmeubleSection = visiteImmeubleSections.get(position)

        if(holder is VisiteImmeubleSectionAdapter.ViewHolderHeader)
        {
            // The header shows its point number and the photo count stored on it, which removeAt
            // lowers by one for each row removed under it.
            holder.libelle.text = "Point numéro ${visiteImmeubleSection.numeroPoint}"
            holder.count.text = visiteImmeubleSection.photosCount.toString()
        }
        else if(holder is VisiteImmeubleSectionAdapter.ViewHolderRowNote)
        {
            holder.note.tag = position
            // The position must be updated before setText. setText fires afterTextChanged, which
            // writes into the row at the watcher's position, so a stale position would copy this
            // text into the row the holder showed before.
            holder.myCustomEditTextListener.updatePosition(position)
            holder.note.setText(visiteImmeubleSection.note)
            // The tag carries the row position to the shared itemClickLister, which receives only
            // the view.
            holder.image.tag = position
            holder.image.setOnClickListener(itemClickLister)
        }
        else if(holder is VisiteImmeubleSectionAdapter.ViewHolderRowPhoto)
        {
            var fileUri: Uri? = null
            // A null or empty path loads nothing and clears the name and image.
            if(visiteImmeubleSection.pathPhoto != null && visiteImmeubleSection.pathPhoto != "") {
                val file = File(visiteImmeubleSection.pathPhoto.toString())
                fileUri = Uri.fromFile(file)
            }

            if (fileUri != null){
                try {
                    // Drops the last '-' and everything after it, so "facade-1700.jpg" becomes
                    // "facade". A name with no '-' is shown whole, and a null name is shown as
                    // empty.
                    holder.name.text = visiteImmeubleSection.namePhoto?.substringBeforeLast('-') ?: ""
                    // fit and centerCrop scale the file to the ImageView's laid-out size and crop
                    // whatever overflows.
                    Picasso.get()
                        .load(File(visiteImmeubleSection.pathPhoto!!))
                        .fit()
                        .centerCrop()
                        .into(holder.image)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("DemandePhotosAdapter", Unit.toString())
                }
            } else {
                // Cancelling stops a load started for this recycled holder's previous row from
                // landing in its image.
                Picasso.get().cancelRequest(holder.image)
                holder.name.text = ""
                holder.image.setImageDrawable(null)
            }

            // The card's tag holds the position for the shared click listener, just as the note
            // image's tag does.
            holder.card.setOnClickListener(itemClickLister)
            holder.card.tag = position
        }
    }

    private fun isPositionHeader(position: Int): Boolean = visiteImmeubleSections.get(position) is VisiteImmeubleHeader

    private fun isPositionRowNote(position: Int): Boolean = visiteImmeubleSections.get(position) is VisiteImmeubleRowNote

    /**
     * Decrements the photo count of the nearest header at or above position. The row's file is
     * deleted only when its pathPhoto is non-null.
     */
    fun removeAt(position: Int) {
        // Walking down from position finds the header of the point that holds the row. A null
        // count stays null after minus.
        for (i in position downTo 0) {
            if (visiteImmeubleSections.get(i) is VisiteImmeubleHeader) {
                visiteImmeubleSections.get(i).photosCount = visiteImmeubleSections.get(i).photosCount?.minus(1)
                break
            }
        }
        // The path is read while the row is still in the list, because removeAt below discards it.
        if (visiteImmeubleSections.get(position).pathPhoto != null)
        Helper.removeFileFromPath(visiteImmeubleSections.get(position).pathPhoto!!)

        visiteImmeubleSections.removeAt(position)
        // The whole list is rewritten so the stored copy matches the adapter. removePointAt and
        // the note watcher save under this same key.
        val mySharPref = MySharedPreference(RetrofitManager.instance.applicationContext)
        mySharPref.setData(
            visiteImmeubleSections,
            "visiteImmeubleNouv_${numImmeuble}_${MySharedPreference(context).getPreference().getString("accountName", "")?.trim()}"
        )


        notifyItemRemoved(position)
        // Every row is rebound because the positions held in tags and in note watchers shift after
        // the removed row.
        notifyItemRangeChanged(0, visiteImmeubleSections.size)
    }

    // Removes the rows of the point up to the next header, then renumbers the following points
    fun removePointAt(position: Int) {
        // The range is fixed at the starting size. Each pass removes the row currently at
        // position, deleting its photo file first when it has a path, so the following rows slide
        // into position.
        for (i in position until visiteImmeubleSections.size) {
            if (visiteImmeubleSections.get(position).pathPhoto != null)
            Helper.removeFileFromPath(visiteImmeubleSections.get(position).pathPhoto!!)
            visiteImmeubleSections.removeAt(position)
            notifyItemRemoved(position)
            // This looks one row past the new occupant of position. If that row is a header, the
            // occupant is removed too and the loop stops.
            if (position + 1 < visiteImmeubleSections.size && visiteImmeubleSections.get(position + 1) is VisiteImmeubleHeader) {
                if (visiteImmeubleSections.get(position).pathPhoto != null) Helper.removeFileFromPath(visiteImmeubleSections.get(position).pathPhoto!!)
                visiteImmeubleSections.removeAt(position)
                notifyItemRemoved(position)
                break
            }
        }

        // The scan starts at position because every header from there on belongs to a later point.
        for (i in position until visiteImmeubleSections.size) {
            if (visiteImmeubleSections.get(i) is VisiteImmeubleHeader) {
                // Later headers drop by one: deleting point 2 of 4 turns 3 and 4 into 2 and 3.
                if (visiteImmeubleSections.get(i).numeroPoint != null) {
                    visiteImmeubleSections.get(i).numeroPoint = visiteImmeubleSections.get(i).numeroPoint?.minus(1)
                }
            }
        }
        // The list is persisted under the same key that removeAt uses.
        val mySharPref = MySharedPreference(RetrofitManager.instance.applicationContext)
        mySharPref.setData(
            visiteImmeubleSections,
            "visiteImmeubleNouv_${numImmeuble}_${MySharedPreference(context).getPreference().getString("accountName", "")?.trim()}"
        )

        // Rebinds from position to the end, refreshing the renumbered headers and the position
        // tags.
        notifyItemRangeChanged(position, visiteImmeubleSections.size - position)
    }

    /**
     * Ids equal positions, so a row's id changes whenever a row before it is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Looks up the header's card and text views once for each inflated view.
     */
    class ViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView
        val libelle: TextView
        val count: TextView

        init {
            this.card =
                itemView.findViewById(R.id.item_visite_immeuble_header_card_view) as CardView
            libelle =
                itemView.findViewById(R.id.item_visite_immeuble_header_libelle_textview) as TextView
            count =
                itemView.findViewById(R.id.item_visite_immeuble_header_count_textview) as TextView
        }
    }

    /**
     * Holds the note EditText, its image and the watcher created in onCreateViewHolder. The
     * watcher is registered on the EditText during init.
     */
    class ViewHolderRowNote(itemView: View, myLis: MyCustomEditTextListener) : RecyclerView.ViewHolder(itemView) {
        val card: CardView
        val note: EditText
        val image: ImageView
        var myCustomEditTextListener: MyCustomEditTextListener

        init {
            this.card =
                itemView.findViewById(R.id.item_visite_immeuble_row_note_card_view) as CardView
            this.note =
                itemView.findViewById(R.id.item_visite_immeuble_row_note_edit_text) as EditText
            this.image =
                itemView.findViewById(R.id.item_visite_immeuble_row_note_image) as ImageView
            this.myCustomEditTextListener = myLis
            this.note.addTextChangedListener(myLis)
        }
    }

    /**
     * The class is inner so it can write to the adapter's list. Position is null until the first
     * bind, and while it is null, edits are ignored.
     */
    inner class MyCustomEditTextListener : TextWatcher {
        private var position: Int? = null

        fun updatePosition(position: Int) {
            this.position = position
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // no op
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // no op
        }

        override fun afterTextChanged(s: Editable?) {

            // The type check stops a stale position that now points to a header or photo row from
            // having its note overwritten. Each accepted edit saves the whole list again.
            if (position != null && visiteImmeubleSections.get(position!!) is VisiteImmeubleRowNote) {
                visiteImmeubleSections.get(position!!).note = s.toString()
                val mySharPref = MySharedPreference(RetrofitManager.instance.applicationContext)
                mySharPref.setData(
                    visiteImmeubleSections,
                    "visiteImmeubleNouv_${numImmeuble}_${MySharedPreference(context).getPreference().getString("accountName", "")?.trim()}"
                )
            }
        }
    }

    /**
     * For a photo row, the card takes clicks, name shows the trimmed photo name and image shows
     * the loaded file.
     */
    class ViewHolderRowPhoto(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView
        val name: TextView
        val image: ImageView

        init {
            this.card =
                itemView.findViewById(R.id.item_visite_immeuble_row_photo_card_view) as CardView
            this.name =
                itemView.findViewById(R.id.item_visite_immeuble_row_photo_textview) as TextView
            this.image =
                itemView.findViewById(R.id.item_visite_immeuble_row_photo_image) as ImageView
        }
    }
}
