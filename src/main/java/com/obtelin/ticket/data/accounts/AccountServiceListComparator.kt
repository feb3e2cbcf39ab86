/*
 * Both names are lowercased before comparing, so names differing only in case compare as equal and
 * return zero.
 */
package com.obtelin.ticket.data.accounts

// Trie les comptes par nom, par ordre croissant, sans tenir compte de la casse.
class AccountServiceListComparator : Comparator<NamedAccount> {
    override fun compare(o1: NamedAccount, o2: NamedAccount): Int = compareValues(o1.name.lowercase(), o2.name.lowercase())
}
