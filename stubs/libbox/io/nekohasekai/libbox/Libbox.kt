// Stand-in for libbox (sing-box's Android library): checks the config and hands out services.
package io.nekohasekai.libbox

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    const val InterfaceTypeWIFI = 0
    const val InterfaceTypeCellular = 1
    const val InterfaceTypeEthernet = 2
    const val InterfaceTypeOther = 3

    /** Checks that every directory path was given. */
    fun setup(options: SetupOptions) {
        require(options.paths.all { it.isNotEmpty() }) { "setup: empty path" }
    }

    /** Parses [config]; a local rule set whose file is missing fails here, as in sing-box. */
    fun newService(config: String, platform: PlatformInterface): BoxService {
        // Only local rule-set files are checked in this stub; libbox parses the whole config here
        // and rejects unknown or malformed fields.
        val json = JSONObject(config)
        val ruleSets = json.optJSONObject("route")?.optJSONArray("rule_set") ?: JSONArray()
        for (i in 0 until ruleSets.length()) {
            val ruleSet = ruleSets.getJSONObject(i)
            if (ruleSet.optString("type") == "local" && !File(ruleSet.optString("path")).isFile) {
                error("rule-set ${ruleSet.optString("tag")}: file not found")
            }
        }
        return BoxService(json, platform)
    }
}

class SetupOptions {
    internal val paths = arrayOf("", "", "")

    fun setBasePath(path: String) { paths[0] = path }
    fun setWorkingPath(path: String) { paths[1] = path }
    fun setTempPath(path: String) { paths[2] = path }
    fun setFixAndroidStack(fix: Boolean) {}
}
