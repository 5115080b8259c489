/*
 * Turns a per-item key lambda into the index-based form by looking up the item at that index.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

private class ScoreboardItemsKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
