/*
 * Maps RouterOS API replies, which arrive as rows of string key-value maps from Session.talk or
 * Session.readBatch, into the app's domain models, and sends the write commands for hotspot users
 * and the router clock. Each helper takes an already opened Session and issues one or more
 * commands on it. Missing or non-numeric fields fall back to empty strings, zero or false rather
 * than failing. Optional reads are wrapped so that a rejected command yields an empty list, while
 * the main command of each read lets its error propagate. Clock setup tries alternative parameter
 * sets in order and stops at the first one the router accepts.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.SystemResource
import java.util.concurrent.CancellationException

/**
 * Cliente MikroTik que habla con RouterOS mediante su API.
 *
 * Esta clase se encarga de cada operación (leer interfaces, descubrir equipos,
 * sistema, hotspot, borrar usuarios, reloj) sobre una [Session] ya abierta.
 *
 * Escritura del reloj: la zona horaria y el NTP se configuran con comandos
 * separados (`/system/clock/set` y `/system/ntp/client/set`). Se prueban varias
 * formas y la primera que RouterOS acepta gana ([setClock]).
 */
class RouterOsApiClient : MikrotikClient {

    private companion object

    /**
     * Sends both prints as one batch, so lists[0] is the resource reply and lists[1] the identity
     * reply, in the order they are passed. Each result is unwrapped with getOrThrow, so a failure
     * in either aborts the read. An empty reply gives an empty map, so the identity name defaults
     * to "MikroTik" and every number defaults to 0.
     */
    private fun readSystemResource(s: Session): SystemResource {
        val lists = s.readBatch(
            listOf(
                listOf(
                    "/system/resource/print",
                    "=.proplist=version,board-name,uptime,cpu-load,free-memory,total-memory,free-hdd-space,total-hdd-space",
                ),
                listOf("/system/identity/print", "=.proplist=name"),
            ),
        )
        val first = lists[0].getOrThrow().firstOrNull().orEmpty()
        val identity = lists[1].getOrThrow().firstOrNull().orEmpty()
        return SystemResource(
            identityName = identity["name"] ?: "MikroTik",
            version = first["version"].orEmpty(),
            boardName = first["board-name"].orEmpty(),
            uptime = first["uptime"].orEmpty(),
            cpuLoad = first["cpu-load"]?.toIntOrNull() ?: 0,
            freeMemory = first["free-memory"]?.toLongOrNull() ?: 0,
            totalMemory = first["total-memory"]?.toLongOrNull() ?: 0,
            freeHdd = first["free-hdd-space"]?.toLongOrNull() ?: 0,
            totalHdd = first["total-hdd-space"]?.toLongOrNull() ?: 0,
        )
    }

    /**
     * The .proplist limits the reply to the fields read below. Byte counters that are absent or
     * not numeric become 0.
     */
    private fun readActiveUsers(s: Session): List<HotspotActiveUser> =
        s.talk(
            listOf(
                "/ip/hotspot/active/print",
                "=.proplist=.id,user,address,mac-address,uptime,bytes-in,bytes-out",
            ),
        ).map {
            HotspotActiveUser(
                id = it[".id"].orEmpty(),
                user = it["user"].orEmpty(),
                address = it["address"].orEmpty(),
                macAddress = it["mac-address"].orEmpty(),
                uptime = it["uptime"].orEmpty(),
                bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0,
                bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0,
            )
        }

    /**
     * The id is the .id value taken from readActiveUsers, passed unchanged into the =.id= word.
     */
    private fun removeActiveUser(id: String, s: Session) {
        s.talk(listOf("/ip/hotspot/active/remove", "=.id=$id"))
    }

    private fun readHotspotUsers(s: Session): List<HotspotUserInfo> =
        s.talk(
            listOf(
                "/ip/hotspot/user/print",
                "=.proplist=.id,name,profile,disabled,comment,uptime,bytes-in,bytes-out",
            ),
        ).map {
            // disabled is true only for the exact string "true"; any other value, or a missing
            // field, reads as enabled.
            HotspotUserInfo(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                profile = it["profile"].orEmpty(),
                disabled = it["disabled"].orEmpty() == "true",
                comment = it["comment"].orEmpty(),
                uptime = it["uptime"].orEmpty(),
                bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0,
                bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0,
            )
        }

    /**
     * The command is sent with yes/no here, while the prints report true/false, which is what
     * readHotspotUsers compares against.
     */
    private fun setUserDisabled(id: String, disabled: Boolean, s: Session) {
        s.talk(
            listOf("/ip/hotspot/user/set", "=.id=$id", "=disabled=${if (disabled) "yes" else "no"}"),
        )
    }

