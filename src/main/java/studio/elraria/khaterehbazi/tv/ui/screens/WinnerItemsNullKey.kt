/*
 * Stateless singleton function that returns null for every argument, including null.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

private object WinnerItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
