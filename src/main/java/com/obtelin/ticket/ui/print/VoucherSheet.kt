/*
 * Builds one self-contained HTML page of WiFi voucher cards from a list of tickets and returns it
 * as a string. render turns each ticket into a card fragment through card, which uses
 * credentialHtml, escape, encodeURLParameter and trimPrice. It then wraps the cards with a
 * stylesheet: the output of css(design), followed by optionCss(options). QR codes are not drawn
 * here. Each card holds an empty canvas carrying the login URL, and the inline script at the end
 * of the body draws a QR code into every such canvas with QRious. The object holds no state beyond
 * its color constants, so calls are independent.
 */
package com.obtelin.ticket.ui.print

import com.obtelin.ticket.domain.model.Ticket

/**
 * Génère la feuille HTML de tickets WiFi. Le QR code est rendu par QRious (script
 * inliné) et encode l'URL /login du portail hotspot.
 */
object VoucherSheet {

    /**
     * Palette interpolated into the CSS strings below, so changing a value recolors every design
     * that references it.
     */
    private const val INK = "#0f1b2d"
    private const val ACCENT = "#e11a56"
    private const val ACCENT2 = "#16a4c8"    // cyan (plan)
    private const val MUTED = "#6b7688"
    private const val GOLD = "#e7b53c"

    /**
     * qriousJs is pasted unescaped inside a script tag, so it must be plain script text. The
     * drawing script is placed after the sheet so that every canvas already exists when
     * querySelectorAll runs. Its try/catch means one failing canvas stays blank without stopping
     * the rest.
     */
    fun render(
        tickets: List<Ticket>,
        business: String,
        currency: String,
        dnsName: String,
        qriousJs: String,
        design: VoucherDesign,
        options: VoucherPrintOptions = VoucherPrintOptions(),
    ): String {
        // A blank or whitespace-only business name is replaced by the default, then used both in
        // the title and on each card, escaped in both places.
        val biz = business.ifBlank { "ObteLin" }
        // The list index becomes the 1-based "#n" shown in the footer of the TICKET and default
        // layouts, so the third ticket prints "#3". THERMAL cards don't show it.
        val cards = tickets.mapIndexed { i, t -> card(i, t, biz, currency, dnsName, design, options) }.joinToString("")

        return """
<!doctype html><html><head><meta charset="utf-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1"/>
<title>${escape(biz)} — Tickets WiFi</title>
<style>${css(design)}${optionCss(options)}</style>
<script>$qriousJs</script>
</head><body><div class="sheet">$cards</div>
<script>
document.querySelectorAll('canvas[data-qr]').forEach(function(c){
  try {
    new QRious({ element: c, value: c.getAttribute('data-qr'), size: 240, level: 'M',
      background: c.getAttribute('data-bg') || 'white', foreground: c.getAttribute('data-fg') || 'black' });
  } catch(e){}
});
</script>
</body></html>
        """.trimIndent()
    }

    /**
     * Shows one large CODE when the password is blank or equals the username, for example
     * "ab12"/"ab12". Otherwise it shows two smaller .code.sm blocks, one for the user and one for
     * the password.
     */
    private fun credentialHtml(t: Ticket): String {
        val single = t.password.isBlank() || t.password == t.username
        return if (single)
            """<div class="clabel">CODE</div><div class="code">${escape(t.username)}</div>"""
        else
            """<div class="clabel">UTILISATEUR</div><div class="code sm">${escape(t.username)}</div>""" +
                """<div class="clabel">MOT DE PASSE</div><div class="code sm">${escape(t.password)}</div>"""
    }

