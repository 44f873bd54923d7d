/*
 * Holds an error's name, code and description, each of which may be null.
 */
package app.error

data class DigitalShopGeneralError(
    val name: String?,
    val code: Int?,
    val description: String?
)
