/*
 * Adapts a key lambda that takes index and item into the index-only form, looking the item up in
 * the captured list.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

private class RevealScreenIndexedKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
