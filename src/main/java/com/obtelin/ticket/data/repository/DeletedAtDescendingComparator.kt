/*
 * Orders deleted routers by deletion time, newest first.
 */
package com.obtelin.ticket.data.repository

internal class DeletedAtDescendingComparator : Comparator<RouterRepository.DeletedRouter> {
    /**
     * The arguments are swapped, so a deletedAtEpochMs of 200 sorts before 100.
     */
    override fun compare(left: RouterRepository.DeletedRouter, right: RouterRepository.DeletedRouter): Int =
        compareValues(right.deletedAtEpochMs, left.deletedAtEpochMs)

}
