/*
 * Minimal sequence helpers: map wraps the source lazily in TransformingSequence, while toList and
 * toMutableList drain it into an ArrayList.
 */
package c7

public fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    return TransformingSequence(this, transform)
}


public inline fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}


public fun <T> Sequence<T>.toList(): List<T> {
    return this.toMutableList().toList()
}


public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    return toCollection(ArrayList<T>())
}
