package json

import java.io.Closeable

/** Values read one at a time from a stream; closing it closes the stream. */
interface JsonIterator<T> : Iterator<T>, Closeable