    private fun removeUser(id: String, s: Session) {
        s.talk(listOf("/ip/hotspot/user/remove", "=.id=$id"))
    }

    /**
     * Each of the three sources is read on its own. A failing command yields an empty list, so the
     * remaining results still reach mergeNetDevices.
     */
    private fun discoverDevices(
        client: RouterOsApiClient,
        s: Session,
    ): List<Map<String, String>> {
        val neighbors = client.runCatching { s.talk(listOf("/ip/neighbor/print")) }.getOrElse { emptyList() }
        val arp = client.runCatching { s.talk(listOf("/ip/arp/print")) }.getOrElse { emptyList() }
        val leases = client.runCatching { s.talk(listOf("/ip/dhcp-server/lease/print")) }.getOrElse { emptyList() }
        return mergeNetDevices(neighbors, arp, leases)
    }

    /**
     * Prints every field. Rows without a name are dropped after mapping, and running or disabled
     * are true only for the exact string "true".
     */
    private fun readInterfaces(s: Session): List<NetInterface> =
        s.talk(listOf("/interface/print"))
            .map { row ->
                NetInterface(
                    name = row["name"].orEmpty(),
                    type = row["type"].orEmpty(),
                    running = row["running"] == "true",
                    disabled = row["disabled"] == "true",
                )
            }
            .filter { it.name.isNotBlank() }

    private fun readHotspotServers(s: Session): List<Map<String, String>> {
        val servers = s.talk(listOf("/ip/hotspot/print"))
        // The profile list is optional, so any failure gives an empty list. CancellationException
        // is rethrown first so that cancellation is not swallowed. A failure of the server print
        // above still propagates.
        val profiles = try {
            s.talk(listOf("/ip/hotspot/profile/print"))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            emptyList()
        }
        return mapHotspotServers(servers, profiles)
    }

    /**
     * Counts rows with a non-blank time field as replies. Example: three rows with times plus a
     * summary row without one gives 3. If no row has a time, the highest received counter is used
     * instead, so received values 0, 1, 2 give 2. With no such field at all, the result is 0.
     */
    private fun pingReceivedCount(address: String, count: Int, s: Session): Int {
        val rows = s.talk(listOf("/ping", "=address=$address", "=count=$count"))
        val replyCount = rows.count { !it["time"].isNullOrBlank() }
        return when {
            replyCount > 0 -> replyCount
            else -> rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0
        }
    }

    /**
     * Sends the same ping command as pingReceivedCount and leaves the parsing to parsePingRows,
     * together with the requested address and count.
     */
    private fun pingStats(address: String, count: Int, s: Session): PingStats {
        val rows = s.talk(listOf("/ping", "=address=$address", "=count=$count"))
        return parsePingRows(address, count, rows)
    }

    private fun setClock(
        client: RouterOsApiClient,
        timezone: String,
        ntpServers: String,
        s: Session,
    ) {
        // — Zona horaria —
        // Primero con autodetect desactivado para que el nombre mande; si
        // RouterOS lo rechaza, sólo con el nombre de zona.
        client.runCatching {
            // If this fails, the fallback below runs. A failure there propagates out of setClock,
            // and the NTP step is then skipped.
            s.talk(listOf("/system/clock/set", "=time-zone-autodetect=no", "=time-zone-name=$timezone"))
        }.onFailure {
            s.talk(listOf("/system/clock/set", "=time-zone-name=$timezone"))
        }

        // — NTP —
        // Primero `servers`; si falla, `server-dns-names` en modo unicast;
        // por último, servidores NTP fijos.
        client.runCatching {
            // Three attempts are made in order, and only a failure of the last one escapes. The
            // last attempt uses two fixed addresses rather than ntpServers.
            s.talk(listOf("/system/ntp/client/set", "=enabled=yes", "=servers=$ntpServers"))
        }.onFailure {
            client.runCatching {
                s.talk(
                    listOf(
                        "/system/ntp/client/set",
                        "=enabled=yes",
                        "=mode=unicast",
                        "=server-dns-names=$ntpServers",
                    ),
                )
            }.onFailure {
                s.talk(
                    listOf(
                        "/system/ntp/client/set",
                        "=enabled=yes",
                        "=mode=unicast",
                        "=primary-ntp=162.159.200.1",
                        "=secondary-ntp=216.239.35.0",
                    ),
                )
            }
        }
    }

}
