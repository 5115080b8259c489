package studio.elraria.khaterehbazi.tv.ui.screens

// Key of the item at `index`, computed from its position and the item itself.
internal class RoundItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
