package belvarel.vitaly.zakonpolice.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.activities.ArticleActivity
import belvarel.vitaly.zakonpolice.classes.CustomMovementMethod
import belvarel.vitaly.zakonpolice.listeners.OnEmptyListener
import belvarel.vitaly.zakonpolice.services.articleActivityReference
import belvarel.vitaly.zakonpolice.services.getArticleData
import belvarel.vitaly.zakonpolice.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.replaceSearchHTML

/**
 * Класс фрагмента активити статьи для отображения текста статьи
 */
class ArticleFragment : Fragment() {
    /**
     * All three are set in onCreate from the arguments. articleGuid must be present, but
     * searchString may be null.
     */
    private var articleGuid: String? = null
    private var searchString: String? = null
    private var actionMode: ActionMode? = null

    /**
     * Внутренняя переменная контекста
     */
    private var privateContext: Context? = null

    /**
     * Внутренняя функция получения контекста
     */
    private fun getFragmentContext(): Context {
        // The attached context comes first, then the activity's application context, then the
        // stored article activity reference. The last branch throws if that reference is also
        // null.
        return if (privateContext != null) {
            privateContext!!
        } else if (activity?.applicationContext != null) {
            activity?.applicationContext!!
        } else {
            articleActivityReference!!.applicationContext
        }
    }

    /**
     * Внутренняя функция получения ссылки на активити
     */
    private fun getFragmentActivity(): FragmentActivity {
        // activity is null once the fragment is detached, so the stored reference stands in. The
        // call throws if that reference is null too.
        return activity ?: articleActivityReference!!
    }

    /**
     * Внутренняя функция получения ссылки на активити статьи
     */
    private fun getArticleActivity(): ArticleActivity {
        // This throws ClassCastException if the host is any other activity type.
        return getFragmentActivity() as ArticleActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        articleGuid = requireArguments().getString(ARTICLE_GUID)
        searchString = requireArguments().getString(ARTICLE_SEARCH)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_article, container, false)
        val articleTextView = view.findViewById<TextView>(R.id.articleTextView)
        val articleNoteExist = view.findViewById<TextView>(R.id.articleNoteExist)

        // Устанавливаем размер шрифта
        articleTextView.textSize = getTextSizeSetting(getFragmentContext())

        // Устанавливаем текст статьи
        val articleText = getArticleData(getFragmentContext(), articleGuid!!)

        // Если не нужен поиск - устанавливаем полученный текст
        val result = if (!getSharedPrefBooleanInvertDefault(
                getFragmentContext().getString(R.string.SEARCH_RESULT_PREF),
                getFragmentContext()) || searchString == null) {
            // The text is shown unmarked when the search-result preference reads false or when no
            // search string was passed.
            articleText
        // Если поиск нужен - выделяем
        } else {
            replaceSearchHTML(searchString!!, articleText)
        }

        // Переопределяем элементы обработки ссылок
        articleTextView.movementMethod = CustomMovementMethod()

        // Преобразует HTML в текст и обрабатывает ссылки
        setTextViewHTMLClickable(articleTextView, result)

        // Запоминаем режим выделения текста
        articleTextView.customSelectionActionModeCallback = object : ActionMode.Callback {
            // The mode is kept so the drawer listener can end the selection, and returning true
            // lets the mode start.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                actionMode = mode
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }

            // Returning false leaves the default selection items to the TextView.
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                // It is cleared so a later drawer opening does not finish a mode that has already
                // ended.
                actionMode = null
            }
        }

        // Если заметка есть - показываем значок заметки
        if (getArticleActivity().noteExist(articleGuid!!)) {
            // This is set once here, and the listener below repeats the check whenever the
            // activity reports an adapter change.
            articleNoteExist.visibility = View.VISIBLE
        // Иначе - убираем значок
        } else {
            articleNoteExist.visibility = View.GONE
        }

        // Привязываем событие изменения адаптера на активити статьи
        getArticleActivity().setOnAdapterChangeListener(object : OnEmptyListener {
            override fun onEmptyEvent() {
                // Если заметка есть - показываем значок заметки
                if (getArticleActivity().noteExist(articleGuid!!)) {
                    articleNoteExist.visibility = View.VISIBLE
                // Иначе - убираем значок
                } else {
                    articleNoteExist.visibility = View.GONE
                }
            }
        })

        // Привязываем событие открытия боковой панели
        // Если открывается боковая панель - удаляем ActionMode.
        getArticleActivity().setOnDrawerOpenListener(object : OnEmptyListener {
            override fun onEmptyEvent() {
                // Если включено действие - завершаем его
                if (actionMode != null)
                    // finish() ends in onDestroyActionMode, which clears actionMode.
                    actionMode!!.finish()
            }
        })

        // Привязываем событие обновления размера шрифта
        getArticleActivity().setOnFontUpdateListener(object : OnEmptyListener {
            override fun onEmptyEvent() {
                // Обновляем размер шрифта на активити статьи
                articleTextView.textSize = getTextSizeSetting(getFragmentContext())
            }
        })
        return view
    }

    /**
     * Функция преобразования HTML в обрабатываемый текст
     */
    private fun setTextViewHTMLClickable(text: TextView, html: String) {
        // Преобразуем HTML в формат для версий Android Nougat и выше
        val sequence: CharSequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY gives the same block spacing as the one-argument call on older
            // versions.
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        // Преобразуем HTML в формат для версий Android ниже Nougat
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
        // This is a mutable copy, so URL spans can be replaced in place.
        val strBuilder = SpannableStringBuilder(sequence)

        // Получаем URL-ссылки в тексте
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        // The span array is fetched before the loop, so replacing spans inside it does not change
        // what is iterated.
        for (span in urls) {
            // Передаем ссылку на обработчик и получаем ее обработаную версию
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
    }

    /**
     * Функция обработки кликов по ссылкам текста
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        // The range and flags are read now because they are gone once the span is removed.
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Получаем из ссылки элементы формата
                val linkParts = span.url.split(";")

                // Если это статья - переходим на статью
                if (linkParts.size > 2) {
                    if (linkParts[1].toInt() !=
                        getFragmentContext().resources.getInteger(R.integer.ARTICLE_LINK)) return
                    if (linkParts[2].isNotBlank()) { getArticleActivity().goToArticle(linkParts[2]) }
                }
            }
        }
        // The new span takes the old range and flags, and removing the URLSpan leaves only this
        // handler on the text.
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    companion object {
        private const val ARTICLE_GUID = "ARTICLE_GUID"
        private const val ARTICLE_SEARCH = "ARTICLE_SEARCH"

        /**
         * onCreateView requires guid, while a null search skips highlighting.
         */
        fun newFragment(guid: String, search: String?): ArticleFragment {
            val fragment = ArticleFragment()
            val args = Bundle()
            args.putString(ARTICLE_GUID, guid)
            args.putString(ARTICLE_SEARCH, search)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        privateContext = null
    }
}
