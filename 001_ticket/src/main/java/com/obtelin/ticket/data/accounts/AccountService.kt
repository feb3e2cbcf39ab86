package com.obtelin.ticket.data.accounts

// Préfixe des comptes.
const val ACC_PREFIX = "acc-"

// Marqueur commun des comptes.
const val ACC_MARK = "compte@hotspot.example"
