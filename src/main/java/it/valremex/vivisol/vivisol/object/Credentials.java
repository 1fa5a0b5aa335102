/*
 * Holds the device user's name, surname, email, role and imei as SettingsFragment saves them, with
 * plain getters and setters. Role is kept as text even though the form saves a spinner position.
 */
package it.valremex.vivisol.vivisol.object;

import java.util.ArrayList;

/**
 * The device user, with the activities sent along with it on sync.
 */
public class Credentials {

    private int id;
    private String name;
    private String surname;
    private String email;
    /**
     * The role spinner's position as text, such as "0"; SettingsFragment turns it back into a
     * number with Integer.parseInt.
     */
    private String role;
    private String imei;
    /**
     * Null until a caller sets it.
     */
    private ArrayList<Activity> activities;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public ArrayList<Activity> getActivities() {
        return activities;
    }

    public void setActivities(ArrayList<Activity> activities) {
        this.activities = activities;
    }
}
