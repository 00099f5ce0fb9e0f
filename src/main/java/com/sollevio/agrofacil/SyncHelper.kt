/*
 * Pushes locally queued field records to a sync server and then pulls server data back into the
 * local database. performSync drives the whole run: it stops early when no user is active, gets a
 * session cookie from the WebView cookie store or from a form login with a cached account, uploads
 * any local image files the queued records point to, and posts all records grouped by entity type.
 * On a successful reply it deletes the sent records from the queue and calls pullDataFromServer.
 * The pull upserts server rows by server id, schedules reminder notifications, notifies new
 * interests and announcements once each through per-user marks in shared preferences, and deletes
 * local rows whose server id is gone. Every HTTP call here blocks the calling thread; only the
 * cookie read is handed to the main looper.
 */
package com.sollevio.agrofacil

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: nothing is cached between calls, so each call reads the active user, the
 * cookie and the base URL afresh.
 */
object SyncHelper {
    private const val TAG = "SyncHelper"
    /**
     * A getter rather than a stored value, so the system property is read again on every access
     * and a change to it affects the next request built.
     */
    private val BASE_URL: String get() = System.getProperty("agrofacil.base_url") ?: "https://sync.example/agrofacil"

    /**
     * Returns the WebView cookie string for the base URL, or null. The cookie store is read on the
     * main thread: off it, the read is posted to the main looper and this thread waits up to 5
     * seconds for it.
     */
    private fun getCookiesSafely(): String? {
        // Already on the main thread the read is done in place; posting and then waiting here
        // would block the very thread that has to run the posted block, so the wait would always
        // run out.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            return try { android.webkit.CookieManager.getInstance().getCookie(BASE_URL) } catch (e: Exception) { null }
        }
        // Written by the posted block on the main thread and read back after the latch is
        // released.
        var cookies: String? = null
        // One count, released once by the posted block whether getCookie succeeds or throws.
        val latch = java.util.concurrent.CountDownLatch(1)
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                cookies = android.webkit.CookieManager.getInstance().getCookie(BASE_URL)
            } catch (e: Exception) {
                Log.e(TAG, "getCookiesSafely: error=${e.message}")
            } finally {
                // Counting down in finally means an exception inside getCookie still releases the
                // waiting thread at once instead of holding it for the full timeout.
                latch.countDown()
            }
        }
        // The boolean result of await is ignored: after 5 seconds without the block running, the
        // method goes on and returns cookies as they are at that moment, null if the block has not
        // run.
        latch.await(5, java.util.concurrent.TimeUnit.SECONDS)
        return cookies
    }

    /**
     * Returns true for a guest or inactive user, for an empty queue after the pull, and when the
     * server accepts the push; false when an image upload fails or the push is rejected, errors or
     * throws. On every false path the queued records stay in the database, so the next call sends
     * them again.
     */
    fun performSync(context: Context): Boolean {
        val db = AppDatabase.getInstance(context)
        val dao = db.offlineDao()
        
        // 1. Skip guests, then fetch pending records
        val sharedPrefs = context.getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
        // A missing key reads as 0, and any value of 0 or below counts as no signed-in user.
        val activeUserId = sharedPrefs.getInt("active_user_id", 0)
        if (activeUserId <= 0) {
            Log.d(TAG, "performSync: Guest or inactive user (userId=$activeUserId), skipping synchronization")
            // Returns true just like a completed sync, without reading the queue or contacting the
            // server.
            return true
        }

        // Loaded once. The same list, with the same objects, is used for the image uploads, the
        // payload and the deletion after success, so records queued later in the run are neither
        // sent nor deleted.
        val records = dao.getAllOfflineRecords()
        Log.d(TAG, "performSync: found ${records.size} pending records")

        // 2. Get cookies from main thread to avoid issues
        val cookies = getCookiesSafely()
        // Logs only whether a cookie exists and its length, never its value.
        Log.d(TAG, "performSync: cookies=${if (cookies.isNullOrEmpty()) "EMPTY" else "present (${cookies.length} chars)"}")

        // 3. Try to create a valid session via REST login using cached credentials
        val authCookies = if (!cookies.isNullOrEmpty() && cookies.contains("PHPSESSID")) {
            // The WebView cookie is reused only when it contains a PHPSESSID entry; any other
            // value, or none, leads to a form login, which may itself return null. With null,
            // every later request is sent without a Cookie header.
            cookies
        } else {
            Log.w(TAG, "performSync: No valid session cookie, attempting REST login...")
            // Besides returning a cookie, this login can overwrite active_user_id with the id the
            // server reports, which changes the preference keys the pull uses for its notification
            // marks.
            loginWithCachedCredentials(context, dao)
        }
        Log.d(TAG, "performSync: authCookies=${if (authCookies.isNullOrEmpty()) "STILL_EMPTY" else "acquired"}")

        // The cookie is obtained before this check so that a pull with nothing to push still runs
        // with a session.
        if (records.isEmpty()) {
            Log.d(TAG, "performSync: No pending records, running pull only")
            // 4. Nothing to push, so only pull server data
            pullDataFromServer(context, authCookies)
            // True whatever the pull does: pullDataFromServer catches its own exceptions and
            // returns nothing.
            return true
        }
        
        // 5. Upload local images first
        for (rec in records) {
            try {
                // A record whose JSON fails to parse lands in the catch below; the loop moves on
                // to the next record without changing this one.
                val itemJson = JSONObject(rec.jsonData)
                var modified = false
                
                if (itemJson.has("image")) {
                    val localPath = itemJson.optString("image", "")
                    // A photo no longer on this device can never be uploaded: the record goes
                    // without it rather than holding back the whole queue.
                    if (localPath.startsWith("/") && !File(localPath).exists()) {
                        itemJson.remove("image")
                        modified = true
                    } else if (localPath.isNotEmpty() && localPath.startsWith("/")) {
                        // Example: "/sdcard/Pictures/cow.jpg" uploads and the server answers with
                        // a filename such as "a1b2.jpg", which replaces the path in the record
                        // JSON.
                        val serverFilename = uploadImageToServer(localPath, rec.entityType, authCookies)
                        if (serverFilename != null) {
                            itemJson.put("image", serverFilename)
                            modified = true
                        } else {
                            Log.e(TAG, "performSync: Image upload failed for $localPath, will retry")
                            // Stops the whole sync at the first failed upload. Records rewritten
                            // in earlier iterations are already saved with their server filenames,
                            // so the retry does not upload those images again.
                            return false
                        }
                    }
                }
                // Same handling as "image" for records that keep their picture under "image_path";
                // a failed upload here also ends the sync with false.
                if (itemJson.has("image_path")) {
                    val localPath = itemJson.optString("image_path", "")
                    if (localPath.startsWith("/") && !File(localPath).exists()) {
                        itemJson.remove("image_path")
                        modified = true
                    } else if (localPath.isNotEmpty() && localPath.startsWith("/")) {
                        val serverFilename = uploadImageToServer(localPath, rec.entityType, authCookies)
                        if (serverFilename != null) {
                            itemJson.put("image_path", serverFilename)
                            modified = true
                        } else {
                            // Returns false without a log line, unlike the "image" branch.
                            return false
                        }
                    }
                }
                
                // Saved only when something changed. rec.jsonData is also updated on the same
                // object the payload loop reads, so the push carries the server filenames even
                // before the database write is read back.
                if (modified) {
                    rec.jsonData = itemJson.toString()
                    dao.insertOfflineRecord(rec)
                }
            } catch (e: Exception) {
                // The exception is only printed; the record goes on to the payload loop unchanged.
                e.printStackTrace()
            }
        }
        
        // 6. Map items into payload structure
        val payload = JSONObject()
        // Groups the queue into one JSON object keyed by plural entity names. Example: two
        // "vaccine" records and one "income" record give
        // {"vaccines":[{...},{...}],"income":[{...}]}.
        for (rec in records) {
            // "livestock" and "income" map to themselves, and an entity type not listed is used
            // unchanged as its own key.
            val key = when (rec.entityType) {
                "livestock" -> "livestock"
                "vaccine" -> "vaccines"
                "treatment" -> "treatments"
                "disease" -> "diseases"
                "weight" -> "weights"
                "birth" -> "births"
                "crop" -> "crops"
                "crop_activity" -> "crop_activities"
                "crop_harvest" -> "crop_harvests"
                "farm_input" -> "farm_inputs"
                "pasture" -> "pastures"
                "product" -> "products"
                "expense" -> "expenses"
                "income" -> "income"
                "property" -> "properties"
                "reminder" -> "reminders"
                "livestock_photo" -> "livestock_photos"
                else -> rec.entityType
            }
            // The array is created on the first record of each key and before the record is
            // parsed, so a key whose only record fails to parse is still sent with an empty array.
            if (!payload.has(key)) {
                payload.put(key, JSONArray())
            }
            // Parses rec.jsonData again, after any image rewrite above; a parse failure leaves the
            // record out of the payload.
            try {
                val jsonObj = JSONObject(rec.jsonData)
                payload.getJSONArray(key).put(jsonObj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // 7. Post payload to sync server
        Log.d(TAG, "performSync: Sending push to server. Payload keys=${payload.keys().asSequence().toList()}")
        // Every exception from here on, including a timeout, an IO error or a non-JSON reply, ends
        // in the catch with notification 1004 and false.
        return try {
            val url = URL("$BASE_URL/api/sync/push")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            // 15 seconds each for connecting and for waiting on data.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            
            // Without a cookie the push is still sent, just without a session.
            if (!authCookies.isNullOrEmpty()) {
                conn.setRequestProperty("Cookie", authCookies)
            }

            // Must be set before outputStream is requested for the body to be written.
            conn.doOutput = true
            val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
            writer.write(payload.toString())
            writer.flush()
            // The writer is closed before responseCode is read; reading responseCode completes the
            // request and waits for the status line.
            writer.close()
            
            val responseCode = conn.responseCode
            Log.d(TAG, "performSync: push response code=$responseCode")
            
            // Only 200 counts as accepted; any other status, including other 2xx codes, takes the
            // error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseString = conn.inputStream.bufferedReader().use { it.readText() }
                Log.d(TAG, "performSync: push response body=$responseString")
                val responseJson = JSONObject(responseString)
                // A 200 also needs "success": true in the body; a missing flag counts as false and
                // leaves the queue as it was.
                if (responseJson.optBoolean("success", false)) {
                    // Push SUCCESS - clear queue
                    val syncedCount = records.size
                    // Deletes by the ids of the records loaded at the start of this run.
                    for (rec in records) {
                        dao.deleteOfflineRecord(rec.id)
                    }
                    Log.d(TAG, "performSync: push SUCCESS, cleared ${records.size} records from queue")
                    
                    // Pull sync latest server changes
                    pullDataFromServer(context, authCookies)
                    
                    // The count is the number of records that were in the queue, not the number of
                    // entries the server reports.
                    val message = "Se subieron con éxito $syncedCount registros de campo al servidor."
                    // Each outcome of the push uses its own fixed notification id: 1001 success,
                    // 1002 rejected, 1003 HTTP error, 1004 exception.
                    NotificationHelper.showNotification(context, 1001, "Datos Sincronizados", message)
                    return true
                } else {
                    Log.e(TAG, "performSync: push returned success=false. Response: $responseString")
                    NotificationHelper.showNotification(context, 1002, "Error de Sincronización", "El servidor rechazó el envío de registros.")
                }
            } else {
                // The error stream can be null, and reading it can throw; either case logs an
                // empty body.
                val errBody = try { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" } catch(e: Exception) { "" }
                Log.e(TAG, "performSync: push HTTP error $responseCode. Body: $errBody")
                NotificationHelper.showNotification(context, 1003, "Error de Conexión", "No se pudo conectar al servidor para sincronizar (HTTP $responseCode).")
            }
            // Reached after a rejected push or an HTTP error; both leave the queue untouched for
            // the next call.
            false
        } catch (e: Exception) {
            Log.e(TAG, "performSync: push exception: ${e.message}", e)
            NotificationHelper.showNotification(context, 1004, "Fallo de Sincronización", "Error de red al intentar sincronizar: ${e.localizedMessage}")
            false
        }
    }

    /**
     * Attempt to log in to the server REST API using the user's cached plaintext password.
     * Returns the Set-Cookie header on success, or null on failure.
     */
    private fun loginWithCachedCredentials(context: Context, dao: OfflineDao): String? {
        // Reads the same active user id performSync checked; a missing key reads as 0 and ends the
        // login attempt.
        val sharedPrefs = context.getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
        val activeUserId = sharedPrefs.getInt("active_user_id", 0)
        if (activeUserId == 0) {
            Log.w(TAG, "loginWithCachedCredentials: No active_user_id in prefs")
            return null
        }
        
        // Try to find the exact cached user first
        var cachedUser = dao.getUserById(activeUserId)
        
        // Fallback to the first user with a password if the active one is not found
        if (cachedUser == null) {
            // The active id has no cached user, which can happen when it was replaced by a server
            // id.
            Log.w(TAG, "loginWithCachedCredentials: No user for id=$activeUserId, trying any user with password")
            // Takes the first user in the order the DAO returns who has a stored password; the
            // server reply is checked below before that session is used.
            val allUsers = dao.getAllUsers()
            cachedUser = allUsers.find { !it.passwordPlain.isNullOrEmpty() }
            if (cachedUser == null) {
                Log.w(TAG, "loginWithCachedCredentials: No cached user with password found")
                return null
            }
            Log.d(TAG, "loginWithCachedCredentials: Found fallback user email=${cachedUser.email}")
        }
        
        // Reached both for a found active user and for a fallback; without a stored password no
        // login is attempted.
        if (cachedUser.passwordPlain.isNullOrEmpty()) {
            Log.w(TAG, "loginWithCachedCredentials: No plaintext password stored for ${cachedUser.email}")
            return null
        }
        
        return try {
            val url = URL("$BASE_URL/api/auth/login")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // The credentials are sent as a URL-encoded form body, not JSON.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            // Both values are encoded with URLEncoder, for example "a b@x" becomes "a+b%40x", so
            // characters such as & or = cannot split the form fields.
            val postData = "email=${java.net.URLEncoder.encode(cachedUser.email, "UTF-8")}" +
                          "&password=${java.net.URLEncoder.encode(cachedUser.passwordPlain, "UTF-8")}"
            
            // also returns the writer, but only its side effects matter: the body is written,
            // flushed and the stream closed before the status is read.
            OutputStreamWriter(conn.outputStream, "UTF-8").also {
                it.write(postData)
                it.flush()
                it.close()
            }
            
            val code = conn.responseCode
            // Only 200 is taken as a successful login; any other code returns null.
            if (code == HttpURLConnection.HTTP_OK) {
                // The body is read before the headers so the user id can be checked below.
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                
                // Extract Set-Cookie header
                val setCookie = conn.getHeaderField("Set-Cookie")
                // getHeaderField returns a single Set-Cookie value even when the server sends
                // several; it is returned unparsed and later sent as the Cookie header.
                Log.d(TAG, "loginWithCachedCredentials: Login OK, cookie=${if (setCookie.isNullOrEmpty()) "none" else "received"}")
                
                // Update user ID if needed
                try {
                    // When the body is not JSON the catch below only logs, and the cookie is still
                    // returned.
                    val responseJson = JSONObject(body)
                    // Falls back to 0 when the reply has no "user" object or no "id".
                    val serverUserId = responseJson.optJSONObject("user")?.optInt("id", 0) ?: 0
                    // A fallback user must be the active one under its server id; another account's
                    // session would take the active user's records.
                    if (cachedUser.id != activeUserId && serverUserId != activeUserId) {
                        Log.w(TAG, "loginWithCachedCredentials: Fallback user is another account, session not used")
                        return null
                    }
                    // Stores the server id as the active user, so later reads of active_user_id,
                    // including the pull's notification keys, use the server's numbering.
                    if (serverUserId > 0) {
                        sharedPrefs.edit().putInt("active_user_id", serverUserId).apply()
                        Log.d(TAG, "loginWithCachedCredentials: Updated active_user_id to server ID=$serverUserId")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "loginWithCachedCredentials: Could not parse server user ID", e)
                }
                
                // Can be null when the server sets no cookie; performSync then sends its requests
                // without one.
                setCookie
            } else {
                Log.w(TAG, "loginWithCachedCredentials: Login failed with code $code")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "loginWithCachedCredentials: Error", e)
            null
        }
    }

    /**
     * Sends one image as a multipart form with a "type" field and an "image" file field. Returns
     * the filename from a 200 JSON reply whose "success" is true; any other outcome, including an
     * exception, gives null. The connection is closed in finally on every path.
     */
    private fun uploadImageToServer(localPath: String, entityType: String, cookies: String?): String? {
        val file = File(localPath)
        // performSync checks existence first; this covers a file removed between that check and
        // this call.
        if (!file.exists()) return null
        
        // The boundary comes from the current time; it is not checked against the file's bytes.
        val boundary = "Boundary-${System.currentTimeMillis()}"
        // Multipart headers and boundaries are separated by CRLF, not a bare newline.
        val LINE_FEED = "\r\n"
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("$BASE_URL/api/sync/upload")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            
            if (!cookies.isNullOrEmpty()) {
                conn.setRequestProperty("Cookie", cookies)
            }
            conn.doOutput = true
            conn.doInput = true
            
            val outputStream = conn.outputStream
            // Text parts go through this buffered writer while the image bytes go straight to
            // outputStream, which is why the writer is flushed before each switch; without the
            // flush the part headers would reach the wire after the image data.
            val writer = outputStream.bufferedWriter(Charsets.UTF_8)
            
            val typeParam = when (entityType) {
                "livestock", "livestock_photo" -> "livestock"
                "crop" -> "crops"
                else -> "products"
            }
            
            // Write type field
            writer.append("--$boundary").append(LINE_FEED)
            writer.append("Content-Disposition: form-data; name=\"type\"").append(LINE_FEED)
            writer.append("Content-Type: text/plain; charset=UTF-8").append(LINE_FEED)
            writer.append(LINE_FEED)
            // "livestock" and "livestock_photo" upload as "livestock", "crop" as "crops", and
            // every other entity type as "products".
            writer.append(typeParam).append(LINE_FEED)
            writer.flush()
            
            // Write file image field
            writer.append("--$boundary").append(LINE_FEED)
            // The part takes the local file's name and is always labelled image/jpeg, whatever the
            // file's actual format.
            writer.append("Content-Disposition: form-data; name=\"image\"; filename=\"${file.name}\"").append(LINE_FEED)
            writer.append("Content-Type: image/jpeg").append(LINE_FEED)
            writer.append(LINE_FEED)
            writer.flush()
            
            // Copies the file in 4 KB chunks; read returns -1 at end of file, which ends the loop.
            FileInputStream(file).use { input ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
            // The raw bytes are flushed before the writer adds the CRLF that ends the file part.
            outputStream.flush()
            writer.append(LINE_FEED)
            
            // Finish multipart form
            writer.append("--$boundary--").append(LINE_FEED)
            // The closing boundary carries the trailing "--" that marks the end of the form.
            writer.flush()
            // Closing the writer also closes the connection's output stream it wraps.
            writer.close()
            
            val responseCode = conn.responseCode
            // Any status other than 200 falls through to null, which performSync treats as a
            // failed upload.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseString = conn.inputStream.bufferedReader().use { it.readText() }
                val resultJson = JSONObject(responseString)
                if (resultJson.optBoolean("success", false)) {
                    // A missing "filename" or a JSON null one gives null, so a success reply
                    // without a name still counts as a failure.
                    return if (resultJson.has("filename") && !resultJson.isNull("filename")) {
                        resultJson.getString("filename")
                    } else {
                        null
                    }
                }
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Runs after the return inside the try as well, so the connection is closed on
            // success, failure and exception alike.
            conn?.disconnect()
        }
    }

    /**
     * Fetches the user's server data and mirrors it locally. Properties and pastures are stored
     * before livestock and crops so their server ids resolve to local ids in the same pass. Any
     * exception ends the pull silently, keeping whatever was already stored.
     */
    private fun pullDataFromServer(context: Context, cookies: String?) {
        val db = AppDatabase.getInstance(context)
        val dao = db.offlineDao()
        try {
            val url = URL("$BASE_URL/api/sync/pull")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            if (!cookies.isNullOrEmpty()) {
                conn.setRequestProperty("Cookie", cookies)
            }
            
            // On a non-200 status nothing is changed and no notification is shown.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val responseString = conn.inputStream.bufferedReader().use { it.readText() }
                val responseJson = JSONObject(responseString)
                // Without "success": true the response is ignored entirely, including the cleanup
                // of orphans.
                if (responseJson.optBoolean("success", false)) {
                    // 1. Sync Properties
                    val propsArray = responseJson.optJSONArray("properties")
                    
                    // 2. Sync Pastures
                    val pasturesArray = responseJson.optJSONArray("pastures")
                    
                    // 3. Sync Products
                    val productsArray = responseJson.optJSONArray("products")
                    
                    // 4. Sync Livestock (my_livestock + livestock)
                    val myLivestockArray = responseJson.optJSONArray("my_livestock")
                    // Both livestock arrays feed one id set below, so an animal listed in either
                    // survives the orphan cleanup.
                    val livestockArray = responseJson.optJSONArray("livestock")
                    
                    // 5. Sync Crops
                    val cropsArray = responseJson.optJSONArray("crops")
                    
                    // Set of server IDs in pull response to verify deletions
                    val serverPropIds = mutableSetOf<Int>()
                    // Each set gathers the positive server ids seen in the response for the
                    // cleanup at the end. When an array is absent its set stays empty, and the
                    // cleanup then deletes every local row of that type that has a server id.
                    val serverPastureIds = mutableSetOf<Int>()
                    val serverLivestockIds = mutableSetOf<Int>()
                    val serverProductIds = mutableSetOf<Int>()
                    val serverCropIds = mutableSetOf<Int>()
                    
                    // Sync properties
                    propsArray?.let {
                        // An entry without an id, or with 0 or less (optInt defaults to 0), is
                        // neither stored nor added to the keep set.
                        for (i in 0 until it.length()) {
                            // getJSONObject throws when an element is not an object, which aborts
                            // the whole pull through the outer catch and skips every later step.
                            val propObj = it.getJSONObject(i)
                            val sId = propObj.optInt("id")
                            if (sId > 0) {
                                serverPropIds.add(sId)
                                syncSingleProperty(context, dao, propObj, sId)
                            }
                        }
                    }
                    
                    // Sync pastures
                    pasturesArray?.let {
                        // Pastures follow properties so that syncSinglePasture can find the local
                        // property rows stored just before.
                        for (i in 0 until it.length()) {
                            val pastObj = it.getJSONObject(i)
                            val sId = pastObj.optInt("id")
                            if (sId > 0) {
                                serverPastureIds.add(sId)
                                syncSinglePasture(context, dao, pastObj, sId)
                            }
                        }
                    }
                    
                    // Sync livestock
                    myLivestockArray?.let {
                        // Runs after properties and pastures, so syncSingleLivestock can resolve
                        // both links.
                        for (i in 0 until it.length()) {
                            val liveObj = it.getJSONObject(i)
                            val sId = liveObj.optInt("id")
                            if (sId > 0) {
                                serverLivestockIds.add(sId)
                                syncSingleLivestock(context, dao, liveObj, sId)
                            }
                        }
                    }
                    livestockArray?.let {
                        for (i in 0 until it.length()) {
                            val liveObj = it.getJSONObject(i)
                            val sId = liveObj.optInt("id")
                            if (sId > 0) {
                                serverLivestockIds.add(sId)
                                // An animal present in both arrays is stored twice, and the values
                                // from this second array are the ones kept.
                                syncSingleLivestock(context, dao, liveObj, sId)
                            }
                        }
                    }
                    
                    // Sync products
                    productsArray?.let {
                        // Products carry no property link, so their position in the order does not
                        // matter.
                        for (i in 0 until it.length()) {
                            val prodObj = it.getJSONObject(i)
                            val sId = prodObj.optInt("id")
                            if (sId > 0) {
                                serverProductIds.add(sId)
                                syncSingleProduct(context, dao, prodObj, sId)
                            }
                        }
                    }
                    
                    // Sync crops
                    cropsArray?.let {
                        // Crops reference properties only, which are already stored by this point.
                        for (i in 0 until it.length()) {
                            val cropObj = it.getJSONObject(i)
                            val sId = cropObj.optInt("id")
                            if (sId > 0) {
                                serverCropIds.add(sId)
                                syncSingleCrop(context, dao, cropObj, sId)
                            }
                        }
                    }
                    
                    // 6. Sync Reminders
                    val remindersArray = responseJson.optJSONArray("reminders")
                    // Filled in the loop below for the reminder cleanup.
                    val serverReminderIds = mutableSetOf<Int>()
                    remindersArray?.let {
                        // One formatter for the whole loop; it parses in the device's default time
                        // zone, so "2024-05-01 10:00:00"-style values are read as local time.
                        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                        for (i in 0 until it.length()) {
                            val remObj = it.getJSONObject(i)
                            val sId = remObj.optInt("id")
                            if (sId > 0) {
                                serverReminderIds.add(sId)
                                // The reminder row is stored before scheduling, so a parse failure
                                // below leaves the row saved without a notification.
                                syncSingleReminder(context, dao, remObj, sId)

                                // Schedule exact-time push notification
                                val reminderDateStr = remObj.optString("reminder_date", "")
                                if (reminderDateStr.isNotEmpty()) {
                                    try {
                                        // An unparseable date throws ParseException, which only
                                        // logs; the next reminder is still handled.
                                        val reminderDate = dateFormat.parse(reminderDateStr)
                                        // Reminders in the past are not scheduled at all.
                                        if (reminderDate != null && reminderDate.time > System.currentTimeMillis()) {
                                            val reminderTitle = remObj.optString("title", "Recordatorio de Campo")
                                            val reminderDesc = remObj.optString("description", "Tienes una tarea pendiente en AgroFácil.")
                                            // Fire notification 15 minutes before the reminder time (or at the time if closer)
                                            val fireAt = reminderDate.time - (15 * 60 * 1000L)
                                            // Example: a reminder at 10:00 with the time now 9:00
                                            // fires at 9:45; with the time now 9:50 the 9:45 mark
                                            // has passed, so it fires at 10:00.
                                            val triggerAt = if (fireAt > System.currentTimeMillis()) fireAt else reminderDate.time
                                            // The request code is the server id plus 7000, e.g.
                                            // server id 42 gives 7042, so each reminder keeps the
                                            // same code on every pull.
                                            NotificationHelper.scheduleReminder(
                                                context, sId + 7000, triggerAt,
                                                "⏰ $reminderTitle",
                                                reminderDesc,
                                                "agrofacil_reminders"
                                            )
                                        }
                                    } catch (e: Exception) {
                                        Log.w(TAG, "Could not parse reminder_date: $reminderDateStr")
                                    }
                                }
                            }
                        }
                    }

                    // 7. Sync Farm Inputs
                    val farmInputsArray = responseJson.optJSONArray("farm_inputs")
                    // Filled below for the farm input cleanup.
                    val serverInputIds = mutableSetOf<Int>()
                    farmInputsArray?.let {
                        for (i in 0 until it.length()) {
                            val inputObj = it.getJSONObject(i)
                            val sId = inputObj.optInt("id")
                            if (sId > 0) {
                                serverInputIds.add(sId)
                                syncSingleInput(context, dao, inputObj, sId)
                            }
                        }
                    }

                    // 8. Notify about new interests
                    val interestsArray = responseJson.optJSONArray("interests")
                    // Interests are handled only when the array is present and has at least one
                    // entry.
                    if (interestsArray != null && interestsArray.length() > 0) {
                        val sharedPrefs = context.getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
                        val userId = sharedPrefs.getInt("active_user_id", 0)
                        // The key includes the user id, so each account on the device keeps its
                        // own mark.
                        val interestKey = "last_notified_interest_id_$userId"
                        // contains tells a key that was never written apart from one that holds 0.
                        val hasPreference = sharedPrefs.contains(interestKey)
                        val lastNotifiedId = sharedPrefs.getInt(interestKey, 0)
                        
                        // Find the highest ID in current list
                        var maxIncomingId = 0
                        // Entries without an id count as 0 and never raise the maximum.
                        for (i in 0 until interestsArray.length()) {
                            val id = interestsArray.getJSONObject(i).optInt("id", 0)
                            if (id > maxIncomingId) {
                                maxIncomingId = id
                            }
                        }
                        
                        // First sight for this user: the current maximum becomes the mark and
                        // nothing is shown. Example: ids 3, 7, 5 store 7; a later pull with 5, 7,
                        // 9 shows only interest 9 and stores 9.
                        if (!hasPreference) {
                            // Bootstrap: init baseline without spamming notifications
                            sharedPrefs.edit().putInt(interestKey, maxIncomingId).apply()
                        } else {
                            var newMaxId = lastNotifiedId
                            for (i in 0 until interestsArray.length()) {
                                val interestObj = interestsArray.getJSONObject(i)
                                val interestId = interestObj.optInt("id", 0)
                                // Only ids strictly above the stored mark are shown, so an
                                // interest already notified is never shown again.
                                if (interestId > lastNotifiedId) {
                                    // Let's create the notification
                                    val clientName = interestObj.optString("client_name", "Un cliente")
                                    val entityName = interestObj.optString("entity_name", "tu artículo")
                                    val entityType = interestObj.optString("entity_type", "product")
                                    // Any entity type other than "product" is labelled as
                                    // livestock.
                                    val entityTypeText = if (entityType == "product") "producto" else "ganado"
                                    
                                    // The notification id is 2000 plus the interest id, so each
                                    // interest gets its own.
                                    NotificationHelper.showNotification(
                                        context,
                                        2000 + interestId, // Unique ID
                                        "¡Nuevo interesado!",
                                        "$clientName quiere información de tu $entityTypeText: $entityName."
                                    )
                                    // Tracks the highest id actually shown; it is written only
                                    // after the loop.
                                    if (interestId > newMaxId) {
                                        newMaxId = interestId
                                    }
                                }
                            }
                            // The preference is written only when the mark rises.
                            if (newMaxId > lastNotifiedId) {
                                sharedPrefs.edit().putInt(interestKey, newMaxId).apply()
                            }
                        }
                    }

                    // 9. Association Announcements Notifications
                    val announcementsArray = responseJson.optJSONArray("announcements")
                    // Same once-only scheme as interests, with its own per-user key.
                    if (announcementsArray != null && announcementsArray.length() > 0) {
                        val sharedPrefs = context.getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
                        val userId = sharedPrefs.getInt("active_user_id", 0)
                        val annKey = "last_notified_announcement_id_$userId"
                        val hasAnnPref = sharedPrefs.contains(annKey)
                        // Reads 0 when the key is absent; the bootstrap branch below handles that
                        // case.
                        val lastAnnNotifId = sharedPrefs.getInt(annKey, 0)

                        var maxIncomingAnnId = 0
                        for (i in 0 until announcementsArray.length()) {
                            val id = announcementsArray.getJSONObject(i).optInt("id", 0)
                            if (id > maxIncomingAnnId) maxIncomingAnnId = id
                        }

                        // First sight: the highest incoming id becomes the mark and no
                        // announcement is shown.
                        if (!hasAnnPref) {
                            // Bootstrap: baseline without spamming
                            sharedPrefs.edit().putInt(annKey, maxIncomingAnnId).apply()
                        } else {
                            // Created once and reused for every event date in this batch.
                            val dtFmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                            var newMaxAnnId = lastAnnNotifId

                            for (i in 0 until announcementsArray.length()) {
                                val ann = announcementsArray.getJSONObject(i)
                                val annId = ann.optInt("id", 0)
                                // Announcements at or below the mark were already shown.
                                if (annId <= lastAnnNotifId) continue

                                val annTitle     = ann.optString("title", "Nuevo Comunicado")
                                val annCategory  = ann.optString("category", "general")
                                // optString yields the text "null" for a JSON null, hence the
                                // second check before falling back to publisher_name.
                                val assocName    = ann.optString("association_name", "").let {
                                    if (it.isEmpty() || it == "null") ann.optString("publisher_name", "Asociación") else it
                                }

                                // Map category to human-readable icon + channel
                                val (catIcon, catLabel, channelId) = when (annCategory) {
                                    "workshop"    -> Triple("📚", "Taller / Capacitación", "agrofacil_reminders")
                                    "alert"       -> Triple("🚨", "Alerta Sanitaria",    "agrofacil_alerts")
                                    "vaccination" -> Triple("💉", "Campaña de Vacunación", "agrofacil_reminders")
                                    "meeting"     -> Triple("📅", "Reunión / Asamblea",   "agrofacil_reminders")
                                    else          -> Triple("📢", "Comunicado Oficial",   "agrofacil_sync_channel")
                                }

                                // The category picks the icon, the label and the channel: "alert"
                                // uses its own alert channel, three known categories use the
                                // reminders channel, and any other value is shown as an official
                                // notice on the sync channel. The id is 3000 plus the announcement
                                // id.
                                NotificationHelper.showNotification(
                                    context,
                                    3000 + annId,
                                    "$catIcon $catLabel — $assocName",
                                    annTitle,
                                    channelId
                                )

                                // Schedule event notification
                                val eventDateStr = ann.optString("event_date", "")
                                // Skips both a missing date and the text "null" that optString
                                // gives for a JSON null.
                                if (eventDateStr.isNotEmpty() && eventDateStr != "null") {
                                    try {
                                        val eventDate = dtFmt.parse(eventDateStr)
                                        // Only events still in the future get a scheduled
                                        // reminder.
                                        if (eventDate != null && eventDate.time > System.currentTimeMillis()) {
                                            // Alerts fire at the event time; others fire 30 min before
                                            val reminderOffset = if (annCategory == "alert") 0L else 30 * 60 * 1000L
                                            // Example: a meeting at 18:00 pulled at 17:00 fires at
                                            // 17:30; pulled at 17:45 the 17:30 mark has passed, so
                                            // it fires at 18:00. An alert has no offset and always
                                            // fires at the event time.
                                            val fireAt = eventDate.time - reminderOffset
                                            val triggerAt = if (fireAt > System.currentTimeMillis()) fireAt else eventDate.time
                                            // Scheduled reminders use 4000 plus the announcement
                                            // id, apart from the 3000 range used for the immediate
                                            // notification.
                                            NotificationHelper.scheduleReminder(
                                                context,
                                                4000 + annId,
                                                triggerAt,
                                                "⏰ $catIcon $catLabel",
                                                "$annTitle — comienza pronto. Publicado por $assocName",
                                                channelId
                                            )
                                        }
                                    } catch (e: Exception) {
                                        Log.w(TAG, "Could not parse event_date: $eventDateStr")
                                    }
                                }

                                // The mark rises only over announcements actually shown in this
                                // loop.
                                if (annId > newMaxAnnId) newMaxAnnId = annId
                            }
                            if (newMaxAnnId > lastAnnNotifId) {
                                sharedPrefs.edit().putInt(annKey, newMaxAnnId).apply()
                            }
                        }
                    }

                    // Clean orphaned records: delete local entities that don't exist on server anymore and are synchronized
                    val allLocalLivestock = dao.getAllLivestock()
                    // Deletes local rows that have a server id absent from this response. Rows
                    // with serverId 0, created offline and not yet matched, are kept; a row
                    // matched by name during this pull already holds its new server id and is in
                    // the set.
                    for (local in allLocalLivestock) {
                        if (local.serverId > 0 && !serverLivestockIds.contains(local.serverId)) {
                            dao.deleteLivestock(local.id)
                        }
                    }
                    val allLocalProducts = dao.getAllProducts()
                    // Same rule for products against the product ids of this response.
                    for (local in allLocalProducts) {
                        if (local.serverId > 0 && !serverProductIds.contains(local.serverId)) {
                            dao.deleteProduct(local.id)
                        }
                    }
                    val allLocalCrops = dao.getAllCrops()
                    // Same rule for crops.
                    for (local in allLocalCrops) {
                        if (local.serverId > 0 && !serverCropIds.contains(local.serverId)) {
                            dao.deleteCrop(local.id)
                        }
                    }
                    val allLocalReminders = dao.getAllReminders()
                    // Same rule for reminders; notifications already scheduled for a deleted
                    // reminder are not cancelled here.
                    for (local in allLocalReminders) {
                        if (local.serverId > 0 && !serverReminderIds.contains(local.serverId)) {
                            dao.deleteReminder(local.id)
                        }
                    }
                    val allLocalInputs = dao.getAllInputs()
                    // Same rule for farm inputs.
                    for (local in allLocalInputs) {
                        if (local.serverId > 0 && !serverInputIds.contains(local.serverId)) {
                            dao.deleteInput(local.id)
                        }
                    }
                    val allLocalProperties = dao.getAllProperties()
                    // Properties are removed last among the linked types, after the animals and
                    // crops that point at them were already updated.
                    for (local in allLocalProperties) {
                        if (local.serverId > 0 && !serverPropIds.contains(local.serverId)) {
                            dao.deletePropertyById(local.id)
                        }
                    }
                    val allLocalPastures = dao.getAllPastures()
                    // Same rule for pastures.
                    for (local in allLocalPastures) {
                        if (local.serverId > 0 && !serverPastureIds.contains(local.serverId)) {
                            dao.deletePasture(local.id)
                        }
                    }

                    // Set last sync timestamp
                    try {
                        // Stored as display text in day/month/year order, not as a timestamp.
                        val syncTime = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
                        context.getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE).edit()
                            .putString("last_sync_time", syncTime)
                            .apply()
                            
                        // Shown after every pull that reached this point, so a successful push
                        // also shows 1001 before this one.
                        NotificationHelper.showNotification(context, 1005, "Datos Sincronizados", "Los datos locales han sido actualizados con el servidor.")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to save last_sync_time or notify", e)
                    }
                }
            }
        } catch (e: Exception) {
            // Only printed; upserts and deletions done before the failure remain in the database.
            e.printStackTrace()
        }
    }

    /**
     * Finds the local row for a server animal: first by server id, then among rows not yet synced
     * (serverId 0) by case-insensitive name and, when the server sends an earring number, by the
     * same earring. When neither matches, a new row is created; then every field is overwritten
     * from the JSON.
     */
    private fun syncSingleLivestock(context: Context, dao: OfflineDao, json: JSONObject, sId: Int) {
        var local = dao.getLivestockByServerId(sId)
        val name = json.optString("name", "")
        val earring = json.optString("earring_number", "")
        
        if (local == null) {
            val all = dao.getAllLivestock()
            // An empty server earring matches any local earring, so only the name decides.
            // Example: server "Lola" without earring matches an unsynced local "lola" tagged
            // "A12".
            local = all.find { it.serverId == 0 && it.name.equals(name, ignoreCase = true) &&
                    (earring.isEmpty() || it.earringNumber.equals(earring, ignoreCase = true)) }
        }
        
        // A new row is used when neither the server id nor the name matched.
        if (local == null) local = OfflineLivestock()
        local.serverId = sId
        local.userId = json.optInt("user_id", 0)
        local.name = name
        local.earringNumber = earring
        local.description = json.optString("description", "")
        local.species = json.optString("species", "")
        local.breed = json.optString("breed", "")
        local.gender = json.optString("gender", "")
        local.ageYears = json.optInt("age_years", 0)
        local.ageMonths = json.optInt("age_months", 0)
        local.weightKg = json.optDouble("weight_kg", 0.0)
        local.price = json.optDouble("price", 0.0)
        local.negotiable = json.optInt("negotiable", 0)
        // Quantity defaults to 1, not 0, when the server omits it.
        local.quantity = json.optInt("quantity", 1)
        local.vaccinated = json.optInt("vaccinated", 0)
        local.healthStatus = json.optString("health_status", "")
        
        val propSId = json.optInt("property_id", 0)
        // Keeps the server id and resolves it to the local property id; 0 when that property is
        // not stored locally.
        local.propertyServerId = propSId
        if (propSId > 0) {
            val prop = dao.getPropertyByServerId(propSId)
            local.propertyId = prop?.id ?: 0
        } else {
            local.propertyId = 0
        }
        
        val pastSId = json.optInt("pasture_id", 0)
        // Resolved the same way through the pastures stored earlier in this pull.
        local.pastureServerId = pastSId
        if (pastSId > 0) {
            val past = dao.getPastureByServerId(pastSId)
            local.pastureId = past?.id ?: 0
        } else {
            local.pastureId = 0
        }
        
        // Download / cache image
        val imgFilename = json.optString("image", "")
        // Only bare filenames are downloaded; a value starting with "/" is already a device path.
        // When the download fails, local.image keeps its previous value.
        if (imgFilename.isNotEmpty() && !imgFilename.startsWith("/")) {
            val cachedPath = downloadAndCacheImage(context, imgFilename, "livestock")
            if (cachedPath != null) {
                local.image = cachedPath
            }
        }
        
        // A row found above keeps its local id, so this call writes over that row.
        dao.insertLivestock(local)
    }

    /**
     * Same lookup as livestock, but unsynced rows are matched on name alone.
     */
    private fun syncSingleProduct(context: Context, dao: OfflineDao, json: JSONObject, sId: Int) {
        var local = dao.getProductByServerId(sId)
        val name = json.optString("name", "")
        
        if (local == null) {
            val all = dao.getAllProducts()
            local = all.find { it.serverId == 0 && it.name.equals(name, ignoreCase = true) }
        }
        
        if (local == null) local = OfflineProduct()
        local.serverId = sId
        local.userId = json.optInt("user_id", 0)
        local.name = name
        local.description = json.optString("description", "")
        local.category = json.optString("category", "")
        local.subcategory = json.optString("subcategory", "")
        local.price = json.optDouble("price", 0.0)
        // Defaults differ per field: "unidad" for the unit, 0 for numbers, "" for text.
        local.unit = json.optString("unit", "unidad")
        local.stock = json.optInt("stock", 0)
        local.deliveryAvailable = json.optInt("delivery_available", 0)
        
        // Download / cache image
        val imgFilename = json.optString("image", "")
        // Downloaded into the same cache as every other image; the "products" subfolder only
        // shapes the URL.
        if (imgFilename.isNotEmpty() && !imgFilename.startsWith("/")) {
            val cachedPath = downloadAndCacheImage(context, imgFilename, "products")
            if (cachedPath != null) {
                local.image = cachedPath
            }
        }
        
        dao.insertProduct(local)
    }

    /**
     * Same find-or-create pattern as products, matching unsynced crops on name.
     */
    private fun syncSingleCrop(context: Context, dao: OfflineDao, json: JSONObject, sId: Int) {
        var local = dao.getCropByServerId(sId)
        val name = json.optString("name", "")
        
        if (local == null) {
            val all = dao.getAllCrops()
            local = all.find { it.serverId == 0 && it.name.equals(name, ignoreCase = true) }
        }
        
        if (local == null) local = OfflineCrop()
        local.serverId = sId
        local.userId = json.optInt("user_id", 0)
        local.name = name
        local.description = json.optString("description", "")
        local.cropType = json.optString("crop_type", "")
        local.variety = json.optString("variety", "")
        local.areaHectares = json.optDouble("area_hectares", 0.0)
        local.soilType = json.optString("soil_type", "")
        local.plantedAt = json.optString("planting_date", "")
        local.estimatedHarvestAt = json.optString("estimated_harvest_date", "")
        local.growthStatus = json.optString("growth_status", "Siembra")
        local.healthStatus = json.optString("health_status", "Bueno")
        local.price = json.optDouble("price", 0.0)
        local.unit = json.optString("unit", "kg")
        local.isIrrigated = json.optInt("is_irrigated", 0)
        // isNull is checked first because optString turns a JSON null into the text "null"; this
        // keeps a real null in the row.
        local.lastIrrigatedAt = if (json.isNull("last_irrigated_at")) null else json.optString("last_irrigated_at", null)
        local.grazingAnimals = if (json.isNull("grazing_animals")) null else json.optString("grazing_animals", null)
        
        // Handle differences between server columns and our offline structure
        // If "status" == "active" the crop is for sale; otherwise "is_for_sale" is used
        val forSale = json.optInt("is_for_sale", 0)
        // "active" status forces the for-sale flag on; any other status uses is_for_sale. Example:
        // status "active" with is_for_sale 0 gives 1; status "paused" with is_for_sale 1 gives 1.
        local.isForSale = if (json.optString("status", "inactive") == "active") 1 else forSale
        local.acceptsBarter = json.optInt("accepts_barter", 0)
        
        // Crops link only to a property, resolved as for livestock.
        val propSId = json.optInt("property_id", 0)
        local.propertyServerId = propSId
        if (propSId > 0) {
            val prop = dao.getPropertyByServerId(propSId)
            local.propertyId = prop?.id ?: 0
        } else {
            local.propertyId = 0
        }
        
        val imgFilename = json.optString("image", "")
        if (imgFilename.isNotEmpty() && !imgFilename.startsWith("/")) {
            val cachedPath = downloadAndCacheImage(context, imgFilename, "crops")
            if (cachedPath != null) {
                local.image = cachedPath
            }
        }
        
        // Written through the DAO like the other entity types.
        dao.insertCrop(local)
    }

    /**
     * Same find-or-create pattern, matching unsynced reminders on title.
     */
    private fun syncSingleReminder(context: Context, dao: OfflineDao, json: JSONObject, sId: Int) {
        var local = dao.getReminderByServerId(sId)
        val title = json.optString("title", "")
        
        if (local == null) {
            val all = dao.getAllReminders()
            local = all.find { it.serverId == 0 && it.title.equals(title, ignoreCase = true) }
        }
        
        if (local == null) {
            local = OfflineReminder()
            // Set only for a new row, so an existing reminder keeps its original creation time.
            local.createdAt = System.currentTimeMillis()
        }
        local.serverId = sId
        local.userId = json.optInt("user_id", 0)
        local.title = title
        local.reminderType = json.optString("reminder_type", "general")
        // Stores due_date; the notification time comes from reminder_date in pullDataFromServer.
        local.dueDate = json.optString("due_date", "")
        local.isCompleted = json.optInt("is_completed", 0)
        dao.insertReminder(local)
    }

    /**
     * Farm inputs are matched by server id, then by item_name among unsynced rows.
     */
    private fun syncSingleInput(context: Context, dao: OfflineDao, json: JSONObject, sId: Int) {
        var local = dao.getInputByServerId(sId)
        val name = json.optString("item_name", "")
        
        if (local == null) {
            val all = dao.getAllInputs()
            local = all.find { it.serverId == 0 && it.itemName.equals(name, ignoreCase = true) }
        }
        
        if (local == null) {
            local = OfflineInput()
            // A matched row keeps its createdAt; only new rows get the current time.
            local.createdAt = System.currentTimeMillis()
        }
        local.serverId = sId
        local.userId = json.optInt("user_id", 0)
        local.itemName = name
        local.quantity = json.optDouble("quantity", 0.0)
        local.unit = json.optString("unit", "Litros")
        // The isNull check keeps a JSON null as null rather than the text "null".
        local.purpose = if (json.isNull("purpose")) null else json.optString("purpose", null)
        dao.insertInput(local)
    }

    /**
     * Properties are stored first in each pull; livestock, crops and pastures resolve their links
     * through the rows written here.
     */
    private fun syncSingleProperty(context: Context, dao: OfflineDao, json: JSONObject, sId: Int) {
        var local = dao.getPropertyByServerId(sId)
        val name = json.optString("name", "")
        
        if (local == null) {
            val all = dao.getAllProperties()
            local = all.find { it.serverId == 0 && it.name.equals(name, ignoreCase = true) }
        }
        
        if (local == null) local = OfflineProperty()
        local.serverId = sId
        local.userId = json.optInt("user_id", 0)
        local.name = name
        local.department = json.optString("department", "")
        local.municipality = json.optString("municipality", "")
        local.community = json.optString("community", "")
        // isNull is also true for a missing key, so both give null; a non-numeric value gives NaN
        // through optDouble.
        local.latitude = if (json.isNull("latitude")) null else json.optDouble("latitude")
        local.longitude = if (json.isNull("longitude")) null else json.optDouble("longitude")
        local.areaHectares = json.optDouble("area_hectares", 0.0)
        
        // Download / cache image
        val imgFilename = json.optString("image", "")
        if (imgFilename.isNotEmpty() && !imgFilename.startsWith("/")) {
            val cachedPath = downloadAndCacheImage(context, imgFilename, "properties")
            if (cachedPath != null) {
                local.image = cachedPath
            }
        }
        
        dao.insertProperty(local)
    }

    /**
     * Same find-or-create pattern; pastures store no user id and no image.
     */
    private fun syncSinglePasture(context: Context, dao: OfflineDao, json: JSONObject, sId: Int) {
        var local = dao.getPastureByServerId(sId)
        val name = json.optString("name", "")
        
        if (local == null) {
            val all = dao.getAllPastures()
            local = all.find { it.serverId == 0 && it.name.equals(name, ignoreCase = true) }
        }
        
        if (local == null) local = OfflinePasture()
        local.serverId = sId
        local.propertyServerId = json.optInt("property_id", 0)
        // Works because pullDataFromServer stores properties before pastures.
        if (local.propertyServerId > 0) {
            val localProp = dao.getPropertyByServerId(local.propertyServerId)
            local.propertyId = localProp?.id ?: 0
        } else {
            local.propertyId = 0
        }
        local.name = name
        local.areaHectares = json.optDouble("area_hectares", 0.0)
        local.capacityAnimals = json.optInt("capacity_animals", 0)
        local.status = json.optString("status", "disponible")
        dao.insertPasture(local)
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator rejects a sibling
     * such as "/x/pics2/a" for base "/x/pics", and also the base directory itself. Example:
     * "../a.jpg" resolves outside and returns false.
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath + File.separator)
    }

    /**
     * Returns a local path for a server image, downloading it only when no file of that name
     * exists yet. The cache is keyed on the filename alone, so the subfolder affects only the URL.
     * Any failure returns null.
     */
    private fun downloadAndCacheImage(context: Context, filename: String, subfolder: String): String? {
        return try {
            if (filename.isEmpty()) return null
            // Check if we already have it
            val storageDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: context.filesDir
            val file = File(storageDir, filename)
            // Rejects names that would resolve outside the storage directory before any file is
            // touched.
            if (!isInsideDirectory(storageDir, file)) {
                Log.w(TAG, "downloadAndCacheImage: rejected filename outside storage dir: $filename")
                return null
            }
            // An existing file is returned without any request, so a cached image is never
            // refreshed.
            if (file.exists()) {
                return file.absolutePath
            }
            
            // The filename goes into the URL as it is, without encoding.
            val remoteUrl = "$BASE_URL/assets/uploads/$subfolder/$filename"
            
            val url = URL(remoteUrl)
            // No cookie is attached; the image URL is requested without a session.
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            // Any status other than 200 returns null and leaves no file behind.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                // Written under another name first: a download cut short never stands as the image.
                val part = File(storageDir, "$filename.part")
                // Both streams are closed by use before the rename, even when the copy throws.
                conn.inputStream.use { input ->
                    java.io.FileOutputStream(part).use { output ->
                        val buffer = ByteArray(4096)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }
                // Moves the finished download to its final name, so the existence check above
                // finds only complete files.
                part.renameTo(file)
                return file.absolutePath
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
