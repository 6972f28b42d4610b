/*
 * Runs the curtain activity under Robolectric and checks its nav bar, its shared view model and
 * database, and how it exports a mod asset and hands it to the game. The export tests fake the
 * game's install, the storage grant and the SDK level. They then read back the intents that were
 * started and the files that were written.
 */
package telretro.mighty.imperio

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper.getMainLooper
import android.view.View
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import telretro.mighty.imperio.data.source.local.ModsFavoritesDb
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CurtainTest {
    /**
     * The tests read this asset from the africa folder and expect it under the same name in the
     * mods folder.
     */
    private val mod = "africa.mcpack"
    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(curtain::class.java).setup().get()
    private val nav get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    /**
     * Expected bar() output with Mods selected: the Mods button has the rectangle background and
     * its icon is visible, while Favorites has the empty background and its icon is invisible.
     */
    private val modsOn = listOf(R.drawable.artsam_nav_bar_rectangle, View.VISIBLE, R.drawable.artsam_nav_bar_bg_empty, View.INVISIBLE)

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static cache, and Robolectric gives each test new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    private fun view(id: Int) = activity.findViewById<View>(id)!!
    private fun screen() = nav.currentDestination!!.id
    /**
     * Reports each view's background resource id, or its visibility when it has no background, in
     * the same order as modsOn.
     */
    private fun bar() = listOf(R.id.nav_bar_btn_mods, R.id.siv_icon_mods, R.id.nav_bar_btn_favorites, R.id.siv_icon_favorites)
        .map { view(it).run { background?.let { shadowOf(it).createdFromResId } ?: visibility } }

    /**
     * Registers a package named by game_pack_name so that the activity sees the game as installed.
     */
    private fun gameInstalled() = shadowOf(activity.packageManager)
        .installPackage(PackageInfo().apply { packageName = activity.getString(R.string.game_pack_name) })

    private fun exported(name: String = mod) = File(activity.getExternalFilesDir("mods"), name)

    /**
     * Checks that the next started intent views the exported file's FileProvider uri with the
     * game's type, a read grant and a new task.
     */
    private fun assertImported(name: String) = shadowOf(activity).nextStartedActivity.run {
        assertEquals(Intent.ACTION_VIEW, action)
        assertEquals("content://telretro.mighty.imperio.fileprovider/mods/$name", data.toString())
        assertEquals("com.mojang.minecraftpe", type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, flags)
    }

    @Test
    fun startShowsModsWithTheNavBar() {
        assertEquals(R.id.fragmentMods, screen())
        assertEquals(modsOn, bar())
        // The frame is hidden first so that the check proves showNavBar makes it visible again.
        view(R.id.frame_nav_bar).visibility = View.GONE
        activity.showNavBar()
        assertEquals(View.VISIBLE, view(R.id.frame_nav_bar).visibility)
    }

    @Test
    fun navBarSwitchesScreensOncePerTap() {
        view(R.id.nav_bar_btn_favorites).performClick()
        // A second tap on the current tab must not push another entry, so the previous entry is
        // still Mods.
        view(R.id.nav_bar_btn_favorites).performClick()
        assertEquals(R.id.fragmentFavorites, screen())
        assertEquals(R.id.fragmentMods, nav.previousBackStackEntry!!.destination.id)
        // With Favorites selected the pairs swap, so modsOn's last two states come first.
        assertEquals(modsOn.drop(2) + modsOn.take(2), bar())
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(modsOn, bar())
        view(R.id.nav_bar_btn_mods).performClick()
        view(R.id.nav_bar_btn_favorites).performClick()
        view(R.id.nav_bar_btn_mods).performClick()
        assertEquals(R.id.fragmentMods, screen())
        assertEquals(modsOn, bar())
    }

    @Test
    fun viewModelAndDbAreOnePerActivityAndApp() {
        // The activity's view model is the one its ViewModelProvider keeps, and that view model
        // holds the app-wide database instance.
        assertSame(ViewModelProvider(activity)[ViewModelGlobal::class.java], activity.getGlViewModel())
        assertSame(ModsFavoritesDb.getTheInstance(activity.application), activity.getGlViewModel().modsFavoritesDb)
    }

    @Test
    fun exportCopiesTheAssetAndOpensItInTheGame() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        gameInstalled()
        activity.exportModOrRequestPermission(mod)
        assertArrayEquals(activity.assets.open("africa/$mod").readBytes(), exported().readBytes())
        assertImported(mod)
        // A missing asset writes no file, yet the import intent is still started for its name.
        activity.exportModOrRequestPermission("none")
        assertFalse(exported("none").exists())
        assertImported("none")
    }

    @Test
    fun exportWithoutTheGameOpensItsStorePage() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Without gameInstalled, the export falls back to the game's store page.
        activity.exportModOrRequestPermission(mod)
        assertEquals("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe",
            shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun permissionIsRequestedBeforeAndroid13AndItsGrantExports() {
        gameInstalled()
        activity.exportModOrRequestPermission(mod) // Android 13 never grants it, and the mods folder needs none
        assertImported(mod)
        exported().delete()
        // Pretends to run on API 32, so the permission request path is taken.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        activity.exportModOrRequestPermission(mod)
        assertFalse(exported().exists())
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // 0 is PERMISSION_GRANTED, and the grant completes the pending export.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue(exported().exists())
        assertImported(mod)
    }

    @Test
    fun deniedOrCancelledPermissionGoesUpAfter200ms() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        // -1 is a denial and an empty array is a cancelled request, and both must lead back to
        // Mods without exporting.
        for (results in listOf(intArrayOf(-1), intArrayOf())) {
            nav.navigate(R.id.fragmentFavorites)
            activity.exportModOrRequestPermission(mod)
            activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(WRITE_EXTERNAL_STORAGE), results)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150))
            assertEquals(R.id.fragmentFavorites, screen())
            // At 150 ms the screen is still Favorites, and by 210 ms it has gone back to Mods.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60))
            assertEquals(R.id.fragmentMods, screen())
            assertFalse(exported().exists())
        }
    }
}
