/*
 * Manages L2TP accounts as router rows under /ppp/secret through RouterOps, and ends live sessions
 * listed under /ppp/active. Only addL2tpUser returns a Result; the other methods raise failures
 * through getOrThrow.
 */
package com.obtelin.ticket.data.security

import java.security.SecureRandom

// L2TP user handling: adding, enabling or disabling, removing and kicking
// users through the router.
class VpnService(private val ops: RouterOps) {

  suspend fun addL2tpUser(name: String, password: String = ""): Result<Pair<String, String>> =
    runCatching {
      val n = name.trim()
      // Trimmed names must be 2 to 40 letters, digits, dots, underscores, at signs or hyphens; the
      // exception becomes a failed Result through runCatching.
      if (!Regex("^[A-Za-z0-9._@-]{2,40}$").matches(n)) {
        throw IllegalArgumentException("identifiant : lettres, chiffres, . _ - @")
      }
      val existing = ops.rows("/ppp/secret")
      // Compared with each row's name, so "bob" and "Bob" count as different users.
      require(existing.none { it["name"] == n }) { "« $n » existe déjà" }
      val pw = if (password.isBlank()) random(10) else password
      // A generated password is always 10 characters, so only a supplied one can fail here.
      require(pw.length >= 6) { "mot de passe : 6 caractères minimum" }
      val item = mapOf(
        "name" to n,
        "password" to pw,
        "service" to "l2tp",
        "profile" to MT_PPP_PROFILE,
        "comment" to CMT,
      )
      ops.add("/ppp/secret", item).getOrThrow()
      // Returning the password lets the caller show a generated one.
      n to pw
    }

  suspend fun setL2tpUserDisabled(id: String, disabled: Boolean) {
    ops.set("/ppp/secret", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
  }

  suspend fun removeL2tpUser(id: String) {
    ops.remove("/ppp/secret", id).getOrThrow()
  }

  // Removes every active session of the user; removal failures are ignored.
  suspend fun kickL2tp(name: String) {
    val active = ops.rows("/ppp/active")
    val sessions = active.filter { it["name"] == name }
    for (s in sessions) {
      val id = s[".id"]
      if (id != null) ops.remove("/ppp/active", id)
    }
  }


  companion object {
    const val MT_PPP_PROFILE = "jpc-vpn"

    const val CMT = "jpc-vpn:l2tp"

    private val secureRandom = SecureRandom()

    fun random(len: Int): String {
      // I, O, i, l, o, 0 and 1 are left out, giving 55 characters.
      val charset = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"
      val chars = charset.toList()
      val sb = StringBuilder()
      var i = 0
      while (i < len) {
        sb.append(chars[secureRandom.nextInt(chars.size)])
        i++
      }
      return sb.toString()
    }

  }

}
