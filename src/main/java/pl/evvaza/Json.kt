/*
 * Null-tolerant readers for org.json objects, plus a builder that keeps nulls; missing or wrongly
 * typed keys give empty defaults instead of exceptions. The top-level twins take the object as an
 * argument and carry distinct JVM names, since they would otherwise share the extensions' JVM
 * signatures.
 */
package pl.evvaza

import org.json.JSONObject

/**
 * isNull is checked first because optString turns a JSON null into the text "null"; here it yields
 * the default.
 */
fun JSONObject.str(k: String, default: String = ""): String = if (isNull(k)) default else optString(k, default)
fun JSONObject.obj(k: String): JSONObject = optJSONObject(k) ?: JSONObject()
/**
 * getJSONObject throws if any element of the array is not an object.
 */
fun JSONObject.list(k: String): List<JSONObject> = optJSONArray(k)?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
@JvmName("strOf") fun str(o: JSONObject, k: String, default: String = "") = o.str(k, default)
@JvmName("objOf") fun obj(o: JSONObject, k: String) = o.obj(k)
@JvmName("listOf") fun list(o: JSONObject, k: String) = o.list(k)

// JSONObject.put drops a key given null, so a null value is sent as JSON null instead.
fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
