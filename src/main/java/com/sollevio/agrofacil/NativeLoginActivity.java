/*
 * Builds a code-only login screen that signs a user in against a server when one is reachable and
 * against the local Room cache otherwise, then opens NativeDashboardActivity. Each button click
 * starts a one-thread executor so network and database work stays off the UI thread, and results
 * come back through runOnUiThread. The login task first tries a form POST, and a successful JSON
 * reply supplies a server user id and name; any failure leaves that id at 0. Next it finds or
 * creates the cached user by email, reconciles its id with the server's, compares SHA-256 hex
 * hashes and stores the chosen id under active_user_id in shared preferences.
 */
package com.sollevio.agrofacil;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class NativeLoginActivity extends AppCompatActivity {

    /**
     * Room database from AppDatabase.getInstance, set in onCreate before either click handler can
     * run and then used from their worker threads.
     */
    private AppDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = AppDatabase.getInstance(this);

        // Build simple login UI programmatically
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, not dp, so this spacing looks smaller on denser screens.
        layout.setPadding(40, 40, 40, 40);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("TuAgroSimple - Modo Offline");
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(0xFF1B5E20);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0,0,0,30);

        EditText etEmail = new EditText(this);
        etEmail.setHint("Email");
        etEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etEmail.setText("user@mail.example");

        EditText etPassword = new EditText(this);
        etPassword.setHint("Contraseña");
        // The class plus the password variation makes the field mask what is typed.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button btnLogin = new Button(this);
        btnLogin.setText("Ingresar Offline");

        Button btnGuest = new Button(this);
        btnGuest.setText("Usar sin cuenta (Invitado)");
        btnGuest.setBackgroundColor(0xFF81C784);
        btnGuest.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams guestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        guestParams.setMargins(0, 20, 0, 0);
        btnGuest.setLayoutParams(guestParams);

        TextView tvError = new TextView(this);
        tvError.setTextColor(0xFFE53935);
        tvError.setVisibility(View.GONE);

        layout.addView(tvTitle);
        layout.addView(etEmail);
        layout.addView(etPassword);
        layout.addView(btnLogin);
        layout.addView(btnGuest);
        layout.addView(tvError);

        setContentView(layout);

        // Guest sign-in writes a fixed row with id -1; because insertUser replaces on conflict,
        // pressing it again overwrites that same row instead of adding one.
        btnGuest.setOnClickListener(v -> {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    CachedUser guest = new CachedUser();
                    guest.id = -1;
                    guest.email = "invitado@agrofacil.local";
                    guest.fullName = "Invitado";
                    guest.passwordHash = "";
                    guest.passwordPlain = "";
                    db.offlineDao().insertUser(guest);
                    // The preference is written only after the insert succeeds; apply() queues the
                    // write without waiting for disk.
                    getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
                        .edit().putInt("active_user_id", -1).apply();
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Bienvenido Invitado", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, NativeDashboardActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the
                        // dashboard does not return to this screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            });
            // The task above still runs; the thread ends after it.
            executor.shutdown();
        });

        btnLogin.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            // The password is trimmed as well, so leading or trailing spaces are dropped before it
            // is sent and hashed.
            String password = etPassword.getText().toString().trim();

            if (email.isEmpty() || password.isEmpty()) {
                tvError.setText("Complete todos los campos");
                tvError.setVisibility(View.VISIBLE);
                return;
            }

            // Disabled so repeated taps cannot start parallel logins; every failure path below
            // re-enables it, while success finishes the activity.
            btnLogin.setEnabled(false);
            tvError.setVisibility(View.GONE);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // 0 means the server did not confirm this login; only a positive id from a success
                // reply changes it, and every server-dependent branch below tests serverUserId >
                // 0.
                int serverUserId = 0;
                String serverFullName = null;
                HttpURLConnection conn = null;
                // Server login is optional: any failure falls through to the local cache
                try {
                    // A JVM system property can override the base URL; otherwise the built-in
                    // default is used.
                    String baseUrl = System.getProperty("agrofacil.base_url", "https://backend.example/agrofacil");
                    URL url = new URL(baseUrl + "/api/auth/login");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    conn.setDoOutput(true);
                    // With 5000 ms for connecting and 5000 ms for each read, an unreachable server
                    // delays the fallback to the cache by seconds rather than hanging.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    // Both values are URL-encoded so characters such as & or = cannot split the
                    // form body; for example a+b is sent as a%2Bb.
                    String postData = "email=" + URLEncoder.encode(email, "UTF-8") +
                                     "&password=" + URLEncoder.encode(password, "UTF-8");

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                    writer.write(postData);
                    writer.flush();
                    // The body has to be fully written before getResponseCode, which sends the
                    // request and reads the reply status.
                    writer.close();

                    // Non-200 replies are never read and leave serverUserId at 0, so they take the
                    // same path as being offline.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                        String response = reader.lines().collect(Collectors.joining());
                        JSONObject json = new JSONObject(response);
                        // Only success true counts; a missing user object or id yields 0, so a
                        // reply of just {"success":true} still ends up on the cache-only path.
                        if (json.optBoolean("success", false)) {
                            serverUserId = json.optJSONObject("user") != null ? json.optJSONObject("user").optInt("id", 0) : 0;
                            serverFullName = json.optJSONObject("user") != null ? json.optJSONObject("user").optString("full_name", null) : null;
                        }
                    }
                } catch (Exception e) {
                    // The failure is only logged, and control continues to the cache step with
                    // serverUserId still 0.
                    Log.w("NativeLogin", "REST login failed (offline?): " + e.getMessage());
                } finally {
                    // Releases the connection and its streams, whatever happened above
                    if (conn != null) conn.disconnect();
                }

                try {
                    // Find or create user in local cache
                    CachedUser user = db.offlineDao().getUserByEmail(email);
                    // Hashed once here; the same value is stored on new or server-confirmed users
                    // and compared further down.
                    String hash = sha256(password);
                    if (user == null) {
                        if (serverUserId > 0) {
                            CachedUser newUser = new CachedUser();
                            newUser.id = serverUserId;
                            newUser.email = email;
                            newUser.fullName = serverFullName != null ? serverFullName : email;
                            newUser.passwordHash = hash;
                            newUser.passwordPlain = password;
                            db.offlineDao().insertUser(newUser);
                            user = newUser;
                            Log.d("NativeLogin", "Created user with server ID=" + serverUserId);
                        } else {
                            // Offline fallback: create with timestamp-based ID
                            CachedUser newUser = new CachedUser();
                            // Seconds since the epoch fit in an int; for example 1,234,567,890,123
                            // ms becomes 1,234,567,890.
                            newUser.id = (int)(System.currentTimeMillis() / 1000);
                            newUser.email = email;
                            newUser.fullName = email;
                            newUser.passwordHash = hash;
                            newUser.passwordPlain = password;
                            db.offlineDao().insertUser(newUser);
                            user = newUser;
                            Log.w("NativeLogin", "Created offline user with temp ID=" + newUser.id);
                        }
                    } else {
                        // CRITICAL: If server returned a different user ID, fix it
                        // A cached user may still carry a temporary timestamp ID
                        if (serverUserId > 0 && user.id != serverUserId) {
                            // Deletion has to happen while user.id still holds the old value; the
                            // insertUser call after this block re-creates the row under the server
                            // id, so only the new id remains.
                            Log.d("NativeLogin", "Fixing user ID: " + user.id + " -> " + serverUserId);
                            // Delete old wrong record
                            db.offlineDao().deleteUserById(user.id);
                            // Create new record with correct server ID
                            user.id = serverUserId;
                            if (serverFullName != null) {
                                user.fullName = serverFullName;
                            }
                        }
                        // Update password hash for offline use once the server accepted it
                        if (serverUserId > 0) {
                            // The stored hash is refreshed only when the server accepted this
                            // password; without that confirmation the existing hash is kept and
                            // checked below.
                            user.passwordHash = hash;
                            user.passwordPlain = password;
                        }
                        // This runs for every existing user, confirmed or not, and with REPLACE it
                        // writes the row back under its current id.
                        db.offlineDao().insertUser(user);
                        Log.d("NativeLogin", "Updated user id=" + user.id + " email=" + user.email);
                    }

                    final CachedUser loggedUser = user;

                    // A row that was just created or refreshed from the server already holds this
                    // hash, so the check only rejects a cached user whose stored hash differs and
                    // whose login the server did not confirm; a null stored hash also fails.
                    if (loggedUser.passwordHash == null || !loggedUser.passwordHash.equals(hash)) {
                        runOnUiThread(() -> {
                            tvError.setText("Contraseña incorrecta");
                            tvError.setVisibility(View.VISIBLE);
                            btnLogin.setEnabled(true);
                        });
                        return;
                    }

                    // Save session
                    getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
                        .edit()
                        .putInt("active_user_id", loggedUser.id)
                        .apply();

                    runOnUiThread(() -> {
                        Toast.makeText(this, "Bienvenido " + loggedUser.fullName, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, NativeDashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    });

                } catch (Exception e) {
                    // A failure in the cache step shows its message inline and re-enables the
                    // button so the user can retry.
                    runOnUiThread(() -> {
                        tvError.setText("Error: " + e.getMessage());
                        tvError.setVisibility(View.VISIBLE);
                        btnLogin.setEnabled(true);
                    });
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters (32 bytes, two
     * each); if the digest cannot be computed it returns an empty string instead of throwing.
     */
    private String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps the signed byte to 0–255, so byte -1 gives ff rather than
                // ffffffff; a single digit such as a is padded to 0a.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
