/*
 * Maps the two magazine visibility values to the strings public and private, for both Gson and
 * toString.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
