/*
 * Sets up the start screen: the title and change dates of the current edition from the database, a
 * navigation drawer, a set of buttons that each open another screen, and a marker for unseen
 * changes. onCreate fills the layout. On a background thread it also compares the change time from
 * getDateUpdate with the one saved under CHANGES_PREF to decide whether updateCircle is shown.
 * Later, checkUpdateCircle saves that time and hides the marker when the user opens the changes
 * screen. Every dialog (rating, ad-free app, exit) is stored in the one dialog field so onDestroy
 * can dismiss it, and back, the home button and the hardware menu key all act on the drawer.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import java.text.DateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.NavigationAdapter
import belvarel.vitaly.zakonpolice.adapters.getNavigationItems
import belvarel.vitaly.zakonpolice.classes.NavigationClass
import belvarel.vitaly.zakonpolice.listeners.OnNavigationClickListener
import belvarel.vitaly.zakonpolice.services.getDatabaseActual
import belvarel.vitaly.zakonpolice.services.getDateUpdate
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.getSharedPrefLong
import belvarel.vitaly.zakonpolice.services.phantomCreateDb
import belvarel.vitaly.zakonpolice.services.setSharedPrefLong

/**
 * The screen works only after setContentView in onCreate, since every synthetic view property used
 * below reads from activity_main.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set by the first back press when the exit preference is on, so the second press finishes the
     * activity; onResume clears it, so a press before leaving and one after returning do not add
     * up to an exit.
     */
    private var exitEnable: Boolean = false
    /**
     * Holds whichever dialog was created last; each new dialog replaces it, and onDestroy
     * dismisses the one still held.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Called before getDatabaseActual is read further down in onCreate.
        phantomCreateDb(applicationContext)

        //Скрываем кружок нового на вёрстке
        updateCircle.visibility = View.GONE

        //Запускаем асинк таск, который проверит дату обновления
        doAsync {
            // Runs on a background thread; the marker is shown only when a change time exists and
            // differs from the saved one, e.g. saved 1000 and read 2000 makes it visible, equal
            // values or a null result leave it hidden.
            val changes = getDateUpdate(applicationContext)
            if (changes != null) {
                if (changes.time != getSharedPrefLong(getString(R.string.CHANGES_PREF), applicationContext)) {
                    uiThread {
                        // Views may only be touched on the main thread, so the change is made
                        // inside uiThread, where it refers to the activity.
                        it.findViewById<TextView>(R.id.updateCircle).visibility = View.VISIBLE
                    }
                }
            }
        }

        //Актуальная редакция в базе
        val actualDate = getDatabaseActual(applicationContext)

        //Если данные из БД не получены, сообщаем об ошибке
        if (actualDate == null) appChangeName.text = "ошибка загрузки данных"

        //Заполняем верстку данными
        if (actualDate != null) {
            // Both dates are formatted in the device's short date style for the current locale.
            appBigName.text = actualDate.shortName
            appChangeName.text =
                    "(с последними изменениями от ${DateFormat.getDateInstance(DateFormat.SHORT).format(actualDate.dateChange)}, вступили в силу ${DateFormat.getDateInstance(DateFormat.SHORT).format(actualDate.dateEnter)})"
        }

        //Устанавливаем тулбар
        setSupportActionBar(main_toolbar)

        //Устанавливаем UI
        main_toolbar.post {
            // Posted to the toolbar's queue so these lines run after setSupportActionBar above has
            // attached the toolbar, which is why supportActionBar is taken as non-null here.
            supportActionBar!!.title = getString(R.string.app_name)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_menu)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.subtitle = "Версия 2.2.6"
        }

        //Делаем правильный список разделов на вёрстке
        mainNavigationMenu.setHasFixedSize(true)
        // The adapter receives a mutable copy of getNavigationItems, and its listener decides what
        // each entry does.
        mainNavigationMenu.layoutManager = LinearLayoutManager(applicationContext)
        mainNavigationMenu.adapter =
            NavigationAdapter(getNavigationItems().toMutableList(), applicationContext, object : OnNavigationClickListener {
                override fun onClick(navigationClass: NavigationClass) {
                    // The number picks the action: positive numbers are sections, negative ones
                    // extra entries, and any other value does nothing. Every branch that starts a
                    // screen also closes the drawer; -2 and -4 only open a dialog and leave the
                    // drawer open.
                    when (navigationClass.number) {
                        1 -> {
                            //статьи
                            startActivity(Intent(applicationContext, ContentActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        2 -> {
                            //избранное
                            startActivity(Intent(applicationContext, FavoriteActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        3 -> {
                            //История
                            startActivity(Intent(applicationContext, HistoryActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        4 -> {
                            //Поиск
                            startActivity(Intent(applicationContext, SearchActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        // Opens the same LinksActivity as case 7, but with IS_DOCUMENT_SEND set to
                        // true; case 7 passes no extra.
                        5 -> {
                            //Утвержденные документы
                            startActivity(
                                Intent(applicationContext, LinksActivity::class.java)
                                    .putExtra(LinksActivity.IS_DOCUMENT_SEND, true)
                            )
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        6 -> {
                            //Тетрадь
                            startActivity(Intent(applicationContext, NoteActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        // checkUpdateCircle runs before the changes screen opens, so the current
                        // change time is saved and the marker hidden.
                        7 -> {
                            //Изменения
                            checkUpdateCircle()
                            startActivity(Intent(applicationContext, LinksActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        -1 -> {
                            //настройки
                            startActivity(Intent(applicationContext, SettingsActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        -2 -> {
                            //Обратная связь
                            likeOrNot()
                        }
                        -3 -> {
                            //Приложения нашего разработчика
                            startActivity(Intent(applicationContext, ProductActivity::class.java))
                            mainDrawer.closeDrawer(GravityCompat.START)
                        }
                        -4 -> {
                            //Приложение без рекламы
                            noAdsLink()
                        }
                    }
                }
            })

        //Кнопка Статьи
        articlesButton.setOnClickListener {
            // The buttons below repeat the matching drawer entries but have no drawer to close.
            startActivity(Intent(applicationContext, ContentActivity::class.java))
        }

        //Кнопка избранного
        favoriteButton.setOnClickListener {
            startActivity(Intent(applicationContext, FavoriteActivity::class.java))
        }

        //Кнопка истории
        historyButton.setOnClickListener {
            startActivity(Intent(applicationContext, HistoryActivity::class.java))
        }

        //Кнопка поиска
        searchBottom.setOnClickListener {
            startActivity(Intent(applicationContext, SearchActivity::class.java))
        }

        //Кнопка для открытия тетради
        editBottom.setOnClickListener {
            startActivity(Intent(applicationContext, NoteActivity::class.java))
        }

        //Кнопка для открытия изменений
        updatesBottom.setOnClickListener {
            // Same order as drawer entry 7: record the change time first, then open the changes
            // screen.
            checkUpdateCircle()
            startActivity(Intent(applicationContext, LinksActivity::class.java))
        }

        //Кнопка для открытия окна поддержки приложения
        likeBottom.setOnClickListener {
            likeOrNot()
        }

        //Приказ
        prikazButton.setOnClickListener {
            prikazOpen()
        }
    }

    /**
     * Tries the store link first and falls back to the web link from prikaz_link when no app can
     * handle the first one.
     */
    private fun prikazOpen() {
        //Открываем приказ в магазине, а если не получилось - по обычной ссылке
        val uri = Uri.parse(getString(R.string.market_prikaz_link))
        // FLAG_ACTIVITY_NO_HISTORY keeps the opened screen out of the stack once the user leaves
        // it.
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        }
        // startActivity throws when no app handles the store URI, and the catch then opens the
        // plain link instead.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.prikaz_link))))
        }
    }

    /**
     * getLaunchIntentForPackage returns null when that package is not installed or has no launch
     * entry, and that result chooses between the two dialogs.
     */
    private fun noAdsLink() {
        //Проверяем, установлено ли приложение без рекламы, и предлагаем запустить его если да
        val launch = packageManager.getLaunchIntentForPackage("belvarel.vitaly.zakonpolicenoads")
        if (launch != null) {
            dialog = AlertDialog.Builder(
                this,
                R.style.AppCompatAlertDialogStyle
            )
                .setMessage(
                    "Открыть приложение ФЗ о Полиции (без рекламы)?"
                )
                .setPositiveButton("ДА") { _, _ ->
                    startActivity(launch)
                }
                .setNegativeButton("НЕТ") { _, _ -> }
                .create()
            // Only the yes button acts, starting the installed app with its own launch intent; no
            // closes the dialog without effect.
            dialog?.show()
        } else {
            //Если приложение без рекламы не установлено
            dialog = AlertDialog.Builder(
                this,
                R.style.AppCompatAlertDialogStyle
            )
                .setMessage(
                    "Открыть страницу приложения ФЗ о Полиции (без рекламы) в магазине Google Play?"
                )
                .setPositiveButton("ДА") { _, _ ->
                    val uri = Uri.parse(getString(R.string.market_noads_link))
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        )
                    }
                    // Same fallback as prikazOpen: store URI first, web link from http_noads_link
                    // if no app can open it.
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.http_noads_link))
                            )
                        )
                    }
                }
                .setNegativeButton("НЕТ") { _, _ -> }
                .create()
            dialog?.show()
        }
    }

    /**
     * Acts only while the marker is visible: it reads the change time again and saves it under
     * CHANGES_PREF, so the next check in onCreate finds equal values and keeps the marker hidden.
     * If getDateUpdate returns null, nothing is saved and the marker stays.
     */
    private fun checkUpdateCircle() {
        if (updateCircle.visibility == View.VISIBLE) {
            val changes = getDateUpdate(applicationContext)
            if (changes != null) {
                setSharedPrefLong(getString(R.string.CHANGES_PREF), changes.time, applicationContext)
                updateCircle.visibility = View.GONE
            }
        }
    }

    //Диалог отзыва пользователя о приложении
    private fun likeOrNot() {
        // The dialog offers only a rate button and a dislike button, with no negative one.
        dialog = AlertDialog.Builder(
            this,
            R.style.AppCompatAlertDialogStyle
        )
            .setTitle("Пожалуйста, оцените приложение")
            .setMessage(
                "Нам очень важно Ваше мнение! Если приложение не понравилось, напишите почему," +
                        " если приложение Вам понравилось, поставьте пожалуйста оценку"
            )
            .setPositiveButton("ОЦЕНИТЬ") { _, _ ->
                val uri = Uri.parse(getString(R.string.market_link))
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    )
                }
                // Store link first, web link from http_link if no app can open the store URI.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.http_link))
                        )
                    )
                }
            }
            .setNeutralButton("НЕ ПОНРАВИЛОСЬ") { _, _ ->
                //Готовимся к переходу на почту с заполненной темой письма
                val intent = Intent(Intent.ACTION_SEND).apply {
                    // The message/rfc822 type limits the targets to apps that handle e-mail; the
                    // recipient comes from email_text, the subject holds the app name, and the
                    // body is empty.
                    type = "message/rfc822"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))
                    putExtra(
                        Intent.EXTRA_SUBJECT,
                        String.format(
                            Locale.getDefault(), "Приложение не понравилось, " +
                                    "${getString(R.string.app_name)}, версия - 2.2.6"
                        )
                    )
                    putExtra(Intent.EXTRA_TEXT, "")
                }
                // FLAG_ACTIVITY_NEW_TASK opens the mail app in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                //Переходим на почту
                try {
                    // If no app can take the chooser, ActivityNotFoundException is caught and a
                    // short toast is shown instead.
                    startActivity(
                        Intent.createChooser(
                            intent,
                            "Отправить email..."
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    val toast = Toast.makeText(
                        this, "Не удалось отправить email", Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }
            .create()
        dialog?.show()
    }

    /**
     * Returning true makes the inflated main_menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Each handled id returns true so the framework stops there; other ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                startActivity(Intent(applicationContext, AboutActivity::class.java))
                true
            }
            R.id.action_apps -> {
                startActivity(Intent(applicationContext, ProductActivity::class.java))
                true
            }
            R.id.action_ads -> {
                noAdsLink()
                true
            }
            // The home button toggles the drawer: closes it when open, opens it otherwise.
            android.R.id.home -> {
                //Открытие главного меню на вёрстке
                if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                    mainDrawer.closeDrawer(GravityCompat.START)
                } else {
                    mainDrawer.openDrawer(GravityCompat.START)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * An open drawer is closed and nothing else happens. Otherwise EXIT_PREF picks the mode: when
     * true, the first press sets exitEnable and shows a hint, and the second calls closeApp. When
     * false, a confirmation dialog asks first.
     */
    override fun onBackPressed() {
        //Закрытие главного меню на вёрстке
        try {
            if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                mainDrawer.closeDrawer(GravityCompat.START)
                return
            }
        } catch (e: Exception) {
            // A failure while checking the drawer is only logged, and the exit logic below still
            // runs.
            Log.d("TISOHRANA", "Ошибка закрытия главного меню", e)
        }

        //Проверяем, нужно ли завершать приложение из настроек
        if (getSharedPrefBoolean(getString(R.string.EXIT_PREF), applicationContext)) {
            if (exitEnable) {
                closeApp()
            } else {
                this.exitEnable = true
                val toast = Toast.makeText(this, "Нажмите снова, чтобы выйти", Toast.LENGTH_SHORT)
                toast.show()
            }
        } else {
            //Завершение приложения
            dialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle("Выйти из приложения?")
                .setPositiveButton("Да") { _, _ -> closeApp() }
                .setNegativeButton("Нет", null)
                .create()
            dialog?.show()
                ?: super.onBackPressed()
        }
    }

    //Закрыть приложение
    private fun closeApp() {
        // Finishes only this activity.
        finish()
    }

    //Открытие главного меню кнопкой корпуса смартфона
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The menu key toggles the drawer and returns true, so the default menu handling never
        // runs for it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            //Открытие главного меню на вёрстке кнопкой корпуса смартфона
            try {
                if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                    mainDrawer.closeDrawer(GravityCompat.START)
                } else {
                    mainDrawer.openDrawer(GravityCompat.START)
                }
            } catch (e: Exception) {
                // Errors while toggling are logged and the key still counts as handled.
                Log.d("TISOHRANA", "Ошибка закрытия/открытия главного меню", e)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    //Перехват кнопки меню
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Menu key events are sent straight to onKeyDown or onKeyUp before the default dispatch.
        // The null-safe check here also makes event non-null in the branch.
        if (event?.keyCode == KeyEvent.KEYCODE_MENU) {
            return if (event.action == KeyEvent.ACTION_DOWN) {
                onKeyDown(event.keyCode, event)
            } else {
                onKeyUp(event.keyCode, event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // Clears the exit flag each time the screen returns, so the double-press exit always
        // starts over.
        exitEnable = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the last dialog if it is still held when the activity is destroyed.
        dialog?.dismiss()
    }
}
