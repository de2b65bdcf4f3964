package com.ralrivo.karabayani.data.models

/** ValidationResult — résultat possible d'une validation */
enum class ValidationResult { OK, WARNING, BLOCKED, NO_ZONE }
