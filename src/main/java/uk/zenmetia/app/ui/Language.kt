/*
 * Holds a language's code, tag and native strings as one value.
 */
package uk.zenmetia.app.ui

class Language(val code: String, val tag: String, val native: String)
