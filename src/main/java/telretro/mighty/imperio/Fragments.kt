package telretro.mighty.imperio

import androidx.fragment.app.Fragment

/** The nav graph's Mods destination. */
class FragmentMods : Fragment()

/** The nav graph's Favorites destination. */
class FragmentFavorites : Fragment()
