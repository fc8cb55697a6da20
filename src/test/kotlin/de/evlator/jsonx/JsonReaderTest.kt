package de.evlator.jsonx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.json.JSONObject
import org.junit.Test
import java.io.IOException

class JsonReaderTest {

    @Test
    fun readsWellFormedDocument() {
        val json = """ {"name":"a\"b\u00e4\n","n":-12,"d":1e3,"f":-0.5,"ok":true,"none":null,"list":[1,"x",{"k":false}],"empty":{}} """.toJSONObject()
        assertEquals("a\"b\u00e4\n", json.getString("name"))
        assertEquals(-12L, json.get("n"))
        assertEquals(1000L, json.get("d"))
        assertEquals(-0.5, json.get("f"))
        assertEquals(true, json.get("ok"))
        assertTrue(json.isNull("none"))
        assertEquals("""[1,"x",{"k":false}]""", json.getJSONArray("list").toString())
        // An empty object reads as null.
        assertTrue(json.isNull("empty"))

        JsonReader("""{"id":7,"ids":["p","q"]}""").use { reader ->
            reader.beginObject()
            assertEquals("id", reader.nextName())
            assertEquals(7, reader.optInt())
            assertEquals("ids", reader.nextName())
            assertEquals(listOf("p", "q"), reader.optStringList())
            assertFalse(reader.hasNext())
            reader.endObject()
        }
    }

    @Test
    fun readsNumbersInStringsAndEmptyStrings() {
        JsonReader("""["1.0","2.0","",null]""").use { reader ->
            reader.beginArray()
            assertEquals(1.0, reader.optDouble(-1.0), 0.0)
            assertEquals(2, reader.optInt(-1))
            assertEquals("", reader.optString())
            assertEquals(null, reader.optString())
            reader.endArray()
        }
    }

    @Test
    fun equalsComparesKeysOfObjects() {
        assertFalse(JsonUtils.equals(JSONObject().put("a", JSONObject.NULL), JSONObject().put("b", 1)))
        assertTrue(JsonUtils.equals(JSONObject().put("a", JSONObject.NULL), JSONObject().put("a", JSONObject.NULL)))
    }

    @Test
    fun rejectsMalformedInput() {
        for (text in listOf("""{"a" 1}""", """{"a":1,}""", """[1,,2]""", """[1 2]""", """{a:1}""", "tru", """"\x"""", "", """{"a":1}}""")) {
            try {
                text.toJSONObject()
                fail("accepted: $text")
            } catch (e: IOException) {
                val cause = if (e is JsonException) e else e.cause
                assertTrue("$text: $e", cause is MalformedJsonException || cause is JsonExpectException)
            }
        }
    }

    @Test
    fun reportsTruncatedInputAsEndOfFile() {
        for (text in listOf("""{"a":""", """{"a":[1,2""", """{"a":"abc""", """{"a":tr""", """{""")) {
            try {
                text.toJSONObject()
                fail("accepted: $text")
            } catch (e: JsonException) {
                assertTrue("$text: $e", e is JsonEOFException && e !is MalformedJsonException)
            }
        }
    }
}
