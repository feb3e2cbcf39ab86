/*
 * Closed set of four device kinds; valueOf accepts only these exact names.
 */
package com.obtelin.ticket.domain.model

enum class DeviceType {
    ANTENNA,
    ROUTER,
    SWITCH,
    CLIENT
}
