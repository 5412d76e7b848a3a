/*
 * Fixed set of icon identifiers; each constant carries no data.
 */
package uk.zenmetia.app.ui

enum class SetIcon { APPS, ACCESS, JOURNAL, THEME, PALETTE, SHAPE, PHOTO, REMOVE, LANG, PERSON, EXIT }
