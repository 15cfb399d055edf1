package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.dorderio.app.AppTestRunner

@RunWith(AppTestRunner::class)
class ImageQualityResultParserTest {

    @Test
    fun keepsTheLastVerdictOfEachElement() {
        val verdicts = mutableMapOf<String, Boolean>()
        val parser = ImageQualityResultParser(verdicts)
        val results = JSONArray("""[{"id":"a","isAcceptable":true},{"id":"b","isAcceptable":false},{"id":"a","isAcceptable":false}]""")
        for (i in 0 until results.length()) parser(results.getJSONObject(i))
        assertEquals(mapOf("a" to false, "b" to false), verdicts)
    }

    @Test(expected = JSONException::class)
    fun refusesAResultWithoutVerdict() {
        ImageQualityResultParser(mutableMapOf())(JSONObject("""{"id":"a"}"""))
    }
}
