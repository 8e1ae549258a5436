/*
 * Copies a collection into an array while allowing the element count seen by its iterator to
 * differ from its reported size. Both functions start from the reported size, grow by about half
 * when more elements arrive, and trim or mark the end when fewer do. toArray always allocates,
 * sharing one empty array for empty input. toArrayFilled fills the caller's array when it is large
 * enough and otherwise allocates one with the same component type.
 */
package unnamed

import java.util.Arrays

/**
 * A shared zero-length array, returned whenever the collection yields nothing.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var i = 0
            while (true) {
                result[i] = iterator.next()
                if (++i >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the iterator yields more elements than reported, grow by about half
                    var newSize = (i * 3 + 1).ushr(1)
                    if (newSize <= i) {
                        // handling overflow cases
                        if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // Fewer elements than reported, e.g. a size of 5 but only 3 yielded, gives a
                    // copy of length 3.
                    return Arrays.copyOf(result, i)
                }
            }
        }
    }
    return EMPTY_ARRAY
}

fun toArrayFilled(
    collection: Collection<*>,
    array: Array<Any?>?
): Array<Any?> {
    // A null array throws even when the collection is empty.
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        // clear the first element
        if (array.isNotEmpty()) array[0] = null
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            @Suppress("UNCHECKED_CAST")
            var result: Array<Any?> =
                    if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            var i = 0
            while (true) {
                result[i] = iterator.next()
                if (++i >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the iterator yields more elements than reported, grow by about half
                    var newSize = (i * 3 + 1).ushr(1)
                    if (newSize <= i) {
                        // handling overflow cases
                        if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // mark the end of the elements in the given array
                    if (result === array) {
                        array[i] = null
                        return array
                    }
                    return Arrays.copyOf(result, i)
                }
            }
        }
        // clear the first element
        if (array.isNotEmpty()) array[0] = null
    }

    return array
}
