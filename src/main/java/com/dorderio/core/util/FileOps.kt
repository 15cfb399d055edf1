package com.dorderio.core.util

import java.io.File

object FileOps {
    @JvmStatic fun getExtension(file: File) = file.extension
    @JvmStatic fun deleteRecursively(file: File) = file.deleteRecursively()
    @JvmStatic fun deleteFiles(files: Collection<File?>) = files.forEach { it?.deleteRecursively() }
}
