/*
 * Plain data holder for one tip: five String fields, each with a getter and a setter and no checks
 * or defaults, so an unset field reads as null. As a Serializable with only String fields, an
 * instance can be passed whole in an Intent extra or a Bundle.
 */
package com.lordeza.model;

/**
 * Plain holder for one tip (conseil).
 */
public class Conseil implements java.io.Serializable {

    private String title;
    private String description;
    /**
     * HTML text.
     */
    private String contenu;
    /**
     * Full image URL.
     */
    private String img;
    /**
     * YouTube URL, or "" when the tip has no video.
     */
    private String urlYoutube;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContenu() {
        return contenu;
    }

    public void setContenu(String contenu) {
        this.contenu = contenu;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUrlYoutube() {
        return urlYoutube;
    }

    public void setUrlYoutube(String urlYoutube) {
        this.urlYoutube = urlYoutube;
    }
}
