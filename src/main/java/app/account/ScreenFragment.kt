package app.account

import androidx.fragment.app.Fragment

/** The base of the app's screens that are fragments. */
abstract class ScreenFragment : Fragment()
