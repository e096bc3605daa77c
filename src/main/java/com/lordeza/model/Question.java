/*
 * Plain serializable data holder for one forum entry with its expert answer and author names;
 * every field is a String that is read and written only through its paired getter and setter, with
 * no validation, parsing or defaults.
 */
package com.lordeza.model;

/**
 * Serializable lets instances pass through standard Java serialization; because no
 * serialVersionUID is declared, one is computed from the class shape, so adding or changing fields
 * stops older serialized copies from being read back.
 */
public class Question implements java.io.Serializable {

    /**
     * All fields, including those named as dates, order and active flag, hold raw strings, so any
     * format or numeric meaning is up to the code that fills and reads them; unset fields stay
     * null.
     */
    private String code_forum;
    private String code_menu;
    private String code_forum_categorie;
    private String code_utilisateur;
    private String actif;
    private String date_publication;
    private String date_update;
    private String ordre;
    private String code_forum_lang;
    private String code_langue;
    private String titre;
    private String nom_expert;
    private String reponse_expert;
    private String nom_user;
    private String prenom_user;

    /**
     * Getters return the stored reference as is, null included; setters overwrite it with whatever
     * is passed, so a null argument clears the field.
     */
    public String getCode_forum() {
        return code_forum;
    }

    public void setCode_forum(String code_forum) {
        this.code_forum = code_forum;
    }

    public String getCode_menu() {
        return code_menu;
    }

    public void setCode_menu(String code_menu) {
        this.code_menu = code_menu;
    }

    public String getCode_forum_categorie() {
        return code_forum_categorie;
    }

    public void setCode_forum_categorie(String code_forum_categorie) {
        this.code_forum_categorie = code_forum_categorie;
    }

    public String getCode_utilisateur() {
        return code_utilisateur;
    }

    public void setCode_utilisateur(String code_utilisateur) {
        this.code_utilisateur = code_utilisateur;
    }

    public String getActif() {
        return actif;
    }

    public void setActif(String actif) {
        this.actif = actif;
    }

    public String getDate_publication() {
        return date_publication;
    }

    public void setDate_publication(String date_publication) {
        this.date_publication = date_publication;
    }

    public String getDate_update() {
        return date_update;
    }

    public void setDate_update(String date_update) {
        this.date_update = date_update;
    }

    public String getOrdre() {
        return ordre;
    }

    public void setOrdre(String ordre) {
        this.ordre = ordre;
    }

    public String getCode_forum_lang() {
        return code_forum_lang;
    }

    public void setCode_forum_lang(String code_forum_lang) {
        this.code_forum_lang = code_forum_lang;
    }

    public String getCode_langue() {
        return code_langue;
    }

    public void setCode_langue(String code_langue) {
        this.code_langue = code_langue;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getNom_expert() {
        return nom_expert;
    }

    public void setNom_expert(String nom_expert) {
        this.nom_expert = nom_expert;
    }

    public String getReponse_expert() {
        return reponse_expert;
    }

    public void setReponse_expert(String reponse_expert) {
        this.reponse_expert = reponse_expert;
    }

    public String getNom_user() {
        return nom_user;
    }

    public void setNom_user(String nom_user) {
        this.nom_user = nom_user;
    }

    public String getPrenom_user() {
        return prenom_user;
    }

    public void setPrenom_user(String prenom_user) {
        this.prenom_user = prenom_user;
    }
}
