/*
 * Supplies ViewModelGlobal instances, built over the given asset manager and favourites database,
 * to a ViewModelProvider.
 */
package telretro.mighty.imperio

import android.content.res.AssetManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import telretro.mighty.imperio.data.source.local.ModsFavoritesDb

class ViewModelFactory(
    private val assets: AssetManager,
    private val modsFavoritesDb: ModsFavoritesDb
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and the cast is unchecked, so ViewModelGlobal is returned whatever
     * class is asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ViewModelGlobal(assets, modsFavoritesDb) as T
}
