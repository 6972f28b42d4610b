/*
 * Hosts the mods and favorites screens behind a two-button nav bar, and copies a chosen mod from
 * the bundled assets into the app's external "mods" folder before opening it in the game. onCreate
 * builds the view model from the asset manager and favorites database, then wires the navigation
 * controller and both buttons. activeFragment is shared by the destination listener and onClick:
 * it decides which navigation action a tap may run and which button is highlighted. Fragments call
 * exportModOrRequestPermission, which either exports at once or saves the name in pendingFileName
 * and asks for write permission.
 */
package telretro.mighty.imperio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import telretro.mighty.imperio.data.source.local.ModsFavoritesDb
import telretro.mighty.imperio.databinding.ArtsamActivityMainBinding

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class curtain : 
    AppCompatActivity(), View.OnClickListener {

    /**
     * Set in onCreate, so reading it earlier throws because it is lateinit.
     */
    private lateinit var binding: ArtsamActivityMainBinding
    private lateinit var viewModelGlobal: ViewModelGlobal
    private lateinit var navController: NavController
    private val TAG = "MainActivity"
    /**
     * Keeps the requested name through a permission dialog so that onRequestPermissionsResult can
     * resume the export.
     */
    private var pendingFileName: String = ""


    /**
     * Lets onClick tell which navigation action is valid from the current screen. The destination
     * listener keeps it in step with the shown screen.
     */
    private var activeFragment = ActivateFragment.MODS
    /**
     * Declared as a field initializer because the Activity Result API requires registration before
     * the activity is started. Its callback only logs the outcome.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.i("Permission: ", "Granted")
        } else {
            Log.i("Permission: ", "Denied")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding has to exist before setContentView and before changeActiveBtn touches the
        // nav bar views.
        binding = ArtsamActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Initializing view model

        viewModelGlobal = ViewModelProvider(
            this,
            ViewModelFactory(assets, ModsFavoritesDb.getTheInstance(this))
        )[ViewModelGlobal::class.java]
        // Initializing navigationController
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The as-cast throws if the view with this id is not a NavHostFragment.
        navController = navHostFragment.navController
        // The active button follows the screen shown, also after system back or recreation.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            activeFragment = if (destination.id == R.id.fragmentFavorites) ActivateFragment.FAVORITES else ActivateFragment.MODS
            changeActiveBtn(activeFragment)
        }

        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        binding.navBar.navBarBtnMods.setOnClickListener(this)
        binding.navBar.navBarBtnFavorites.setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        with(view) {
            // A null view gives a null id, so no branch matches.
            when (this?.id) {
                R.id.nav_bar_btn_favorites -> {
                    Log.d(TAG, "onClick btn_favorites $activeFragment")
                    // A tap on the button that is already active does nothing, so the same screen
                    // is not opened again.
                    if (activeFragment == ActivateFragment.MODS) {
                        changeActiveBtn(ActivateFragment.FAVORITES)
                        // After this navigation the destination listener runs and sets the same
                        // highlight again.
                        navController.navigate(R.id.action_fragmentMods_to_fragmentFavorites)
                        activeFragment = ActivateFragment.FAVORITES
                        Log.d(TAG, "opened $activeFragment")
                    }
                }

                R.id.nav_bar_btn_mods -> {
                    Log.d(TAG, "onClick btn_mods $activeFragment")
                    if (activeFragment == ActivateFragment.FAVORITES) {
                        changeActiveBtn(ActivateFragment.MODS)
                        navController.navigate(R.id.action_fragmentFavorites_to_fragmentMods)
                        activeFragment = ActivateFragment.MODS
                        Log.d(TAG, "opened $activeFragment")
                    }

                }
            }
        }
    }

    /**
     * The chosen button gets the rectangle background and a visible icon, while the other gets the
     * empty background. Its icon is INVISIBLE rather than GONE, so it keeps its space and the bar
     * does not shift.
     */
    private fun changeActiveBtn(activateFragment: ActivateFragment) {
        when (activateFragment) {
            ActivateFragment.MODS -> {
                with(binding.navBar) {
                    navBarBtnMods.background = ContextCompat.getDrawable(
                        this@curtain,
                        R.drawable.artsam_nav_bar_rectangle
                    )
                    sivIconMods.visibility = View.VISIBLE

                    navBarBtnFavorites.background =
                        ContextCompat.getDrawable(this@curtain, R.drawable.artsam_nav_bar_bg_empty)
                    sivIconFavorites.visibility = View.INVISIBLE
                }
            }

            ActivateFragment.FAVORITES -> {
                with(binding.navBar) {
                    navBarBtnFavorites.background = ContextCompat.getDrawable(
                        this@curtain,
                        R.drawable.artsam_nav_bar_rectangle
                    )
                    sivIconFavorites.visibility = View.VISIBLE

                    navBarBtnMods.background = ContextCompat.getDrawable(
                        this@curtain,
                        R.drawable.artsam_nav_bar_bg_empty
                    )
                    sivIconMods.visibility = View.INVISIBLE
                }
            }
        }
    }


    enum class ActivateFragment {
        MODS, FAVORITES
    }

    /**
     * Only shows the nav bar frame. Nothing in this activity hides it.
     */
    fun showNavBar() {
        binding.frameNavBar.visibility = View.VISIBLE
    }

    /**
     * Hands fragments the view model created in onCreate.
     */
    fun getGlViewModel(): ViewModelGlobal {
        return try {
            viewModelGlobal
        } catch (e: Exception) {
            e.printStackTrace()
            viewModelGlobal
        }
    }

    fun exportModOrRequestPermission(fileName: String) {
        // Android 13 never grants this permission, and the app's own mods folder needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            exportModFile(fileName)
        } else {
            // Saved before the request so the result handler knows which file to export.
            pendingFileName = fileName
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * The copy must run first because importModToMcrft points the intent at the copied file. An
     * exception from either step ends the export with no message.
     */
    private fun exportModFile(fileName: String) {
        try {
            exportFileToPhoneMemory(fileName)
            importModToMcrft(fileName)
        } catch (e: Exception) {

        }
    }


    private fun exportFileToPhoneMemory(fileName: String) {
        Log.d(TAG, "Try to export")
        try {
            // The target is the app-specific external folder "mods", and the source is the asset
            // at "africa/<fileName>" under the same name.
            val file = File(getExternalFilesDir("mods"), fileName)
            val inputStream = resources.assets.open("africa/$fileName")
            // The whole asset is read into memory and then written in one call. Both streams are
            // closed by use.
            val byteArray = inputStream.use { it.readBytes() }
            FileOutputStream(file).use { outputStream ->
                outputStream.write(byteArray)
            }

        } catch (e: Exception) {
            // A failed copy is only printed here, so exportModFile still goes on to
            // importModToMcrft.
            e.printStackTrace()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is cancelled, is treated as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportModFile(pendingFileName)
        } else {
            // On denial, the code waits 200 ms and then leaves the current screen with navigateUp.
            lifecycleScope.launch {
                delay(200)
                navController.navigateUp()
            }
        }
    }

    private fun importModToMcrft(fileName: String) {
        // The same ACTION_VIEW intent serves both the open-in-game path and the store-page path.
        val intent = Intent(Intent.ACTION_VIEW)
        if (gameIsInstalled()) {
            intent.run {
                // The read grant lets the receiving app open the content URI, and NEW_TASK starts
                // it in its own task.
                flags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                val file = File(getExternalFilesDir("mods"), fileName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val uri = FileProvider.getUriForFile(
                        this@curtain,
                        "telretro.mighty.imperio.fileprovider",
                        file
                    )
                    // The MIME type passed here is the game's package name string from resources.
                    setDataAndType(uri, getString(R.string.game_pack_name))
                } else {
                    // Older devices get a custom-scheme URI that carries only the file name.
                    data = Uri.parse("minecraft://?=import=$fileName")
                }
            }
            startActivity(intent)
        } else {
            // When the game is missing, the intent opens its store page instead.
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")
            startActivity(intent)
        }
    }

    private fun gameIsInstalled(): Boolean {
        return try {
            // getPackageInfo throws when the package is not found, and the catch turns that into
            // false.
            packageManager.getPackageInfo(getString(R.string.game_pack_name), PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

}
