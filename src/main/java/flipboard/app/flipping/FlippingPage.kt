package flipboard.app.flipping

import android.graphics.Bitmap

/** A page as drawn for flipping: a picture of its view. */
class FlippingPage(val bitmap: Bitmap)
