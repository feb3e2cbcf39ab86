package com.obtelin.ticket.platform

/** Sons joués par l'application. */
enum class JpSound { Success, Error, Print, Tap, RadarSweep, RadarPing, NewRouter }
