/*
 * Runs WidgetSnapshotStore on the app context after writing a session for user-1 and installation
 * consent, then configures it with the same owner and session epoch. Every test snapshot matches
 * those and, by default, the config's current revision. The tests cover the stale-base check on
 * publish, what invalidation does to reads and writes, and which image file names are accepted.
 */
package com.melvolor.android.widget

import com.melvolor.android.AppTest
import com.melvolor.android.session.SessionRecord
import com.melvolor.android.session.SharedSessionStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetSnapshotStoreTest : AppTest() {
    private val store by lazy {
        val sessions = SharedSessionStore.get(context)
        sessions.coordinator.save(SessionRecord("access", "refresh", "user-1", 0, "epoch"))
        sessions.preferences.edit().putBoolean("installationConsent", true).commit()
        WidgetSnapshotStore(context).apply {
            configure(JSONObject().put("schemaVersion", 1).put("ownerUserId", "user-1").put("sessionEpoch", "epoch")
                .put("latitude", 0.0).put("longitude", 0.0))
        }
    }

    /**
     * The revision is read when the snapshot is built, so passing an older one builds a snapshot
     * for a stale config.
     */
    private fun snapshot(id: String, revision: Int = store.config()!!.getInt("revision")) = JSONObject().put("schemaVersion", 1)
        .put("snapshotId", id).put("ownerUserId", "user-1").put("sessionEpoch", "epoch").put("configRevision", revision)
        .put("items", JSONArray().put(JSONObject().put("itemId", "item-1")))

    @Test
    fun aPublishBuiltOnAnOlderSnapshotLosesTheRace() {
        val config = store.config()!!
        // The last argument is the base the publish was built on: after one publish, 0 is stale
        // and 1 succeeds, and the older snapshot stays readable by id.
        assertTrue(store.publish(snapshot("a"), config, 0))
        assertFalse(store.publish(snapshot("b"), config, 0))
        assertTrue(store.publish(snapshot("b"), config, 1))
        assertEquals("b", store.snapshot()!!.getString("snapshotId"))
        assertEquals("a", store.snapshot("a")!!.getString("snapshotId"))
        assertNull(store.snapshot("unknown"))
    }

    @Test
    fun invalidationKeepsSnapshotsVisibleButRefusesPublishesStartedBeforeIt() {
        val before = store.config()!!
        assertTrue(store.publish(snapshot("a"), before, 0))
        store.invalidate()
        assertEquals("a", store.snapshot()!!.getString("snapshotId"))
        // A publish that carries the pre-invalidation config and revision is refused, even with
        // the current base of 1.
        assertFalse(store.publish(snapshot("b", before.getInt("revision")), before, 1))
        store.invalidateItems(listOf("item-1"))
        // Dropping an item that the current snapshot holds hides that snapshot.
        assertNull(store.snapshot())
    }

    @Test
    fun imagePathsAreSingleNamesOfPngOrJpgFiles() {
        assertEquals(store.root.path + "/a_B-1.png", store.imagePath("a_B-1.png")!!.path)
        assertTrue(store.imagePath("photo.jpg") != null)
        // The rejected name doubles as the failure message.
        listOf("a.gif", "../a.png", "a/b.png", ".png", "a.png.json").forEach { assertNull(it, store.imagePath(it)) }
    }
}
