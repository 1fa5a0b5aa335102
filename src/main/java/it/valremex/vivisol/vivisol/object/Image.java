package it.valremex.vivisol.vivisol.object;

/**
 * One photo of an activity, as the Base64 text stored in the images table.
 */
public class Image {

    private String photo;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
