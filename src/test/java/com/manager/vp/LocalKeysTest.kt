/*
 * Exercises local keys end to end: importing from the clipboard or pasted text, creating one by
 * hand in KeyDetailActivity, editing, deleting, copying a field, and reading saved rows back after
 * a restart. The helpers at the bottom drive the UI as a user does. They open the import options,
 * pick an option by its visible text, find a detail item by its title and type into the latest
 * AlertDialog. Results are checked on the adapter and directly on the KConfig table through the
 * DAO's database, so a test sees what was written as well as what is shown. nextToast, stored and
 * rowCount serve all three classes here.
 */
package com.manager.vp

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.config.KConfig
import app.prefs.KeyParser
import com.manager.vp.database.SvpDatabase
import com.manager.vp.model.AdKey
import com.manager.vp.model.Key
import com.manager.vp.view.KeyDetailItemView
import com.vpn.sharesites.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** Local keys added, edited, deleted and copied from the main screen. */
@RunWith(RobolectricTestRunner::class)
class LocalKeysTest {
    /**
     * Starts the key server with its default data before any test, so every launch has a reply to
     * fetch.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve()
    }

    /**
     * Empty text and an ss link that does not parse both toast the same error, close the options
     * panel and add no row; a valid link becomes the first list item and is stored unchanged as
     * its source.
     */
    @Test
    fun importFromClipboard() {
        val main = AppHarness.launch()
        // Counted from the table so the failed imports can be shown to add nothing.
        val rows = rowCount()
        assertEquals(str(R.string.import_optional_error_tips), nextToast { clipboardImport(main, "") })
        assertEquals(View.GONE, main.importBottomOptionalView.visibility)
        assertEquals(str(R.string.import_optional_error_tips), nextToast { clipboardImport(main, "ss://not-a-key") })
        assertEquals(rows, rowCount())

        val link = ssLink("127.0.0.11", "clip")
        clipboardImport(main, link)
        // New local keys go to the top of the list.
        val top = main.adapter.items[0]
        assertTrue(top.isLocal)
        assertEquals(str(R.string.address, "127.0.0.11"), row(main, top).findViewById<TextView>(R.id.address).text)
        assertEquals(link, stored(top.dbId)!![0])
    }

    /**
     * Empty input toasts and keeps the panel open; unparseable input toasts and then closes it; a
     * vmess link is added and stored verbatim.
     */
    @Test
    fun importPastedText() {
        val main = AppHarness.launch()
        val panel = main.importConfigView
        val add = panel.findViewById<View>(R.id.add_config)
        val input = panel.findViewById<EditText>(R.id.input_config)
        openPanel(main)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(str(R.string.url_config_empty), nextToast { add.performClick() })
        assertEquals(View.VISIBLE, panel.visibility)
        input.setText("not a key")
        assertEquals(str(R.string.url_config_error), nextToast { add.performClick() })
        // The panel hides on its own after the error, so the test waits instead of asserting at
        // once.
        AppHarness.waitFor { panel.visibility == View.GONE }

        openPanel(main)
        val link = vmessLink("127.0.0.12")
        input.setText(link)
        add.performClick()
        AppHarness.waitFor { panel.visibility == View.GONE }
        val top = main.adapter.items[0]
        assertEquals("127.0.0.12", top.address())
        assertEquals(link, stored(top.dbId)!![0])
    }

