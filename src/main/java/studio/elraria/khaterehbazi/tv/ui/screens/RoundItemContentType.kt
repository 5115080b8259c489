package studio.elraria.khaterehbazi.tv.ui.screens

// Content type of the item at `index`: all items share the same (null) type.
internal class RoundItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup fails on an out-of-range index, as key and span do.
        items[index]
        return null
    }
}
