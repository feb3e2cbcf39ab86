/*
 * Models one entry of a RouterOS file listing. Directory status, parent path, base name, extension
 * and text status are all derived from the type string and the slash-separated full name.
 * Companion helpers turn size strings into byte counts and byte counts into short labels with
 * French units.
 */
package com.obtelin.ticket.data.files

/** Entrée de la liste des fichiers d'un routeur RouterOS. */
data class RouterFile(
    val id: String,
    val name: String,
    val type: String,
    val size: Long,
    val created: String,
) {
    /** Vrai pour les dossiers ; les "disks" sont traités comme des dossiers. */
    val isDir: Boolean get() = type == "directory" || type == "disk"

    /** Chemin parent : tout ce qui précède le dernier `/`, ou "" à la racine. */
    val parent: String get() = name.substringBeforeLast('/', "")

    /** Nom à afficher (sans le chemin parent). */
    val baseName: String get() = name.substringAfterLast('/')

    /** Extension en minuscules, sans le point. */
    val extension: String get() = baseName.substringAfterLast('.', "").lowercase()

    /** Vrai pour les fichiers dont l'extension est reconnue comme texte. */
    val isText: Boolean
        get() = !isDir && extension in TEXT

    companion object {
        /**
         * Compared with the lowercased text after the last dot, so for a multi-dot name only the
         * final segment counts: "a.auto.rsc" gives "rsc".
         */
        val TEXT: Set<String> = setOf(
            "html", "htm", "css", "js", "txt", "rsc", "json", "svg", "xml", "md", "csv",
            "conf", "log", "auto.rsc",
        )

        /**
         * "45" → 45, "45 KiB" → 46 080. Accepte un nombre d'octets brut ou une
         * taille suffixée B/KiB/MiB/GiB ; 0 si la valeur est illisible.
         */
        fun parseSize(raw: String?): Long {
            // Removing spaces turns "45 KiB" into "45KiB" for the regex; null becomes an empty
            // string, which falls through to 0.
            val s = (raw?.trim() ?: "").replace(" ", "")
            // A plain integer returns at once, so "45" gives 45 without the regex.
            s.toLongOrNull()?.let { return it }
            // The unit must match exactly, case included, so "45kib" or "45KB" returns 0.
            val m = Regex("""^([\d.]+)(B|KiB|MiB|GiB)$""").find(s) ?: return 0L
            // The pattern [\d.]+ accepts "1.2.3", but the parse fails there and returns 0.
            val n = m.groupValues[1].toDoubleOrNull() ?: return 0L
            val mult = when (m.groupValues[2]) {
                "B" -> 1.0; "KiB" -> 1024.0; "MiB" -> 1024.0 * 1024; "GiB" -> 1024.0 * 1024 * 1024
                else -> 1.0
            }
            // The conversion to Long truncates toward zero: "1.5KiB" gives 1536, and "0.5B" gives
            // 0.
            return (n * mult).toLong()
        }

        /** 432 → "432 o" ; 8420 → "8.2 Ko" ; 1234567 → "1.1 Mo". */
        fun human(bytes: Long): String = when {
            // Whole tenths are computed in integers and then divided by 10.0, which truncates
            // rather than rounds: 1234567 × 10 / 1048576 = 11, so "1.1 Mo". There is no larger
            // unit, so 2 GiB shows as "2048.0 Mo".
            bytes >= 1024 * 1024 -> "${(bytes * 10 / (1024 * 1024)) / 10.0} Mo"
            // 8420 × 10 / 1024 = 82 in integer division, so "8.2 Ko"; exactly 1024 gives "1.0 Ko".
            bytes >= 1024 -> "${(bytes * 10 / 1024) / 10.0} Ko"
            else -> "$bytes o"
        }
    }
}