    /**
     * A new key starts as SS with aes-256-ctr; a bad port is refused with a toast; switching the
     * type to vmess and back changes the header; a self-defined method is typed into a dialog;
     * saving is refused until address, port and password are all set.
     */
    @Test
    fun addByHand() {
        val main = AppHarness.launch()
        main.findViewById<View>(R.id.import_config).performClick()
        pick(main.importBottomOptionalView, str(R.string.import_optional_hand))
        val a = AppHarness.start<KeyDetailActivity>(main)
        val ok = a.findViewById<View>(R.id.right_ok)
        assertEquals("SS", header(a))
        assertEquals("aes-256-ctr", content(item(a, R.string.key_enc_method)))
        assertEquals(str(R.string.please_input_correct_port), nextToast { edit(a, R.string.key_port, "80a") })
        // The save button is hidden at this point; it shows once the encryption method is chosen
        // below.
        assertEquals(View.GONE, ok.visibility)

        item(a, R.string.key_model_select_tips).performClick()
        pick(a.bottomOptionView, str(R.string.vmess))
        assertEquals("VMESS", header(a))
        // Only looked up: item fails on its null assertion if the vmess form has no user id row.
        item(a, R.string.key_user_id)
        item(a, R.string.key_model_select_tips).performClick()
        pick(a.bottomOptionView, str(R.string.ss))
        assertEquals("SS", header(a))

        item(a, R.string.key_enc_method).performClick()
        // The method options list the self-defined entry first, then the ss_enc_method array in
        // its order.
        assertEquals(listOf(a.selfDefine) + a.resources.getStringArray(R.array.ss_enc_method),
            options(a.bottomOptionView).map { it.text.toString() })
        pick(a.bottomOptionView, a.selfDefine)
        typeIntoDialog("rc4-md5")
        assertEquals("rc4-md5", content(item(a, R.string.key_enc_method)))
        assertEquals(View.VISIBLE, ok.visibility)

        val rows = rowCount()
        // Missing fields are checked in the order address, port, password, each with its own
        // toast, and none of these refusals writes a row.
        assertEquals(str(R.string.key_create_miss_address_tips), nextToast { ok.performClick() })
        edit(a, R.string.key_address, "127.0.0.13")
        assertEquals(str(R.string.key_create_miss_port_tips), nextToast { ok.performClick() })
        edit(a, R.string.key_port, "8388")
        assertEquals(str(R.string.key_create_miss_pwd_tips), nextToast { ok.performClick() })
        assertEquals(rows, rowCount())

        edit(a, R.string.key_enc_password, "pw3")
        ok.performClick()
        AppHarness.waitFor { a.isFinishing }
        val top = main.adapter.items[0]
        assertEquals("127.0.0.13", top.address())
        // Parsing the stored source gives back exactly what was entered, rc4-md5 included.
        assertEquals(Key.SS("127.0.0.13", "8388", "rc4-md5", "pw3"), KeyParser.parseKey(stored(top.dbId)!![0])!!.ss)
    }

    /**
     * Editing keeps the key's database id, brings it back to the top of the list, and rewrites
     * both the remark column and the remark inside the stored link, while the plugin from the
     * original ss link survives.
     */
    @Test
    fun editStoredKey() {
        val main = AppHarness.launch()
        clipboardImport(main, ssLink("127.0.0.14", "old"))
        val key = main.adapter.items[0]
        clipboardImport(main, vmessLink("127.0.0.15"))
        // The second import puts another key above the first, so the later check shows that the
        // edit moved the first key back to the top.
        assertNotEquals(key.dbId, main.adapter.items[0].dbId)

        val a = openDetail(main, key)
        assertFalse(a.isNewKey)
        edit(a, R.string.key_remark, "edited")
        a.findViewById<View>(R.id.right_ok).performClick()
        AppHarness.waitFor { a.isFinishing }
        assertEquals(key.dbId, main.adapter.items[0].dbId)
        assertEquals("edited", main.adapter.items[0].remark)
        val (source, remark) = stored(key.dbId)!!
        assertEquals("edited", remark)
        val back = KeyParser.parseKey(source)!!
        assertEquals("edited", back.remark)
        // The password "pw-" plus host and the obfs-local plugin with obfs=http are the values
        // ssLink encoded.
        assertEquals(Key.SS("127.0.0.14", "8388", "aes-256-gcm", "pw-127.0.0.14", "obfs-local", "obfs=http"), back.ss)
    }

