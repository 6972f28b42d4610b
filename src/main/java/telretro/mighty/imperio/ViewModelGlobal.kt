/*
 * Holds the asset manager and favourites database so that screens can share them through one view
 * model.
 */
package telretro.mighty.imperio

import android.content.res.AssetManager
import androidx.lifecycle.ViewModel
import telretro.mighty.imperio.data.source.local.ModsFavoritesDb

class ViewModelGlobal(val assets: AssetManager, val modsFavoritesDb: ModsFavoritesDb) : ViewModel()
