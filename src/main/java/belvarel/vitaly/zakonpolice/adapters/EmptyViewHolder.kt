package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**Класс-пустышка.*/
class EmptyViewHolder(view: View):RecyclerView.ViewHolder(view)
