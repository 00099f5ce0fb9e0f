/*
 * Room row for a user's reminder; id is generated, serverId and isCompleted default to 0, and
 * dueDate is kept as a string.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_reminders")
public class OfflineReminder {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int userId;
    public int serverId = 0;
    public String title;
    public String reminderType;
    public String dueDate;
    public int isCompleted = 0;
    public long createdAt;
}
