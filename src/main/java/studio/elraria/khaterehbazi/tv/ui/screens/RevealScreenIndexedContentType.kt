/*
 * Maps a grid index to a content type: it reads the item at that index, so a bad index throws, and
 * always returns null.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

private class RevealScreenIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
