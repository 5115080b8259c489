/*
 * Digit schemes a number can be shown in: Farsi or Latin.
 */
package studio.elraria.khaterehbazi.tv.i18n

enum class Digits { Fa, Latn }
