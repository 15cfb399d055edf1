package com.dorderio.app.fragments

import com.dorderio.app.activity.main.Projects
import com.google.gson.reflect.TypeToken
import app.model.FileUploadEvent

class ConvertFiles : Projects() {
    /**
     * Gson type token so a FileUploadEvent status can be parsed from JSON.
     */
    class StatusTypeToken : TypeToken<FileUploadEvent>()
}
