/*
 * Passes an extracted article between Android components by writing the whole object into the
 * parcel as one JSON string and parsing it back later.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import json.JsonUtils

/** An article as the reader scripts extracted it from its page; [Payload.document] goes to the reader page as it is. */
class ReaderDocument : Parcelable {
    var payload: Payload? = null

    class Payload {
        var document: Map<String, Any?>? = null
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(JsonUtils.mapper.toJson(this))

    companion object CREATOR : Parcelable.Creator<ReaderDocument> {
        // Reads the single string that writeToParcel wrote, so the two must stay in step. Naming
        // the companion CREATOR gives the static CREATOR field that Android looks up.
        override fun createFromParcel(source: Parcel): ReaderDocument = JsonUtils.mapper.fromJson(source.readString(), ReaderDocument::class.java)

        override fun newArray(size: Int) = arrayOfNulls<ReaderDocument>(size)
    }
}
