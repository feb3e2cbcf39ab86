/*
 * Rebinds the enrollment URL in a command to the configured API base, extracts that one URL, and
 * checks a downloaded script before it runs. enrollmentDownloadUrl normalizes first, so its origin
 * check compares against the same trimmed base.
 */
package com.obtelin.ticket.data.cloud

fun normalizeVpsEnrollmentCommand(command: String, apiBaseUrl: String): String {
    val baseUrl = apiBaseUrl.trim().trimEnd('/')
    require(
        (baseUrl.startsWith("https://") || baseUrl.startsWith("http://"))
            && baseUrl.none { it in "\"\n\r\$\\" },
    ) { "Adresse API serveur invalide" }

    val urlPattern =
        Regex("""url="[^"]*/enroll/([a-f0-9]{24})/(v[67])"""")
    // Without a match the command is returned unchanged, and only the first match is rewritten.
    val match = urlPattern.find(command) ?: return command
    return command.replaceRange(
        match.range,
        "url=\"$baseUrl/enroll/${match.groupValues[1]}/${match.groupValues[2]}\"",
    )
}

fun enrollmentDownloadUrl(command: String, apiBaseUrl: String): String {
    val normalized = normalizeVpsEnrollmentCommand(command, apiBaseUrl)
    val matches = Regex("""url="([^"]+/enroll/[a-f0-9]{24}/v[67])"""")
        .findAll(normalized)
        .toList()
    // Zero or several url= entries are rejected.
    require(matches.size == 1) { "Commande d’enrôlement absente ou ambiguë." }
    val url = matches.single().groupValues[1]
    val apiBase = apiBaseUrl.trim().trimEnd('/')
    require(url.startsWith("$apiBase/enroll/")) { "Origine d’enrôlement invalide." }
    return url
}

fun validateEnrollmentScript(script: String, automaticFailover: Boolean = true): String {
    require(
        script.length in 100..262_144 &&
            script.trimStart().startsWith("# obtelin") &&
            script.contains("obtelin: installation terminee") &&
            '\u0000' !in script,
    ) { "Le serveur n’a pas renvoyé un script ObteLin complet. Aucune installation locale lancée." }
    // Without automatic failover, the script must not install a scheduler.
    require(
        automaticFailover || !Regex("""/system(?:/|\s+)scheduler""").containsMatchIn(script),
    ) { "Le serveur doit être mis à jour pour installer le VPN sans planificateur. Aucune installation locale lancée." }
    return script
}
