/*
 * Names four tunnel states: off, connecting, on and error.
 */
package uk.zenmetia.app.vpn

enum class Phase { OFF, CONNECTING, ON, ERROR }
