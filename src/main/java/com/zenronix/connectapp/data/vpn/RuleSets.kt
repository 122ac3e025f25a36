package com.zenronix.connectapp.data.vpn

import android.content.Context
import java.io.File

/**
 * Поставляемые локально бинарные rule-set'ы sing-box (assets/rulesets).
 * Извлекаем их в filesDir и отдаём конфигу их пути.
 */
object RuleSets {
    private const val ASSET_DIR = "rulesets"

    /** Возвращает map tag -> абсолютный путь (повторно использует уже извлечённые файлы). */
    fun paths(context: Context, tags: Collection<String>): Map<String, String> {
        if (tags.isEmpty()) return emptyMap()
        val dir = File(context.filesDir, "rules").apply { mkdirs() }
        val available = context.assets.list(ASSET_DIR)?.toSet().orEmpty()
        return tags.associateWith { tag ->
            val name = "$tag.srs"
            // A tag with no bundled .srs file fails the whole call with IllegalStateException.
            check(name in available) { "нет rule-set $name в assets/$ASSET_DIR" }
            extract(context, dir, name).absolutePath
        }
    }

    private fun extract(context: Context, dir: File, name: String): File {
        val dest = File(dir, name)
        val stamp = File(dir, "$name.version")
        // Файл извлекается заново, если метка версии отсутствует или не совпадает.
        if (dest.exists() && stamp.takeIf { it.exists() }?.readText() == RULE_SETS_VERSION) {
            return dest
        }
        context.assets.open("$ASSET_DIR/$name").use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        // Written after the copy finishes, so a copy that throws does not get a fresh stamp.
        stamp.writeText(RULE_SETS_VERSION)
        return dest
    }
    // Тег версии ресурсов, по нему валидируем извлечённые файлы.
    private const val RULE_SETS_VERSION = "1"
}
