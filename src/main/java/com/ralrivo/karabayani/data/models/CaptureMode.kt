/*
 * Enumerates exactly three capture options, CAMERA, GALLERY and BOTH, with no attached behaviour.
 */
package com.ralrivo.karabayani.data.models

enum class CaptureMode {
    CAMERA,
    GALLERY,
    BOTH
}
