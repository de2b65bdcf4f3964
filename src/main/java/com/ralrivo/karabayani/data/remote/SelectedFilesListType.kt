package com.ralrivo.karabayani.data.remote

import com.google.gson.reflect.TypeToken
import com.ralrivo.karabayani.data.models.SelectedFile

// ✅ HELPER CLASS FOR LIST TYPES
class SelectedFilesListType : TypeToken<List<SelectedFile>>()
