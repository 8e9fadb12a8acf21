package app.rx

/** [reactive.AdIdResult], under the package the topic header imports it from. */
typealias AdIdResult<T> = reactive.AdIdResult<T>
