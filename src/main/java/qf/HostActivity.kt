package qf

import ef.ToolbarState

/** An activity that hosts fragments under its toolbar. */
interface HostActivity {
    fun getToolbarState(): ToolbarState
}
