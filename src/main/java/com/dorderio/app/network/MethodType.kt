package com.dorderio.app.network

/**
 * HTTP methods of FirestarterK requests. Batch requests send the lowercased name.
 */
enum class MethodType {
    GET, POST, PUT, PATCH, DELETE
}
