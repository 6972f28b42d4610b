/*
 * Inflates the main activity layout and looks up the nav bar's views once, so callers get them as
 * typed fields. inflate is the only way to create the binding, and a missing id throws while it is
 * being built.
 */
package telretro.mighty.imperio.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import telretro.mighty.imperio.R

/** Binds res/layout/artsam_activity_main.xml by hand: no binding generator runs in this build. */
class ArtsamActivityMainBinding private constructor(val root: View) {
    val frameNavBar: FrameLayout = root.findViewById(R.id.frame_nav_bar)!!
    val navBar = NavBar(root.findViewById(R.id.nav_bar)!!)

    /**
     * Searches for its four views only inside the nav_bar view, not the whole layout.
     */
    class NavBar(root: View) {
        val navBarBtnMods: LinearLayout = root.findViewById(R.id.nav_bar_btn_mods)!!
        val navBarBtnFavorites: LinearLayout = root.findViewById(R.id.nav_bar_btn_favorites)!!
        val sivIconMods: ImageView = root.findViewById(R.id.siv_icon_mods)!!
        val sivIconFavorites: ImageView = root.findViewById(R.id.siv_icon_favorites)!!
    }

    companion object {
        /**
         * With a null parent the inflated root is not attached to anything, so the caller has to
         * add it, for example with setContentView.
         */
        fun inflate(inflater: LayoutInflater) =
            ArtsamActivityMainBinding(inflater.inflate(R.layout.artsam_activity_main, null, false))
    }
}
