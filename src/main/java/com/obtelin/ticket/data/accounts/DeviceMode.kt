/*
 * Names the ways an account's device limit is applied, each with a French display label.
 */
package com.obtelin.ticket.data.accounts

enum class DeviceMode(val label: String) {
    SIMULTANEOUS("En même temps"),       // la limite = nombre total d'appareils connectés ensemble
    FIRST("Verrouillé sur ses premiers appareils"),
    LIST("Appareils précis (adresses MAC)"),
}
