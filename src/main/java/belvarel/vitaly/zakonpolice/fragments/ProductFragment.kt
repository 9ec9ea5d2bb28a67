/*
 * Fills a RecyclerView with a ProductAdapter built for one tab index, and on an item tap asks in a
 * dialog whether to open that item's store page. newFragment stores the tab index in the
 * arguments, onCreate reads it back, and onCreateView hands it with a context to the adapter.
 * Opening a page tries a market URI first and falls back to a web URL if that launch throws. The
 * last dialog created is kept so that onDestroy can dismiss it.
 */
package belvarel.vitaly.zakonpolice.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.ProductAdapter
import belvarel.vitaly.zakonpolice.classes.ProductClass
import belvarel.vitaly.zakonpolice.listeners.OnProductClickListener
import belvarel.vitaly.zakonpolice.services.productActivityReference

/**
 * Класс рекламного фрагмента
 */
class ProductFragment : Fragment() {
    /**
     * Read from the arguments in onCreate before onCreateView passes it to the adapter.
     */
    private var tabIndex = 0
    private var adapter: ProductAdapter? = null
    /**
     * Holds only the most recently created dialog, which onDestroy dismisses.
     */
    private var dialog: AlertDialog? = null

    /**
     * Внутренняя переменная контекста
     */
    private var privateContext: Context? = null

    /**
     * Внутренняя функция получения контекста
     */
    private fun getFragmentContext(): Context {
        // Fallback order is the attached context, then the activity's application context, then
        // productActivityReference; the `!!` throws if that reference is null too.
        return if (privateContext != null) {
            privateContext!!
        } else if (activity?.applicationContext != null) {
            activity?.applicationContext!!
        } else {
            productActivityReference!!.applicationContext
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabIndex = requireArguments().getInt(TAB_INDEX)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_product, container, false)
        val productRecyclerView = view.findViewById<RecyclerView>(R.id.productRecyclerView)

        productRecyclerView.setHasFixedSize(true)
        productRecyclerView.layoutManager = LinearLayoutManager(getFragmentContext())

        // Each tap builds and shows a new dialog for the tapped item's link.
        adapter = ProductAdapter(object: OnProductClickListener {
            override fun onClick(productClass: ProductClass) {
                val builder = AlertDialog.Builder(
                        requireActivity(),
                        R.style.AppCompatAlertDialogStyle
                )
                builder.setMessage("Открыть страницу приложения в магазине Google Play?")
                builder.setPositiveButton("ДА") { _, _ ->
                    // Открываем магазин Google Play
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=${productClass.link}"
                    ))
                    // Не сохраняем в истории и открываем в отдельной задаче
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    // Проверяем, есть ли Android Маркет,
                    // если нет - открываем страницу Google Play
                    try {
                        // If no app handles the market URI, startActivity throws, and the catch
                        // opens the same id as a web page instead.
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                        startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=${productClass.link}")
                        ))
                    }
                }
                builder.setNegativeButton("НЕТ") { _, _ -> }
                dialog = builder.create()
                dialog?.show()
            }
        }, getFragmentContext(), tabIndex)

        productRecyclerView.adapter = adapter
        return view
    }

    companion object {
        private const val TAB_INDEX = "TAB_INDEX"

        /**
         * onCreate calls requireArguments, so a fragment built without this factory throws there.
         */
        fun newFragment(index: Int): ProductFragment {
            val fragment = ProductFragment()
            val args = Bundle()
            args.putInt(TAB_INDEX, index)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // getFragmentContext prefers this value; onDetach clears it, so the fallbacks are used
        // after detaching.
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        privateContext = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog that is still open so it does not outlive the fragment.
        dialog?.dismiss()
    }
}
