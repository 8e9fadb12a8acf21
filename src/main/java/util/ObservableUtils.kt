package util

import android.content.SharedPreferences
import io.reactivex.rxjava3.core.Observable as Observable3
import io.reactivex.rxjava3.schedulers.Schedulers as Schedulers3

object ObservableUtils {

    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable3<T>): Observable3<T> = observable.subscribeOn(Schedulers3.io())

    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)
}
