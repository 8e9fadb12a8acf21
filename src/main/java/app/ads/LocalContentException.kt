/*
 * Runtime exception for failures while loading local content; its ErrorType holds a short code for
 * a GPS or server timeout or error.
 */
package app.ads

class LocalContentException(
  val errorType: ErrorType,
  val throwable: Throwable?) : RuntimeException(throwable) {

  enum class ErrorType(val errorString: String) {
    LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
    LOCATION_RETRIEVAL_ERROR("client_gps_error"),
    LOCAL_TOPIC_ERROR("server_error"),
    LOCAL_TOPIC_TIMEOUT("server_timeout")
  }
}