    private fun card(i: Int, t: Ticket, businessRaw: String, currency: String,
                     dnsNameRaw: String, design: VoucherDesign,
                     options: VoucherPrintOptions): String {
        val biz = escape(businessRaw)
        // Le DNS du ticket prime ; le réglage global n'est que secours.
        val effDns = t.hotspotDns.ifBlank { dnsNameRaw }
        // Escaped only for visible text; the URL below uses the raw value and escapes the whole
        // string afterwards.
        val dns = escape(effDns)
        // Query values are percent-encoded first, so "a b" becomes "a%20b". The full URL is then
        // HTML-escaped for the attribute, turning "&" into "&amp;". getAttribute returns the
        // decoded text, so QRious still encodes the plain URL.
        val loginUrl = escape("http://$effDns/login?username=${encodeURLParameter(t.username)}&password=${encodeURLParameter(t.password)}")
        val credential = credentialHtml(t)
        // A price of zero or below prints "GRATUIT". trimPrice turns 5.0 into "5" and 2.5 into
        // "2.5".
        val priceTxt = if (t.price > 0) "${trimPrice(t.price)} ${escape(currency)}" else "GRATUIT"
        // Only data-qr is set, so the script's fallback white background and black foreground
        // always apply. The 240 px drawing is scaled down by the .qr CSS size.
        val qr = """<canvas class="qr" data-qr="$loginUrl"></canvas>"""
        // The footer is cut to 120 characters before escaping, so the escaped HTML can be longer.
        // The A4 layout CSS hides .note, so the note only shows in THERMAL.
        val note = if (options.footer.isBlank()) "" else
            """<div class="note">${escape(options.footer.take(120))}</div>"""

        // THERMAL and TICKET have their own markup; every other design shares the head/body/foot
        // structure and differs only through its CSS variant.
        return when (design) {
            VoucherDesign.THERMAL ->
                """<div class="v"><div class="biz">$biz</div><div class="sub">TICKET WIFI</div>""" +
                    """<div class="plan">${escape(t.planName)}</div>$qr<div class="cred">$credential</div>""" +
                    """<div class="price">$priceTxt</div><div class="dash"></div>""" +
                    """<div class="foot">Connexion : $dns<br/>Scannez le QR ou saisissez le code</div>$note</div>"""
            VoucherDesign.TICKET ->
                """<div class="v"><div class="stub">$qr<div class="stubprice">$priceTxt</div></div>""" +
                    """<div class="main"><div class="biz">$biz</div><div class="plan">${escape(t.planName)}</div>""" +
                    """<div class="cred">$credential</div>""" +
                    """<div class="foot">Portail : $dns &nbsp;•&nbsp; #${i + 1}</div>$note</div></div>"""
            // Disposition par défaut, partagée par les autres designs
            else ->
                """<div class="v"><div class="head"><span class="biz">$biz</span><span class="tag">WIFI</span></div>""" +
                    """<div class="body"><div class="left">$qr<div class="scan">Scannez pour<br/>vous connecter</div></div>""" +
                    """<div class="right"><div class="plan">${escape(t.planName)}</div>""" +
                    """<div class="cred">$credential</div><div class="price">$priceTxt</div></div></div>""" +
                    """<div class="foot">Portail : $dns &nbsp;•&nbsp; #${i + 1}</div>$note</div>"""
        }
    }

