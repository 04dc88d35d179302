/*
 * Checks the start screen under Robolectric. The activity that Harness opens loads its page from
 * the app assets through its WebView client. The JavaScript bridge object is then called directly
 * for its info JSON, for pairing, for switching and removing profiles, and for the permission
 * request. The harness is expected to start with one profile named Stub, with audio permission
 * granted and SMS not.
 */
package com.ixrozo.app

import android.Manifest
import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.server
import com.ixrozo.app.Harness.web
import ixrozo.stub.request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @Test fun pairingLinkOpensThePageAddsAndManagesProfiles() {
        val a = Harness.open().get()
        val w = web(a)
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", shadowOf(w).lastLoadedUrl)
        val page = shadowOf(w).webViewClient.shouldInterceptRequest(w, request(shadowOf(w).lastLoadedUrl, tap = false))!!
        assertTrue(page.data.readBytes().decodeToString().contains("function onEvent"))
        // The client serves appassets addresses itself, while a foreign host such as example.org
        // gives null and leaves the load to the WebView.
        assertEquals(null, shadowOf(w).webViewClient.shouldInterceptRequest(w, request("https://example.org/x", tap = false)))

        val b = bridge(a)
        var info = JSONObject(b.info())
        assertEquals("Stub", info.getJSONArray("profiles").getJSONObject(0).getString("name"))
        assertTrue(info.getJSONObject("perms").getBoolean("RECORD_AUDIO"))
        assertFalse(info.getJSONObject("perms").getBoolean("SEND_SMS"))
        assertTrue(info.getJSONObject("service").has("state"))

        assertFalse(b.pair("ixrozo://pair?u=http://localhost/x&k=0123456789abcdef0"))
        assertTrue(b.pair(server.link("Second", server.chatOnlyUrl)))
        // The refused link added nothing, so the harness profile plus Second make the two counted
        // below, and useProfile(0) makes active report 0.
        b.useProfile(0)
        info = JSONObject(b.info())
        assertEquals(2, info.getJSONArray("profiles").length())
        assertEquals(0, info.getInt("active"))
        b.removeProfile(1)
        assertEquals(1, JSONObject(b.info()).getJSONArray("profiles").length())

        b.askPermissions()
        Harness.until { shadowOf(a).lastRequestedPermission != null }
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.SEND_SMS))
    }
}
