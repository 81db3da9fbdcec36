package com.rallanex.superbmirror

/**
 * Decides whether the phone image is letterboxed or cropped. CoordinateMapper takes the min scale
 * for FIT and the max scale for FILL.
 */
enum class FitMode {
    /** Telefonun TAMAMI görünür; kenarlarda siyah bant (letterbox) olabilir. */
    FIT,
    /** Ekran TAMAMEN kaplanır; üst/alt veya yan kesilebilir (crop). */
    FILL
}
