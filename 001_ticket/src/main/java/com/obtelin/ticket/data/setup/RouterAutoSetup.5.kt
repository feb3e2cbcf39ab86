/*
 * Runs a router's automatic setup as twelve named steps in a fixed order, each passed through
 * applyStepsRun with the same step list, `only` filter, shared link-down flag, link-loss callback
 * and progress callback. Holders created here are shared between steps: wanOut is given to the wan
 * step and later read by nat, perf and security, and lan is given to bridge and later read by lan
 * and hotspot. Because of this the calls must keep their order.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

object RouterAutoSetup {

    /** Run the ordered setup steps, returning the step list. */
    suspend fun applySteps(
        client: MikrotikClient, a: Audit, o: Options,
        onUpdate: (List<Step>) -> Unit = {},
        only: Set<String>? = null,
        /** Called by a step that lost the link to the router. */
        onLinkLost: (suspend () -> Boolean)? = null,
    ): List<Step> {
        // The plan is built before any step runs, and a snapshot is reported at once so a listener
        // sees every step up front.
        val steps = plan(a, o).toMutableList()
        // One flag is shared by every step run, so a lost link seen by one step is visible to the
        // ones after it.
        val linkDown = Ref.BooleanRef()
        onUpdate(steps.toList())

        // The WAN port is whatever the user picked; fall back to Audit discovery
        // only if it is unset.
        val wan = o.wan ?: a.wan ?: "ether1"
        val wanOut = Ref.ObjectRef<String>()
        wanOut.element = wan

        // 1 identity
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "identity", identityStep(o, a, client))
        // 2 clock
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "clock", clockStep(a, o, client))
        // 3 wan
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "wan", wanStep(client, o, wan, a, wanOut))
        // 4 dns
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "dns", dnsStep(o, a, client))
        // 5 nat
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "nat", natStep(client, wanOut))
        // 6 perf
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "perf", perfStep(client, a, o, wan, wanOut))
        // 7 bridge
        val lan = Ref.ObjectRef<String?>()
        // The holder starts at the audited bridge and is read by the lan and hotspot steps after
        // the bridge step.
        lan.element = a.lanBridge
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "bridge", bridgeStep(lan, o, client, a, wan))
        // 8 lan
        // Gateway IP: the audited LAN address without its prefix, else the configured gateway.
        val gatewayIp = a.lanAddress?.substringBefore('/') ?: o.gateway.trim()
        val (defStart, defEnd) = defaultPool(gatewayIp)
        // A blank or invalid pool bound falls back to the default pool for the gateway.
        val poolStart = o.poolStart.trim().takeIf { isValidIp(it) } ?: defStart
        val poolEnd = o.poolEnd.trim().takeIf { isValidIp(it) } ?: defEnd
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "lan", lanStep(lan, gatewayIp, client, poolStart, poolEnd, o))
        // 9 hotspot
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "hotspot", hotspotStep(a, client, lan, gatewayIp, o, poolStart, poolEnd))
        // 10 wireless
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "wifi", wifiStep(o, client, a))
        // 11 security
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "security", securityStep(o, client, wanOut))
        // 12 backup
        applyStepsRun(steps, only, linkDown, onLinkLost, onUpdate, "backup", backupStep(client))

        // A copy is returned, so later changes to the working list do not reach the caller.
        return steps.toList()
    }

}
