/*
 * Turns a per-item content-type lambda into the index-based form by reading the item from the
 * captured list.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

private class ScoreboardItemsContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
