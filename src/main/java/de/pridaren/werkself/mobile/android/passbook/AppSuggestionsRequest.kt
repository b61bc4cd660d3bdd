/*
 * Fetches the wallet app suggestions JSON from the given host over HTTPS using Basic
 * authentication. Each invoke opens a new connection and builds both authentication arguments by
 * passing fixed strings through a PreddleCanter created from the app id resource. It then parses
 * the whole response body as one JSONObject. Network and parse exceptions reach the caller.
 */
package de.pridaren.werkself.mobile.android.passbook

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.util.basicAuthentication

import java.io.InputStreamReader
import java.net.URL

import org.json.JSONObject

class AppSuggestionsRequest(host: String) {
    private val url = URL("https://$host/assets/walletappsuggestions.json")

    operator fun invoke(): JSONObject {
        val packageName = Bayer04Application.INSTANCE.getString(R.string.app_id)
        val preddleCanter = PreddleCanter(packageName)
        val connection = url.openConnection()
        connection.basicAuthentication(
            preddleCanter.cant(
            "11272a032751451c1743273f5d393e113d352b2a2b185f631c08133f26121a38213b0702413c4605"
        ), preddleCanter.cant(
            "7b2e032840044323571053280f2f303734052509114a52013b0d43354127071e2c2f25002e1302727a0d2a405c3a5e27163f1d1b001a311a717f26134507052f343b3c24702c3c261958413d221d03352f0131320020583e0b0a730115163c3f3c5b19173d3e1339285220426c18130f08442a320411560a20091d4b4a672321"
        ))

        // use closes the stream even when reading or parsing throws, and the reader uses the
        // default charset.
        return connection.getInputStream().use {
            JSONObject(InputStreamReader(it).readText())
        }
    }

}
