/*
 * Holds the shared "paginator" logger, which Java code sees as the class PaginatorHolder.
 */
@file:JvmName("PaginatorHolder")

package flipboard.gui.section

import app.ads.FlipLogger

val paginatorLog: FlipLogger = FlipLogger.getOrCreate("paginator")
