/*
 * Displays a list of Cabinet objects as cards showing login, type and address. The type text is
 * coloured by value, and the card whose token matches the stored "token" preference is
 * highlighted. Every card sends clicks to the single listener passed in, and the card's tag
 * carries the adapter position so that listener can find the clicked cabinet. Colours and the
 * preference come from RetrofitManager.instance.applicationContext rather than the parent view's
 * context. The adapter reads the list it was given directly, so changes to cabinets show only
 * after the adapter is notified.
 */
package com.example.gimini.mixte.parametrage.views

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Cabinet
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.MySharedPreference
import java.util.Locale

class ListeCabinetsAdapter(val cabinets: ArrayList<Cabinet>,val itemClickLister: View.OnClickListener) : RecyclerView.Adapter<ListeCabinetsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_liste_cabinets, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cabinets.size
    }

    /**
     * Every visual property is set on every bind, so a recycled holder never keeps the colour or
     * highlight of its previous row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cabinet = cabinets[position]
        holder.name.text = cabinet.login
        holder.type.text = cabinet.type
        holder.adresse.text = cabinet.adresseCab
        // The comparison is case-insensitive, so "syndic" also turns blue; a null type becomes ""
        // and falls through to green.
        when( cabinet.type?.uppercase(Locale.getDefault())?:""){
            "SYNDIC"->{
                holder.type.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,R.color.colorBlueTheme))
            }
            else->{
                holder.type.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,R.color.greenSolde))
            }
        }
        // The row whose token equals the stored "token" preference is highlighted yellow and other
        // rows get white; if either token is null the row also gets white.
        val token = MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString("token", null)
        if (token != null && cabinet.token!= null){
            if (token == cabinet.token ){
                holder.card.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,R.color.yellowRow))
            }else{
                holder.card.setBackgroundColor(Color.WHITE)
            }
        } else {
            holder.card.setBackgroundColor(Color.WHITE)
        }
        // The tag is rewritten on each bind because recycled holders move between positions, and
        // it lets the shared listener tell which row was tapped.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }
    /**
     * The child views are looked up once per inflated item, so binding does not repeat the
     * findViewById searches.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val card: CardView = itemView.findViewById(R.id.item_liste_cabinets_card_view)
        val name: TextView = itemView.findViewById(R.id.item_liste_cabinets_name_text_view)
        val type: TextView = itemView.findViewById(R.id.item_liste_cabinets_type_text_view)
        val adresse: TextView = itemView.findViewById(R.id.item_liste_cabinets_adresse_text_view)

    }

}
