/*
 * Carries one visit's fields between the database and the screens. The getters and setters are
 * plain, so values keep whatever encoding the caller gave them. The tests store the surname as
 * plain text and name, city, fiscal code, type and notes as Base64, while dates and duration stay
 * readable text. The int fields hold 0 or 1 in the shown tests.
 */
package it.valremex.vivisol.vivisol.object;

import java.util.ArrayList;

/**
 * One visit to a patient, as stored in the activities table, with its images.
 */
public class Activity {

    /**
     * Database row id. A lookup of a deleted id reads back 0 in the tests.
     */
    private int id;
    private String surname;
    private String name;
    private String city;
    private String fiscalCode;
    /**
     * In the tests this is "yyyy-MM-dd HH:mm" text, so string order is also time order.
     */
    private String startDate;
    private String endDate;
    /**
     * Minutes and seconds, such as "05:10". The chronometer may also write "1:03:20", which the
     * detail screen shows as 63 minutes and 20 seconds.
     */
    private String duration;
    private String type;
    private String notes;
    /**
     * A visit started from a scanned fiscal code reads 0 here in the tests.
     */
    private int isFiscalCodeModified;
    /**
     * Becomes 1 when the detail screen saves an edited duration.
     */
    private int isDurationModified;
    /**
     * Once a visit is synced, the detail screen makes it read-only but still lets it be deleted.
     */
    private int isSync;
    /**
     * The visit's photos, one Image of Base64 text each.
     */
    private ArrayList<Image> images;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFiscalCode() {
        return fiscalCode;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getIsFiscalCodeModified() {
        return isFiscalCodeModified;
    }

    public void setIsFiscalCodeModified(int isFiscalCodeModified) {
        this.isFiscalCodeModified = isFiscalCodeModified;
    }

    public int getIsDurationModified() {
        return isDurationModified;
    }

    public void setIsDurationModified(int isDurationModified) {
        this.isDurationModified = isDurationModified;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }
}
