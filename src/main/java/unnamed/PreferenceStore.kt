/*
 * Keeps the app's settings in a preferences DataStore and gives typed access to them.
 * AppDataStore.get caches one store per file path, and DataStoreSource wraps each emission of that
 * store as PreferenceValues. The flow mappers turn those values into one typed value per kind. The
 * edit blocks change Preferences inside PreferenceEdits.edit, which wraps DataStore's edit
 * transaction. PositionStore starts such an edit for Java-style callers that hold a continuation.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import androidx.datastore.preferences.core.Preferences as StoredPreferences


/** The app's one preferences DataStore per settings file (DataStore allows one instance per file). */
class AppDataStore(@JvmField val delegate: DataStoreSource) {
    companion object {
        /**
         * This map is guarded by its own monitor in get. It is keyed by absolute path, so
         * different Context objects with the same files directory share one store.
         */
        private val stores = HashMap<String, AppDataStore>()

        @JvmStatic
        fun get(context: Context): AppDataStore = synchronized(stores) {
            val file = context.preferencesDataStoreFile("settings")
            // The factory runs only on a miss, and entries are never removed, so each path gets
            // one store for the life of the process.
            stores.getOrPut(file.absolutePath) { AppDataStore(DataStoreSource(PreferenceDataStoreFactory.create { file })) }
        }
    }
}

class DataStoreSource(@JvmField val store: DataStore<StoredPreferences>) {
    /**
     * The flow is cold: each collector subscribes to store.data anew and gets one PreferenceValues
     * per emission.
     */
    fun data(): Flow<PreferenceValues> = store.data.map { PreferenceValues(it) }
}

class PreferenceKey<T>(@JvmField val key: StoredPreferences.Key<T>)

object PreferenceKeys {
    @JvmField val THEME_MODE = PreferenceKey(stringPreferencesKey("theme_mode"))
    @JvmField val LANGUAGE = PreferenceKey(stringPreferencesKey("language"))
    @JvmField val ENABLED = PreferenceKey(booleanPreferencesKey("enabled"))
    @JvmField val FIRST_DISPLAY_FLAG = PreferenceKey(booleanPreferencesKey("first_display_flag"))
    @JvmField val SECOND_DISPLAY_FLAG = PreferenceKey(booleanPreferencesKey("second_display_flag"))
    @JvmField val THIRD_DISPLAY_FLAG = PreferenceKey(booleanPreferencesKey("third_display_flag"))
    @JvmField val SAVED_ENTRIES = PreferenceKey(stringPreferencesKey("saved_entries"))
    @JvmField val PENDING_KEYS = PreferenceKey(stringSetPreferencesKey("pending_keys"))
    @JvmField val DONE_KEYS = PreferenceKey(stringSetPreferencesKey("done_keys"))
    @JvmField val STORED_VALUE = PreferenceKey(stringPreferencesKey("stored_value"))
    @JvmField val POSITION = PreferenceKey(longPreferencesKey("position"))
}

open class PreferenceValues(@JvmField val values: StoredPreferences) {
    /**
     * Returns null when the key was never set, so each caller supplies its own default.
     */
    fun <T> valueOf(key: PreferenceKey<T>): T? = values[key.key]
}

/** The preferences being edited inside PreferenceEdits.edit. */
class Preferences(@JvmField val edits: MutablePreferences) : PreferenceValues(edits) {
    /**
     * Reads the mutable edits, so a value set earlier in the same block is seen here.
     */
    operator fun <T> get(key: PreferenceKey<T>): T? = edits[key.key]
    operator fun <T> set(key: PreferenceKey<T>, value: T) { edits[key.key] = value }
}

object PreferenceEdits {
    /** [block] is a `suspend (Preferences) -> Any?`: an edit block of this file or UriOperationContinuation 12. */
    @JvmStatic
    suspend fun edit(store: AppDataStore, block: Any) {
        // The block runs inside DataStore's edit, so its changes are written together, or not at
        // all if it throws.
        @Suppress("UNCHECKED_CAST")
        val edit = block as suspend (Preferences) -> Any?
        store.delegate.store.edit { edit(Preferences(it)) }
    }
}

data class DisplayOptions(val first: Boolean, val second: Boolean, val third: Boolean) {
    companion object {
        /**
         * Unset flags take defaults: the first two default to false and the third to true. For
         * example, an empty store gives DisplayOptions(false, false, true).
         */
        fun of(p: PreferenceValues) = DisplayOptions(
            p.valueOf(PreferenceKeys.FIRST_DISPLAY_FLAG) ?: false,
            p.valueOf(PreferenceKeys.SECOND_DISPLAY_FLAG) ?: false,
            p.valueOf(PreferenceKeys.THIRD_DISPLAY_FLAG) ?: true
        )
    }
}