    /**
     * The order of the four parts matters: at equal specificity later rules win. The variant
     * overrides base, the A4 layout overrides the variant for non-thermal designs, and the thermal
     * page rules come last.
     */
    private fun css(design: VoucherDesign): String {
        val base = """
*{box-sizing:border-box;margin:0;font-family:'Segoe UI',Roboto,Arial,Helvetica,sans-serif;-webkit-print-color-adjust:exact;print-color-adjust:exact}
body{background:#eef1f5;color:$INK}
.sheet{display:flex;flex-wrap:wrap;gap:10px;padding:10px;align-content:flex-start}
.v{background:#fff;border-radius:12px;overflow:hidden;page-break-inside:avoid;border:1px solid #d8dee7;
   box-shadow:0 1px 3px rgba(15,27,45,.12)}
.head{display:flex;justify-content:space-between;align-items:center;padding:8px 12px;
   background:linear-gradient(100deg,$ACCENT,#b3123f);color:#fff}
.biz{font-weight:800;font-size:14px;letter-spacing:.3px}
.tag{font-size:10px;font-weight:700;letter-spacing:2px;border:1px solid rgba(255,255,255,.6);border-radius:20px;padding:2px 8px}
.body{display:flex;gap:12px;padding:12px}
.left{display:flex;flex-direction:column;align-items:center;gap:4px}
.qr{width:118px;height:118px;display:block}
.scan{font-size:9px;color:$MUTED;text-align:center;line-height:1.2}
.right{flex:1;display:flex;flex-direction:column;justify-content:center;gap:4px}
.plan{font-size:13px;font-weight:700;color:$ACCENT2}
.clabel{font-size:9px;letter-spacing:1.5px;color:$MUTED;margin-top:2px}
.code{font-size:26px;font-weight:800;letter-spacing:2px;color:$INK;line-height:1.1}
.code.sm{font-size:18px;letter-spacing:1px}
.price{display:inline-block;margin-top:6px;background:$INK;color:#fff;font-weight:800;font-size:13px;
   padding:3px 12px;border-radius:20px;align-self:flex-start}
.foot{padding:6px 12px;font-size:9px;color:$MUTED;border-top:1px dashed #cfd6df;text-align:center}
"""

        val variant = when (design) {
            VoucherDesign.THERMAL -> """
.sheet{display:block;width:58mm;padding:2mm;background:#fff;gap:0}
.v{width:100%;border:0;border-radius:0;box-shadow:none;text-align:center;padding:3mm 0;
   border-bottom:2px dashed #333}
.biz{color:$INK;font-size:16px;font-weight:800;display:block}
.sub{font-size:10px;letter-spacing:3px;color:$MUTED;margin-top:1px}
.plan{font-size:12px;font-weight:700;color:$ACCENT2;margin:3px 0}
.qr{width:150px;height:150px;margin:4px auto}
.cred{margin:2px 0}
.clabel{font-size:9px;letter-spacing:1.5px;color:$MUTED}
.code{font-size:28px;font-weight:800;letter-spacing:3px}
.code.sm{font-size:18px}
.price{display:inline-block;margin:4px auto;background:$INK;color:#fff;font-weight:800;padding:3px 14px;border-radius:20px}
.dash{height:1px;border-top:1px dashed #bbb;margin:5px 12%}
.foot{border:0;font-size:10px;color:$INK;padding:2px}
"""
            // The 50% width and 140px stub minimum apply on screen only in principle: the A4
            // layout later resets .v to 37.5mm and .stub min-width to 0.
            VoucherDesign.TICKET -> """
.v{width:calc(50% - 10px);display:flex;padding:0;align-items:stretch}
.stub{background:linear-gradient(160deg,$ACCENT2,#0e7d9a);color:#fff;padding:12px 10px;display:flex;
   flex-direction:column;align-items:center;justify-content:center;gap:8px;border-right:2px dashed #fff;min-width:140px}
.stub .qr{width:118px;height:118px;background:#fff;padding:5px;border-radius:8px}
.stubprice{font-weight:800;font-size:14px;background:rgba(255,255,255,.18);padding:3px 10px;border-radius:20px}
.main{flex:1;padding:12px;display:flex;flex-direction:column;justify-content:center;gap:5px}
.main .biz{font-size:15px;color:$ACCENT}
.main .plan{font-size:13px;font-weight:700;color:$INK}
.main .foot{border:0;padding:4px 0 0 0;text-align:left}
"""
            // BUSINESS : bordure supérieure bleu nuit, code en monospace
            VoucherDesign.BUSINESS -> """
.v{border:1px solid #b6c5d7;border-top:4px solid #18344f}
.head{background:#edf3f8;color:#18344f}.tag{border-color:#18344f}
.plan{color:#18344f}.price{background:#18344f}.code{font-family:monospace}
"""
            // HOTEL : feuille ivoire, serif, filet cuivre
            VoucherDesign.HOTEL -> """
.v{background:#fffdf7;border:1px solid #c8ad76}
.head{background:#fffdf7;color:#5c482c;border-bottom:1px solid #c8ad76}
.biz{font-family:Georgia,serif;letter-spacing:1px}.tag{border-color:#ad8645;color:#70572f}
.plan{color:#70572f}.price{background:#70572f}.foot{border-color:#c8ad76}
"""
            // STUDIO : en-tête teal, QR à droite
            VoucherDesign.STUDIO -> """
.v{border:1px solid #b6dcd6}.head{background:#09594e;color:white}
.body{flex-direction:row-reverse}.plan{color:#09594e}.price{background:#e4f4ef;color:#09594e}
.code{font-family:monospace}.foot{background:#f0f8f5}
"""
            // ÉCO : cadre en pointillés, sobre et sans couleur
            VoucherDesign.ECO -> """
.v{border:1px dashed #555;border-radius:0}.head{background:white;color:black;border-bottom:1px solid #ddd}
.tag{border-color:#777}.plan,.code,.price,.foot{color:black}.price{background:white;padding:0}
.biz{font-size:12px}.scan{display:none}
"""
            // Variations de disposition (grande carte, compacte, minimal, premium)
            VoucherDesign.CARD -> ".v{width:calc(50% - 10px)}"
            // Grid sizes here, such as the one-third width, are overridden by the A4 layout; only
            // properties the layout leaves untouched, like .body padding, keep their effect.
            VoucherDesign.COMPACT -> ".v{width:calc(33.333% - 10px)}.qr{width:92px;height:92px}.code{font-size:20px}.biz{font-size:12px}.body{padding:9px;gap:9px}"
            // MINIMAL's 86px QR and 20px code are likewise replaced by the layout's 16mm and 13px;
            // its borders and colors survive.
            VoucherDesign.MINIMAL -> """
.v{width:calc(33.333% - 10px);border:1.5px solid #0f1b2d;border-radius:8px;box-shadow:none}
.head{background:#fff;color:#0f1b2d;border-bottom:1.5px solid #0f1b2d;padding:6px 10px}
.tag{border-color:#0f1b2d;color:#0f1b2d}
.qr{width:86px;height:86px}
.plan{color:#0f1b2d}
.price{background:#fff;color:#0f1b2d;border:1.5px solid #0f1b2d}
.body{padding:9px;gap:9px}
.code{font-size:20px}
"""
            // Dark gradient cards need light text, so every text class is recolored here.
            // Monochrome mode later forces them back to black on white with !important.
            VoucherDesign.PREMIUM -> """
.v{width:calc(50% - 10px);background:linear-gradient(150deg,#0f2036,#132a46 60%,#0c1a2c);border:1px solid #24405f}
.head{background:transparent;border-bottom:1px solid rgba(255,255,255,.12)}
.biz{color:#fff}
.tag{border-color:$GOLD;color:$GOLD}
.plan{color:$GOLD}
.scan{color:#9fb2c9}
.clabel{color:#8ea3bd}
.code{color:#fff}
.price{background:$GOLD;color:#12233b}
.foot{color:#8ea3bd;border-top:1px dashed rgba(255,255,255,.18)}
"""
        }

        // Feuille A4 multi-colonnes avec des tickets étroits.
        // THERMAL est déjà une largeur ticket dédiée : ses propres tailles priment
        // (sinon le cascade CSS écraserait la disposition rouleau).
        val layout = if (design == VoucherDesign.THERMAL) "" else """
@page{size:A4 portrait;margin:6mm}
body{background:#fff}
.sheet{width:198mm;gap:2mm;padding:0;margin:0 auto;align-content:flex-start}
.v{width:37.5mm;flex:none;break-inside:avoid;page-break-inside:avoid;box-shadow:none;border-radius:1.5mm;overflow:hidden}
.tag,.scan,.note{display:none}
.head{padding:1mm 1.5mm}
.biz{font-size:8px;letter-spacing:0}
.body{gap:1.5mm;padding:1.5mm;align-items:center;flex-direction:row}
.left{flex-shrink:0;gap:0}
.right,.main{min-width:0}
.right{gap:.5mm;justify-content:center}
.qr{width:16mm;height:16mm;background:#fff;padding:.5mm}
.plan{font-size:8px;line-height:1.1}
.clabel{font-size:6px;letter-spacing:.5px;margin:0}
.code{font-size:13px;letter-spacing:.5px;line-height:1.05}
.code.sm{font-size:10px;letter-spacing:.3px}
.price{font-size:8px;padding:1px 5px;margin-top:1px}
.foot{padding:.8mm 1.5mm;font-size:6px}
.biz,.plan,.code,.foot{overflow-wrap:anywhere}
.stub{min-width:0;padding:1.5mm;gap:1mm;border-right-width:1px}
.stub .qr{width:16mm;height:16mm}
.stubprice{font-size:8px;padding:1px 5px}
.main{padding:1.5mm;gap:.5mm}
.main .biz{font-size:9px}
@media print{body{background:#fff}.sheet{margin:0}.v{page-break-inside:avoid}}
"""

        // Roll output uses a 58mm-wide page with 2mm margins, leaving 58 − 2 − 2 = 54mm, which is
        // the width given to the sheet and each card. It overrides the variant's 58mm sheet. Each
        // card forces a page break except the last, so every ticket prints on its own slip.
        val thermal = if (design != VoucherDesign.THERMAL) "" else """
@page{size:58mm 110mm;margin:2mm}
.sheet{width:54mm;margin:0;padding:0}.v{width:54mm;break-after:page;border:0}
.v:last-child{break-after:auto}.qr{width:28mm;height:28mm}
"""

        // Because the layout block follows the variant, any variant rule with the same selector
        // (.v width, .qr size, .code font-size) loses on A4. To change A4 sizes, edit the layout
        // block.
        return base + variant + layout + thermal
    }

