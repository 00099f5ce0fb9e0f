/*
 * Exposes a Capacitor plugin named RoomOffline that lets the web layer store and read offline data
 * (cached users, products, livestock and generic JSON records) in a local Room database, trigger a
 * sync, and open native Android screens. Every database-touching method hands its work to one
 * single-thread executor, so calls run off the caller's thread and in the order they were
 * received. The key "active_user_id" in the "agrofacil_prefs" SharedPreferences is shared state:
 * it is written by saveUser, loginOffline and migrateOfflineUserData, and read by getActiveUser
 * and shouldOverrideLoad. shouldOverrideLoad intercepts WebView navigations and, depending on
 * connectivity and that id, swaps web pages for native activities or blocks them.
 */
package com.sollevio.agrofacil;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "RoomOffline")
public class RoomOfflinePlugin extends Plugin {

    /**
     * Assigned in load(), so every plugin method assumes load() has already run; before that, any
     * DAO call would fail on a null reference and end in the method's reject branch.
     */
    private AppDatabase db;
    /**
     * A single worker thread queues all database work. A save followed by a read or a sync is
     * processed in submission order, and Room queries stay off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        super.load();
        // Obtains the app's shared database through AppDatabase.getInstance with the plugin's
        // context; all DAO access below goes through db.offlineDao().
        db = AppDatabase.getInstance(getContext());
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes of base as lowercase hex, 64 characters long.
     * This is the only hashing used, and both saveUser and loginOffline depend on it producing the
     * same text for the same password.
     */
    private String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a signed byte into 0..255 before conversion; for
                // example, byte -1 becomes 255 and gives "ff" instead of a sign-extended
                // "ffffffff".
                String hex = Integer.toHexString(0xff & b);
                // Single-digit values are left-padded so each byte takes exactly two characters;
                // for example, byte 0x0A gives "a", which becomes "0a".
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // On any failure the digest is the empty string, so callers receive a value and not an
            // exception.
            return "";
        }
    }

    /**
     * Caches a user profile locally and marks it as the active user. Email is the only required
     * field, and the id defaults to 0 when absent.
     */
    @PluginMethod
    public void saveUser(PluginCall call) {
        // All fields are read and written inside the executor task, so the call is resolved or
        // rejected asynchronously from the worker thread.
        executor.execute(() -> {
            try {
                // An id of 0, which is also the default, is later stored as active_user_id;
                // getActiveUser treats 0 as "no active user", so such a save does not make anyone
                // active.
                int id = call.getInt("id", 0);
                String email = call.getString("email", "");
                String fullName = call.getString("fullName", "");
                String password = call.getString("password", "");
                String userType = call.getString("userType", "");
                String role = call.getString("role", "");
                String department = call.getString("department", "");
                String city = call.getString("city", "");
                String whatsapp = call.getString("whatsapp", "");
                String phone = call.getString("phone", "");

                // The check runs after every field has been read, and it rejects before any
                // database write or preference change.
                if (email.isEmpty()) {
                    call.reject("Email is required");
                    return;
                }

                CachedUser user = new CachedUser();
                user.id = id;
                user.email = email;
                user.fullName = fullName;
                user.userType = userType;
                user.role = role;
                user.department = department;
                user.city = city;
                user.whatsapp = whatsapp;
                user.phone = phone;

                // A supplied password is stored as its sha256 hex digest, which is the value
                // loginOffline compares against.
                if (!password.isEmpty()) {
                    user.passwordHash = sha256(password);
                    // Guardar password en texto plano localmente
                    user.passwordPlain = password;
                } else {
                    // Si no viene el password, heredamos el actual del registro SQLite local
                    CachedUser existing = db.offlineDao().getUserById(id);
                    // If no record exists for this id, passwordHash stays null, and loginOffline
                    // then rejects every password for this user with "Contraseña incorrecta".
                    if (existing != null) {
                        user.passwordHash = existing.passwordHash;
                        user.passwordPlain = existing.passwordPlain;
                    }
                }

                // Writes the assembled row through insertUser; how an existing row with the same
                // id is handled depends on that DAO method.
                db.offlineDao().insertUser(user);

                // Persist last active user ID in SharedPreferences
                try {
                    // A failure writing the preference is only printed, so the user row is still
                    // saved and the call still resolves with success.
                    android.content.SharedPreferences prefs = getContext().getSharedPreferences("agrofacil_prefs", android.content.Context.MODE_PRIVATE);
                    prefs.edit().putInt("active_user_id", id).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to save user: " + e.getMessage());
            }
        });
    }

    /**
     * Authenticates against the local cache by email. It hashes the given password and compares
     * the result with the stored passwordHash, and on success it records the user as active and
     * returns their profile fields.
     */
    @PluginMethod
    public void loginOffline(PluginCall call) {
        executor.execute(() -> {
            try {
                String email = call.getString("email", "");
                String password = call.getString("password", "");

                if (email.isEmpty() || password.isEmpty()) {
                    call.reject("Email and password are required");
                    return;
                }

                // Lookup is by email only, so each device can log in only users that were
                // previously saved here through saveUser.
                CachedUser user = db.offlineDao().getUserByEmail(email);
                if (user == null) {
                    call.reject("Usuario no registrado en este dispositivo");
                    return;
                }

                String inputHash = sha256(password);
                // A null stored hash never matches, so users cached without any password always
                // fall into the rejection branch.
                if (user.passwordHash != null && user.passwordHash.equals(inputHash)) {
                    // Persist last active user ID in SharedPreferences
                    try {
                        android.content.SharedPreferences prefs = getContext().getSharedPreferences("agrofacil_prefs", android.content.Context.MODE_PRIVATE);
                        prefs.edit().putInt("active_user_id", user.id).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The resolved object is {success: true, user: {...}}, with nine profile
                    // fields; no password field is included in this response.
                    JSObject ret = new JSObject();
                    ret.put("success", true);
                    JSObject uObj = new JSObject();
                    uObj.put("id", user.id);
                    uObj.put("email", user.email);
                    uObj.put("fullName", user.fullName);
                    uObj.put("userType", user.userType);
                    uObj.put("role", user.role);
                    uObj.put("department", user.department);
                    uObj.put("city", user.city);
                    uObj.put("whatsapp", user.whatsapp);
                    uObj.put("phone", user.phone);
                    ret.put("user", uObj);
                    call.resolve(ret);
                } else {
                    call.reject("Contraseña incorrecta");
                }
            } catch (Exception e) {
                call.reject("Login check failed: " + e.getMessage());
            }
        });
    }

    /**
     * Resolves the cached profile of the user whose id is stored under active_user_id. It resolves
     * an empty object, rather than rejecting, when no user is active.
     */
    @PluginMethod
    public void getActiveUser(PluginCall call) {
        executor.execute(() -> {
            try {
                android.content.SharedPreferences prefs = getContext().getSharedPreferences("agrofacil_prefs", android.content.Context.MODE_PRIVATE);
                int activeUserId = prefs.getInt("active_user_id", 0);
                // 0 is the default returned when the key was never written, so it means that no
                // user is active.
                if (activeUserId == 0) {
                    call.resolve(new JSObject());
                    return;
                }
                CachedUser user = db.offlineDao().getUserById(activeUserId);
                // The stored id can point to a row that no longer exists; this case is also
                // reported as an empty object, so callers see the same result as when no one is
                // active.
                if (user == null) {
                    call.resolve(new JSObject());
                    return;
                }
                JSObject ret = new JSObject();
                ret.put("id", user.id);
                ret.put("email", user.email);
                ret.put("fullName", user.fullName);
                ret.put("passwordPlain", user.passwordPlain);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to get active user: " + e.getMessage());
            }
        });
    }

    /**
     * Moves every row owned by the guest id -1 to a real user id across eight tables, then makes
     * that id the active user.
     */
    @PluginMethod
    public void migrateOfflineUserData(PluginCall call) {
        executor.execute(() -> {
            try {
                int newUid = call.getInt("newUserId", 0);
                // Requiring a positive id keeps the target distinct from both the guest id -1 and
                // the "none" value 0 that getActiveUser checks for.
                if (newUid <= 0) {
                    call.reject("newUserId must be positive");
                    return;
                }
                // Asignar todos los registros del usuario guest (-1) al nuevo ID autenticado
                int oldUid = -1;
                // Each table is updated by its own DAO call, one after another; if one throws, the
                // remaining calls are skipped and the call is rejected.
                db.offlineDao().updateProductUserId(oldUid, newUid);
                db.offlineDao().updateLivestockUserId(oldUid, newUid);
                db.offlineDao().updateCropUserId(oldUid, newUid);
                db.offlineDao().updateRecordUserId(oldUid, newUid);
                db.offlineDao().updateReminderUserId(oldUid, newUid);
                db.offlineDao().updateInputUserId(oldUid, newUid);
                db.offlineDao().updatePropertyUserId(oldUid, newUid);
                db.offlineDao().updateCachedUserId(oldUid, newUid);

                // The active id is switched only after all eight updates have returned, so it
                // points to the user who now owns the migrated rows.
                try {
                    android.content.SharedPreferences prefs = getContext().getSharedPreferences("agrofacil_prefs", android.content.Context.MODE_PRIVATE);
                    prefs.edit().putInt("active_user_id", newUid).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Migration failed: " + e.getMessage());
            }
        });
    }

    /**
     * Saves one product row from the call's fields. Missing numeric fields default to 0, and a
     * missing unit defaults to "unidad".
     */
    @PluginMethod
    public void saveProduct(PluginCall call) {
        executor.execute(() -> {
            try {
                OfflineProduct product = new OfflineProduct();
                product.userId = call.getInt("userId", 0);
                product.name = call.getString("name", "");
                product.description = call.getString("description", "");
                product.category = call.getString("category", "");
                product.subcategory = call.getString("subcategory", "");
                product.price = call.getDouble("price", 0.0);
                // deliveryAvailable is kept as an integer flag, 0 by default, and not as a
                // boolean.
                product.unit = call.getString("unit", "unidad");
                product.stock = call.getInt("stock", 0);
                product.deliveryAvailable = call.getInt("deliveryAvailable", 0);
                product.image = call.getString("image", "");

                // Name is the only required field. The row is built first, and nothing is inserted
                // when the name is empty.
                if (product.name.isEmpty()) {
                    call.reject("Product name is required");
                    return;
                }

                db.offlineDao().insertProduct(product);
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to save product offline: " + e.getMessage());
            }
        });
    }

    /**
     * Saves one livestock row. Name and species are required; quantity defaults to 1, and other
     * numbers and flags default to 0.
     */
    @PluginMethod
    public void saveLivestock(PluginCall call) {
        executor.execute(() -> {
            try {
                OfflineLivestock animal = new OfflineLivestock();
                animal.userId = call.getInt("userId", 0);
                animal.name = call.getString("name", "");
                animal.description = call.getString("description", "");
                animal.species = call.getString("species", "");
                animal.breed = call.getString("breed", "");
                animal.gender = call.getString("gender", "");
                animal.ageYears = call.getInt("ageYears", 0);
                animal.ageMonths = call.getInt("ageMonths", 0);
                animal.weightKg = call.getDouble("weightKg", 0.0);
                animal.price = call.getDouble("price", 0.0);
                animal.negotiable = call.getInt("negotiable", 0);
                // Quantity is the one numeric field that does not default to zero, so an animal
                // saved without it counts as a single head.
                animal.quantity = call.getInt("quantity", 1);
                animal.vaccinated = call.getInt("vaccinated", 0);
                animal.healthStatus = call.getString("healthStatus", "");
                animal.image = call.getString("image", "");

                // Both checks are made on the populated object before insertLivestock, so a
                // rejected call writes nothing.
                if (animal.name.isEmpty() || animal.species.isEmpty()) {
                    call.reject("Name and species are required");
                    return;
                }

                db.offlineDao().insertLivestock(animal);
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to save livestock offline: " + e.getMessage());
            }
        });
    }

    /**
     * Reads every stored product and livestock row, without filtering by user, and resolves
     * {products: [...], livestock: [...]} with one JSON object per row.
     */
    @PluginMethod
    public void getOfflineData(PluginCall call) {
        executor.execute(() -> {
            try {
                List<OfflineProduct> prods = db.offlineDao().getAllProducts();
                List<OfflineLivestock> livs = db.offlineDao().getAllLivestock();

                com.getcapacitor.JSArray jsProds = new com.getcapacitor.JSArray();
                for (OfflineProduct p : prods) {
                    JSObject o = new JSObject();
                    o.put("id", p.id);
                    o.put("userId", p.userId);
                    o.put("name", p.name);
                    o.put("description", p.description);
                    o.put("category", p.category);
                    o.put("subcategory", p.subcategory);
                    o.put("price", p.price);
                    o.put("unit", p.unit);
                    o.put("stock", p.stock);
                    // Several keys are emitted in snake_case (delivery_available, age_years,
                    // weight_kg and others), while id, userId and name stay camelCase. The JS side
                    // reads these exact keys, so they differ from the names saveProduct and
                    // saveLivestock accept.
                    o.put("delivery_available", p.deliveryAvailable);
                    o.put("image", p.image);
                    jsProds.put(o);
                }

                com.getcapacitor.JSArray jsLivs = new com.getcapacitor.JSArray();
                for (OfflineLivestock l : livs) {
                    JSObject o = new JSObject();
                    o.put("id", l.id);
                    o.put("userId", l.userId);
                    o.put("name", l.name);
                    o.put("description", l.description);
                    o.put("species", l.species);
                    o.put("breed", l.breed);
                    o.put("gender", l.gender);
                    // Age is returned as two separate fields, years and months, exactly as stored;
                    // they are not combined into a single value.
                    o.put("age_years", l.ageYears);
                    o.put("age_months", l.ageMonths);
                    o.put("weight_kg", l.weightKg);
                    o.put("price", l.price);
                    o.put("negotiable", l.negotiable);
                    o.put("quantity", l.quantity);
                    o.put("vaccinated", l.vaccinated);
                    o.put("health_status", l.healthStatus);
                    o.put("image", l.image);
                    jsLivs.put(o);
                }

                JSObject ret = new JSObject();
                ret.put("products", jsProds);
                ret.put("livestock", jsLivs);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to retrieve offline data: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void clearOfflineData(PluginCall call) {
        executor.execute(() -> {
            try {
                android.util.Log.d("RoomOfflinePlugin", "clearOfflineData: keeping synced products and livestock in SQLite");
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to clear offline database: " + e.getMessage());
            }
        });
    }

    /**
     * Queues an arbitrary JSON payload, tagged with an entity type, for later processing.
     */
    @PluginMethod
    public void saveOfflineRecord(PluginCall call) {
        executor.execute(() -> {
            try {
                OfflineRecord record = new OfflineRecord();
                record.userId = call.getInt("userId", 0);
                record.entityType = call.getString("entityType", "");
                record.jsonData = call.getString("jsonData", "");
                // createdAt is the device's wall-clock time in milliseconds at the moment of
                // saving, not a time supplied by the caller.
                record.createdAt = System.currentTimeMillis();

                // jsonData is stored as an opaque string without parsing, so only emptiness is
                // checked here.
                if (record.entityType.isEmpty() || record.jsonData.isEmpty()) {
                    call.reject("EntityType and JsonData are required");
                    return;
                }

                db.offlineDao().insertOfflineRecord(record);
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to save offline record: " + e.getMessage());
            }
        });
    }

    /**
     * Returns all queued records as {records: [...]}, each object carrying the five stored columns
     * under the same names saveOfflineRecord accepts.
     */
    @PluginMethod
    public void getOfflineRecords(PluginCall call) {
        executor.execute(() -> {
            try {
                List<OfflineRecord> records = db.offlineDao().getAllOfflineRecords();
                com.getcapacitor.JSArray jsRecs = new com.getcapacitor.JSArray();
                for (OfflineRecord r : records) {
                    JSObject o = new JSObject();
                    o.put("id", r.id);
                    o.put("userId", r.userId);
                    o.put("entityType", r.entityType);
                    o.put("jsonData", r.jsonData);
                    o.put("createdAt", r.createdAt);
                    jsRecs.put(o);
                }
                JSObject ret = new JSObject();
                ret.put("records", jsRecs);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to retrieve offline records: " + e.getMessage());
            }
        });
    }

    /**
     * Deletes every queued record for all users through one DAO call.
     */
    @PluginMethod
    public void clearOfflineRecords(PluginCall call) {
        executor.execute(() -> {
            try {
                db.offlineDao().deleteAllOfflineRecords();
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Failed to clear offline records: " + e.getMessage());
            }
        });
    }

    /**
     * Runs SyncHelper.INSTANCE.performSync on the shared executor, so the sync starts only after
     * every save already queued has finished. The boolean it returns is passed to the caller as
     * success, while an exception becomes a rejection.
     */
    @PluginMethod
    public void syncData(PluginCall call) {
        executor.execute(() -> {
            try {
                boolean success = SyncHelper.INSTANCE.performSync(getContext());
                JSObject ret = new JSObject();
                ret.put("success", success);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Sync failed: " + e.getMessage());
            }
        });
    }

    /**
     * Delegates to syncData, so it enters the same queue and has no priority over pending tasks.
     */
    @PluginMethod
    public void triggerImmediateSync(PluginCall call) {
        syncData(call);
    }

    /**
     * Launches the native livestock screen directly on the calling thread, not through the
     * executor, and resolves as soon as startActivity returns.
     */
    @PluginMethod
    public void openLivestockMainActivity(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), LivestockMainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open LivestockMainActivity: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openCropsMainActivity(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), CropsMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open CropsMainActivity: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openProductMainActivity(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), ProductMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open ProductMainActivity: " + e.getMessage());
        }
    }

    /**
     * Launches the native dashboard in the same way as the other open methods, with only NEW_TASK.
     * The offline redirect in shouldOverrideLoad also clears the task.
     */
    @PluginMethod
    public void openNativeDashboard(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), NativeDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open NativeDashboard: " + e.getMessage());
        }
    }

    /**
     * Capacitor calls this for each WebView navigation. Returning true cancels the web load (after
     * a native screen is opened or a toast is shown), and returning null lets normal handling
     * continue.
     */
    @Override
    public Boolean shouldOverrideLoad(android.net.Uri url) {
        // A null URL returns null immediately, so no other check runs for it.
        if (url == null) return null;
        String path = url.getPath();
        if (path == null) path = "";
        // Lowercasing makes every match below case-insensitive; for example, "/Cultivos/Gestion"
        // matches the crops rules.
        path = path.toLowerCase();

        // Offline is derived from isNetworkAvailable, so having no Wi-Fi, cellular or Ethernet
        // transport counts as offline.
        boolean isOffline = !isNetworkAvailable();
        android.content.SharedPreferences prefs = getContext().getSharedPreferences("agrofacil_prefs", android.content.Context.MODE_PRIVATE);
        int activeUserId = prefs.getInt("active_user_id", 0);

        android.util.Log.d("RoomOfflinePlugin", "shouldOverrideLoad: path=" + path + ", isOffline=" + isOffline + ", activeUserId=" + activeUserId);

        if (isOffline) {
            // Offline: open the native screen that matches the requested page
            if (path.equals("/") || path.equals("/dashboard") || path.endsWith("/dashboard")) {
                // Reached for "/" or any path ending in "/dashboard" (for example
                // "/admin/dashboard"). CLEAR_TASK together with NEW_TASK makes the dashboard the
                // root of a fresh task.
                try {
                    android.util.Log.d("RoomOfflinePlugin", "shouldOverrideLoad: Opening NativeDashboardActivity offline");
                    Intent intent = new Intent(getContext(), NativeDashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Order matters: a path matching an earlier rule never reaches a later one.
            // "/mi-ganado" is listed separately because it does not contain "/ganado".
            if (path.contains("/ganado") || path.contains("/mi-ganado")) {
                try {
                    android.util.Log.d("RoomOfflinePlugin", "shouldOverrideLoad: Opening LivestockMainActivity offline");
                    Intent intent = new Intent(getContext(), LivestockMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // "/productos" alone already covers "/productos/gestion", so any products URL opens
            // the native product screen while offline.
            if (path.contains("/mis-productos") || path.contains("/productos/gestion") || path.contains("/productos")) {
                try {
                    android.util.Log.d("RoomOfflinePlugin", "shouldOverrideLoad: Opening ProductMainActivity offline");
                    Intent intent = new Intent(getContext(), ProductMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If any launch above throws, the exception is printed and evaluation falls through to
            // the later rules; a failed dashboard launch for "/" therefore ends at the toast
            // branch.
            if (path.contains("/cultivos")) {
                try {
                    android.util.Log.d("RoomOfflinePlugin", "shouldOverrideLoad: Opening CropsMainActivity offline");
                    Intent intent = new Intent(getContext(), CropsMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Otherwise, except for auth and API paths, block the load and show a toast that internet is required
            if (!path.contains("/login") && !path.contains("/register") && !path.contains("/logout") && !path.contains("/api/")) {
                // Paths containing "/login", "/register", "/logout" or "/api/" skip this branch,
                // reach the final return null and are loaded normally even when offline.
                try {
                    // The toast is posted to the main looper so it is shown on the UI thread,
                    // whatever thread invoked this hook.
                    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                    handler.post(() -> android.widget.Toast.makeText(getContext(), "Esta sección requiere conexión a internet.", android.widget.Toast.LENGTH_SHORT).show());
                    // Returning true here cancels the navigation, so the page stays where it was
                    // and only the toast appears.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Online mode, but user is logged in locally. Redirect management pages to native activities.
            if (activeUserId > 0) {
                // Online, the redirects apply only when a user id is stored. These rules are
                // narrower than the offline ones: "/ganado" alone loads normally online, and only
                // "/ganado/gestion" or "/mi-ganado" opens the native screen.
                if (path.contains("/ganado/gestion") || path.contains("/mi-ganado")) {
                    try {
                        Intent intent = new Intent(getContext(), LivestockMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the crops management path is redirected; other "/cultivos" pages load in
                // the WebView when online.
                if (path.contains("/cultivos/gestion")) {
                    try {
                        Intent intent = new Intent(getContext(), CropsMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Unlike the offline rule, plain "/productos" is not matched here, so public
                // product pages still load on the web.
                if (path.contains("/mis-productos") || path.contains("/productos/gestion")) {
                    try {
                        Intent intent = new Intent(getContext(), ProductMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Any case not claimed above (online with no active user, unmatched paths, or excluded
        // auth/API paths offline) defers to the default loading.
        return null;
    }

    /**
     * Reports whether the active network has a Wi-Fi, cellular or Ethernet transport. Internet
     * reachability itself is not tested.
     */
    private boolean isNetworkAvailable() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            android.net.Network network = cm.getActiveNetwork();
            if (network != null) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // A network with only other transports, or with null capabilities, yields false
                // and is treated as offline by shouldOverrideLoad.
                return caps != null && (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                        || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        }
        // A missing ConnectivityManager or no active network also counts as offline.
        return false;
    }
}