    /**
     * Deleting from the detail screen removes the key from the list and its row from the table.
     */
    @Test
    fun deleteLocalKey() {
        val main = AppHarness.launch()
        clipboardImport(main, vmessLink("127.0.0.16"))
        val key = main.adapter.items[0]
        val a = openDetail(main, key)
        a.findViewById<View>(R.id.delete_item).performClick()
        AppHarness.waitFor { a.isFinishing }
        assertFalse(main.adapter.items.any { it.dbId == key.dbId })
        assertNull(stored(key.dbId))
    }

    /**
     * Opens a server key from the default server data; its address item's copy button puts the
     * value on the clipboard and toasts.
     */
    @Test
    fun copyField() {
        val main = AppHarness.launch()
        // a server key from the stand-in's keys.json
        val a = openDetail(main, keys(main).first { it.address() == "127.0.0.2" })
        val copy = item(a, R.string.key_address).findViewById<View>(R.id.copy)
        assertEquals(str(R.string.copy_tips), nextToast { copy.performClick() })
        assertEquals("127.0.0.2", clipboard().primaryClip!!.getItemAt(0).text.toString())
    }
}

/**
 * A fresh JVM has not started the app: KeyManager and KeyRepository are empty, so
 * the list can only get these rows by LoadKeysAction reading the database. The rows stand for an
 * earlier run's; they have the form KeyManager.addKey writes (LocalKeysTest checks it).
 */
@RunWith(RobolectricTestRunner::class)
class LocalKeysRestartTest {
    companion object {
        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve()
    }

    @Test
    fun keysSurviveRestart() {
        // Opens the database before any activity starts, so rows can be inserted first.
        AppHarness.bindRoom()
        val dao = SvpDatabase.keyDao()
        // The third row's source cannot be parsed; the checks below show it is left out of the
        // list.
        val ss = dao.insert(KConfig(type = "ss", remark = "kept", source = ssLink("127.0.0.17", "plug")))
        val vmess = dao.insert(KConfig(type = "vmess", name = "127.0.0.18", source = vmessLink("127.0.0.18")))
        dao.insert(KConfig(type = "ss", source = "ss://broken"))
        // The rows are in the on-disk svp.db file, which a new process would open.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("svp.db").exists())

        val main = AppHarness.launch()
        val local = keys(main).filter { it.isLocal }
        // Local keys appear in insertion order with the ids insert returned, and the broken row is
        // skipped.
        assertEquals(listOf(ss, vmess), local.map { it.dbId })
        // The ss row keeps its stored remark; the vmess row is found by the address inside its
        // link.
        assertEquals("kept", local[0].remark)
        assertEquals("127.0.0.18", local[1].address())
        assertEquals(View.GONE, row(main, local[0]).findViewById<View>(R.id.cloud).visibility)
    }
}

/**
 * URL-safe Base64 without padding, the form used for the user info of the ss links built below.
 */
private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

/**
 * Builds an ss link with method aes-256-gcm, password "pw-" plus the host, port 8388, a
 * URL-encoded obfs-local plugin query, and the name as fragment.
 */
private fun ssLink(host: String, name: String) =
    "ss://" + b64("aes-256-gcm:pw-$host") + "@$host:8388/?plugin=obfs-local%3Bobfs%3Dhttp#$name"

/**
 * A vmess link is standard Base64 of a JSON object whose address is the host and whose port is
 * 10086.
 */
private fun vmessLink(host: String) = "vmess://" + Base64.getEncoder().encodeToString(
    """{"v":"2","ps":"vm","add":"$host","port":"10086","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"tcp","type":"none","host":"","path":"","tls":""}""".toByteArray()
)

/**
 * Resolves a string resource with format arguments, so expected texts follow the app's resources.
 */