    // Options d'affichage : montage CSS par-dessus le design, sans modifier les styles de base.
    private fun optionCss(options: VoucherPrintOptions): String = buildString {
        // The rules use !important, so they win over every design rule regardless of order or
        // selector specificity.
        if (!options.showPrice) append(".price,.stubprice{display:none!important}")
        // Cut guides replace each card's border with a dashed square frame, whatever the design's
        // own border or radius.
        if (options.cutGuides) append(".v{border:1px dashed #555!important;border-radius:0!important}")
        // The ".v *" rule blackens every descendant's text and greys its borders, which also
        // covers the PREMIUM white and gold text.
        if (options.monochrome) append(
            ".v,.head,.stub,.price,.foot{background:white!important;color:black!important}" +
                ".v *{color:black!important;border-color:#777!important}"
        )
    }

    /**
     * "&" must be replaced first. Otherwise the "&" inside entities produced by later replacements
     * would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
     */
    private fun escape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    /**
     * Encodes the string's UTF-8 bytes, the Kotlin default for toByteArray. It keeps only ASCII
     * letters, digits and "-._~" as they are and writes every other byte as %XX in upper-case hex,
     * so "é" becomes "%C3%A9".
     */
    private fun encodeURLParameter(value: String): String {
        val sb = StringBuilder()
        for (b in value.toByteArray()) {
            // Byte is signed, so masking maps -61 to 195, which then prints as "C3" instead of a
            // negative hex value.
            val c = b.toInt() and 0xff
            // The three ranges are ASCII A–Z, a–z and 0–9.
            val unreserved = (c in 0x41..0x5A) || (c in 0x61..0x7A) || (c in 0x30..0x39)
                    || c in "-._~".map { it.code }
            if (unreserved) sb.append(c.toChar())
            else sb.append('%').append(c.toString(16).uppercase().padStart(2, '0'))
        }
        return sb.toString()
    }

    /**
     * Whole amounts drop the ".0" (12.0 gives "12"); fractional amounts use Double.toString (12.5
     * gives "12.5").
     */
    private fun trimPrice(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
}
