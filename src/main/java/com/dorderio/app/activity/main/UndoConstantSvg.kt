/*
 * Modification function that ignores its input and always returns the stored SVG.
 */
package com.dorderio.app.activity.main

internal class UndoConstantSvg(
    private val svg: String
) : (String) -> String {
    override fun invoke(string: String) = svg
}
