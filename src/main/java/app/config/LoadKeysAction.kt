/*
 * Runs a raw query that reads every KConfig row through the DAO's database handle and turns each
 * row into a KConfig. It then rebuilds KeyManager's configs and keys lists from those rows and
 * sets loaded. Last, it hands a copy of keys to the callback on a background thread. The class is
 * itself a no-argument function, so it can be passed wherever a plain action is expected.
 */
package app.config

import app.prefs.KeyParser
import app.prefs.ThreadExecutor
import com.manager.vp.database.SvpDatabase
import com.manager.vp.model.Key
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow

import java.util.ArrayList

internal class LoadKeysAction(private val callback: (List<Key>) -> Unit) : () -> Unit {

    override fun invoke() {
        val dao = SvpDatabase.keyDao()
        val sql = "SELECT * FROM KConfig"
        // The query has zero bind arguments. It is released in the finally block together with the
        // cursor, so both are freed even if reading a column throws.
        val sqlQuery = RoomSQLiteQuery.acquire(sql, 0)
        // Fails at once if called inside a suspending Room transaction, where a blocking query is
        // not allowed.
        dao.__db.assertNotSuspendingTransaction()
        val _cursor = dao.__db.query(sqlQuery, null)
        val _result: ArrayList<KConfig>
        try {
            val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfType = getColumnIndexOrThrow(_cursor, "type")
            val _cursorIndexOfName = getColumnIndexOrThrow(_cursor, "name")
            val _cursorIndexOfRemark = getColumnIndexOrThrow(_cursor, "remark")
            val _cursorIndexOfSource = getColumnIndexOrThrow(_cursor, "source")
            val _cursorIndexOfExtra = getColumnIndexOrThrow(_cursor, "extra")
            // Sized from the cursor's row count, so the list does not have to grow while rows are
            // added.
            _result = ArrayList<KConfig>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item: KConfig
                val _tmpId: Long = _cursor.getLong(_cursorIndexOfId)
                val _tmpType: String = _cursor.getString(_cursorIndexOfType)
                val _tmpName: String = _cursor.getString(_cursorIndexOfName)
                val _tmpRemark: String = _cursor.getString(_cursorIndexOfRemark)
                val _tmpSource: String = _cursor.getString(_cursorIndexOfSource)
                val _tmpExtra: String = _cursor.getString(_cursorIndexOfExtra)
                _item = KConfig(_tmpId, _tmpType, _tmpName, _tmpRemark, _tmpSource, _tmpExtra)
                _result.add(_item)
            }
        } finally {
            _cursor.close()
            sqlQuery.release()
        }
        // Every row goes into configs, but only rows whose source parses become keys, so the two
        // lists can differ in length. Both are rebuilt, so a second queued load adds no copies.
        KeyManager.configs.clear()
        KeyManager.keys.clear()
        for (_config in _result.toList()) {
            KeyManager.configs.add(_config)
            val _key = KeyParser.parseKey(_config.source)
            if (_key != null) {
                // The row's stored name and remark replace whatever the parser read from the
                // source, and dbId links the key back to its row.
                _key.name = _config.name
                _key.isLocal = true
                _key.dbId = _config.id
                _key.remark = _config.remark
                KeyManager.keys.add(_key)
            }
        }
        KeyManager.loaded = true
        // The callback gets a snapshot, so later changes to KeyManager.keys do not affect the list
        // it was given.
        ThreadExecutor.runInBackground { callback(KeyManager.keys.toList()) }
    }
}
