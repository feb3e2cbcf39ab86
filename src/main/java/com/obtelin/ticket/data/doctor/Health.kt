package com.obtelin.ticket.data.doctor

/**
 * Le médecin ne se contente pas d'un vert/rouge : un constat peut être juste
 * « à surveiller » (encombrement 82 %, vieille promesse P2P…) sans être une panne.
 */
enum class Health { OK, WARN, BAD, INFO }