/** Kinds: 1 theme mode, 2 language, 3 enabled, 4 display options, 5 pending keys, 6 done keys, 7 stored value. */
class PreferenceFlowMapper(private val data: Flow<PreferenceValues>, private val kind: Int) : Flow<Any?> {
    /**
     * Each emission maps to the value for this kind, with defaults for unset keys: kind 1 gives
     * "SYSTEM" and kind 3 gives true. Any kind outside 1 to 6 reads the stored value, which can be
     * null.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = data.map { p ->
        when (kind) {
            1 -> p.valueOf(PreferenceKeys.THEME_MODE) ?: "SYSTEM"
            2 -> p.valueOf(PreferenceKeys.LANGUAGE) ?: "system"
            3 -> p.valueOf(PreferenceKeys.ENABLED) ?: true
            4 -> DisplayOptions.of(p)
            5 -> p.valueOf(PreferenceKeys.PENDING_KEYS) ?: emptySet<String>()
            6 -> p.valueOf(PreferenceKeys.DONE_KEYS) ?: emptySet<String>()
            else -> p.valueOf(PreferenceKeys.STORED_VALUE)
        }
    }.collect(collector)
}

/** The saved dictionary entries, decoded by the repository (kind 3). */
class RepositoryFlowMapper(private val data: Flow<PreferenceValues>, private val repository: Repository, kind: Int) : Flow<List<PageEntry>> {
    /**
     * Each emission decodes the whole saved string again. An unset preference reaches decodeList
     * as null.
     */
    override suspend fun collect(collector: FlowCollector<List<PageEntry>>) =
        data.map { repository.decodeList(it.valueOf(PreferenceKeys.SAVED_ENTRIES)) }.collect(collector)
}

/**
 * Treats an unset set as empty, so callers can add to it or remove from it without null checks.
 */
private fun Preferences.keySet(key: PreferenceKey<Set<String>>) = this[key] ?: emptySet()

/** Kind 2 appends [value] (an entry) to the saved entries; kind 3 adds the keys in [value] to the pending keys. */
class EditBlock(private val repository: Repository, private val value: Any?, completion: Any?, private val kind: Int) : suspend (Preferences) -> Unit {
    override suspend fun invoke(prefs: Preferences) {
        // Any kind other than 2 takes the pending-keys branch.
        if (kind == 2) {
            // Decodes the whole list, appends the entry and re-encodes the list. An entry already
            // present is therefore appended again, not merged.
            val entries = repository.decodeList(prefs[PreferenceKeys.SAVED_ENTRIES]) + value as PageEntry
            // Requires the repository's callbacks to be a JsonCodec; otherwise the cast throws.
            prefs[PreferenceKeys.SAVED_ENTRIES] = (repository.callbacks as JsonCodec).encode(ListOfSerializer(PageEntry.serializer(), 0), entries)
        } else {
            // Keys are stored through toString. The set union drops any key that is already
            // pending.
            prefs[PreferenceKeys.PENDING_KEYS] = prefs.keySet(PreferenceKeys.PENDING_KEYS) + (value as Set<*>).map { it.toString() }
        }
    }
}

/** Kind 0 deletes the preference named [key]; 1 forgets the file [key]; 2 moves [key] from pending to done. */
class KeyEditBlock(private val key: String, completion: Any?, private val kind: Int) : suspend (Preferences) -> Unit {
    override suspend fun invoke(prefs: Preferences) {
        // Removes only a string key with this name; a key of another type with the same name
        // stays.
        if (kind == 0) {
            prefs.edits.remove(stringPreferencesKey(key))
            return
        }
        // Kinds 1 and 2 both drop the key from pending. For example, with pending {a,b}, done {c}
        // and key a, kind 1 leaves done {c} and kind 2 gives done {a,c}.
        prefs[PreferenceKeys.PENDING_KEYS] = prefs.keySet(PreferenceKeys.PENDING_KEYS) - key
        val done = prefs.keySet(PreferenceKeys.DONE_KEYS)
        prefs[PreferenceKeys.DONE_KEYS] = if (kind == 1) done - key else done + key
    }
}

/** (key, value) sets the flag [key]; (value, key) stores the value as the string preference [key]. */
class FlagEditBlock private constructor(private val key: String, private val value: Boolean, private val asString: Boolean) : suspend (Preferences) -> Unit {
    /**
     * Argument order alone picks the storage: ("x", true, c) writes a boolean, while (true, "x",
     * c) writes the string "true".
     */
    constructor(key: String, value: Boolean, completion: Any?) : this(key, value, false)
    constructor(value: Boolean, key: String, completion: Any?) : this(key, value, true)

    override suspend fun invoke(prefs: Preferences) {
        if (asString) prefs.edits[stringPreferencesKey(key)] = value.toString()
        else prefs.edits[booleanPreferencesKey(key)] = value
    }
}

class ToggleEditBlock(private val enabled: Boolean, completion: Any?) : suspend (Preferences) -> Unit {
    /**
     * Writes the enabled flag that kind 3 of PreferenceFlowMapper reads, replacing its default of
     * true.
     */
    override suspend fun invoke(prefs: Preferences) {
        prefs[PreferenceKeys.ENABLED] = enabled
    }
}

object PositionStore {
    /** Stores the packed position; called Java-style, returns COROUTINE_SUSPENDED or Unit. */
    @JvmStatic
    fun commit(writer: AppDataStore, packedOffset: Long, completion: Continuation<Any?>): Any? {
        // Builds a fresh edit block on each call. startCoroutineUninterceptedOrReturn then runs
        // save on the caller's thread without a dispatcher and resumes completion only if the edit
        // suspended.
        val put: suspend (Preferences) -> Unit = { it[PreferenceKeys.POSITION] = packedOffset }
        val save: suspend () -> Unit = { PreferenceEdits.edit(writer, put) }
        return save.startCoroutineUninterceptedOrReturn(completion)
    }
}
