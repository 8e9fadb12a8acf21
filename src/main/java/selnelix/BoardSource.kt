/*
 * Holds one section's display data for the source picker; only selected changes after
 * construction.
 */
package selnelix

import flipboard.model.Image

class BoardSource(val remoteId: String,
                  val title: String,
                  val subtitle: String?,
                  val image: Image?,
                  val rounded: Boolean,
                  var selected: Boolean = false)