internal fun str(res: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(res, *args)

private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

/** Runs [act] and returns the text of the toast it leads to. */
private fun nextToast(act: () -> Unit): String {
    // Counts toasts rather than comparing the latest text, so a toast equal to an earlier one
    // still counts as new; waits until one more toast has been shown.
    val shown = ShadowToast.shownToastCount()
    act()
    AppHarness.waitFor { ShadowToast.shownToastCount() > shown }
    return ShadowToast.getTextOfLatestToast()
}

/**
 * Raw count query on the KConfig table through the DAO's database.
 */
private fun rowCount() = SvpDatabase.keyDao().__db.query("SELECT COUNT(*) FROM KConfig", null)
    .use { it.moveToFirst(); it.getInt(0) }

/** The stored row's source and remark, null when there is none. */
private fun stored(id: Long): List<String>? =
    SvpDatabase.keyDao().__db.query("SELECT source, remark FROM KConfig WHERE id = ?", arrayOf<Any?>(id))
        .use { if (it.moveToFirst()) listOf(it.getString(0), it.getString(1)) else null }

/**
 * Option texts in the bottom panel; blank children are dropped so pick sees only real choices.
 */
private fun options(panel: View): List<TextView> {
    val box = panel.findViewById<ViewGroup>(R.id.key_optional_container)
    return (0 until box.childCount).map { box.getChildAt(it) as TextView }.filter { it.text.isNotEmpty() }
}

/**
 * Clicks the first option whose text equals the given text; throws NoSuchElementException if none
 * matches.
 */
internal fun pick(panel: View, text: String) = options(panel).first { it.text.toString() == text }.performClick()

/**
 * Puts the text on the clipboard, then picks the import-from-clipboard option, which reads it.
 */
internal fun clipboardImport(main: MainActivity, text: String) {
    clipboard().setPrimaryClip(ClipData.newPlainText("key", text))
    main.findViewById<View>(R.id.import_config).performClick()
    pick(main.importBottomOptionalView, str(R.string.import_optional_copy))
}

/**
 * Opens the import options and picks the paste-a-link option, which shows importConfigView.
 */
private fun openPanel(main: MainActivity) {
    main.findViewById<View>(R.id.import_config).performClick()
    pick(main.importBottomOptionalView, str(R.string.import_optional_url))
}

/**
 * All keys in the list, local and server, without ad rows.
 */
private fun keys(main: MainActivity) = main.adapter.items.filter { it !is AdKey }

/**
 * Lays the list out tall enough to bind every row, then returns the row at the key's adapter
 * position; fails if the key is not in the list.
 */
private fun row(main: MainActivity, key: Key): View {
    main.listView.measure(0, 0)
    main.listView.layout(0, 0, 1080, 10000)
    return main.listView.findViewHolderForAdapterPosition(main.adapter.items.indexOf(key))!!.itemView
}

/** A list row tapped, then "key details" in the options it offers. */
internal fun openDetail(main: MainActivity, key: Key): KeyDetailActivity {
    // Tapping a row opens the options panel; the detail screen is the activity that choice starts.
    row(main, key).performClick()
    pick(main.importBottomOptionalView, str(R.string.got_key_detail))
    return AppHarness.start(main)
}

private fun header(a: KeyDetailActivity) = a.findViewById<TextView>(R.id.header_title).text.toString()

/**
 * Searches the detail screen's view tree depth-first for the item whose title equals the resource
 * text; the null assertion makes a missing item fail the test.
 */
internal fun item(a: KeyDetailActivity, titleRes: Int): KeyDetailItemView {
    val title = str(titleRes)
    fun find(v: View): KeyDetailItemView? = when (v) {
        is KeyDetailItemView -> v.takeIf { it.findViewById<TextView>(R.id.detail_title).text == title }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(a.findViewById(R.id.key_detail_root_container))!!
}

private fun content(v: KeyDetailItemView) = v.findViewById<TextView>(R.id.detail_content).text.toString()

/**
 * Types into the latest AlertDialog, presses its positive button and idles the main looper so the
 * dialog's callback has run before the caller checks anything.
 */
private fun typeIntoDialog(text: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    (shadowOf(dialog).view as EditText).setText(text)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Taps the item to open its input dialog, then enters the text.
 */
internal fun edit(a: KeyDetailActivity, titleRes: Int, text: String) {
    item(a, titleRes).performClick()
    typeIntoDialog(text)
}
