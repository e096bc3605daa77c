/*
 * Keeps one shared profile for the whole process: a static instance created lazily by getUser,
 * replaced by setUser and dropped by setUserNull, holding account details plus cycle and reminder
 * settings as raw strings. Other code reaches it through getUser; CalculPrevision, for example,
 * parses dateRegle as yyyy-MM-dd and nbJourCycle as an integer. Nothing here checks or converts
 * any value, so each field's format is whatever the writing code puts there.
 */
package com.lordeza.model;

/**
 * Holds the current user's profile. Fields are package-private, so classes in com.lordeza.model
 * can read and write them without the accessors.
 */
public class User {

    /**
     * Being public, this field can be read or assigned directly; a direct read bypasses the lazy
     * creation in getUser and can return null.
     */
    public static User user;

    /**
     * Every profile value is a String and stays null until a setter or same-package code assigns
     * it.
     */
    String codePin;
    String codeClient;
    String email;
    String nom;
    String prenom;
    String telephone;
    String dateNaissance;
    String region;
    String idFacebook;
    String choixUtilisation;
    String image;

    public String getCodePin() {
        return codePin;
    }

    public void setCodePin(String codePin) {
        this.codePin = codePin;
    }

    /**
     * Read by CalculPrevision: dateRegle must parse as yyyy-MM-dd, and when recorded cycles exist
     * nbJourCycle must parse as an integer, or the forecast stops after the recorded cycles and
     * returns only those.
     */
    String dateRegle;
    String nbJourRegle;
    String nbJourCycle;

    /**
     * Creates an empty User on the first call, or after setUserNull or setUser(null), and returns
     * that same instance until it is replaced, so a change made through one caller is seen by all.
     */
    public static User getUser() {
        if( user == null)
            user = new User();
        return user;
    }

    /**
     * Drops the shared instance; the next getUser call starts again from an empty profile with
     * every field null.
     */
    public static void setUserNull() {User.user = null;}

    public String getCodeClient() {
        return codeClient;
    }

    public void setCodeClient(String codeClient) {
        this.codeClient = codeClient;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(String dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getIdFacebook() {
        return idFacebook;
    }

    public void setIdFacebook(String idFacebook) {
        this.idFacebook = idFacebook;
    }

    public String getChoixUtilisation() {
        return choixUtilisation;
    }

    public void setChoixUtilisation(String choixUtilisation) {
        this.choixUtilisation = choixUtilisation;
    }

    public String getDateRegle() {
        return dateRegle;
    }

    public void setDateRegle(String dateRegle) {
        this.dateRegle = dateRegle;
    }

    public String getNbJourRegle() {
        return nbJourRegle;
    }

    public void setNbJourRegle(String nbJourRegle) {
        this.nbJourRegle = nbJourRegle;
    }

    public String getNbJourCycle() {
        return nbJourCycle;
    }

    public void setNbJourCycle(String nbJourCycle) {
        this.nbJourCycle = nbJourCycle;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {this.image = image; }

    /**
     * Replaces the shared instance with the given object, which later getUser calls return;
     * passing null has the same effect as setUserNull.
     */
    public static void setUser(User user) {
        User.user = user;
    }

    /*********
     * MY ZONE
     **********/
    String debutRegle;

    /**
     * These settings are raw strings like the rest; reminder hours and flags get no parsing here,
     * so their format is set by whichever code writes them.
     */
    String finRegle;

    String jourOvulation;

    String chanceGrossesse;

    String rappelPilule;

    String modeGrossesse;

    String rappelHeureDebutRegle;

    String rappelHeureFinRegle;

    String rappelHeureOvulation;

    String rappelHeureFertinite;

    String rappelHeurePilule;

    public String getDebutRegle() {
        return debutRegle;
    }

    public void setDebutRegle(String debutRegle) {
        this.debutRegle = debutRegle;
    }

    public String getFinRegle() {
        return finRegle;
    }

    public void setFinRegle(String finRegle) {
        this.finRegle = finRegle;
    }

    public String getJourOvulation() {
        return jourOvulation;
    }

    public void setJourOvulation(String jourOvulation) {
        this.jourOvulation = jourOvulation;
    }

    public String getChanceGrossesse() {
        return chanceGrossesse;
    }

    public void setChanceGrossesse(String chanceGrossesse) {
        this.chanceGrossesse = chanceGrossesse;
    }

    public String getRappelPilule() {
        return rappelPilule;
    }

    public void setRappelPilule(String rappelPilule) {
        this.rappelPilule = rappelPilule;
    }

    public String getModeGrossesse() {
        return modeGrossesse;
    }

    public void setModeGrossesse(String modeGrossesse) {
        this.modeGrossesse = modeGrossesse;
    }

    public String getRappelHeureDebutRegle() {
        return rappelHeureDebutRegle;
    }

    public void setRappelHeureDebutRegle(String rappelHeureDebutRegle) {
        this.rappelHeureDebutRegle = rappelHeureDebutRegle;
    }

    public String getRappelHeureFinRegle() {
        return rappelHeureFinRegle;
    }

    public void setRappelHeureFinRegle(String rappelHeureFinRegle) {
        this.rappelHeureFinRegle = rappelHeureFinRegle;
    }

    public String getRappelHeureOvulation() {
        return rappelHeureOvulation;
    }

    public void setRappelHeureOvulation(String rappelHeureOvulation) {
        this.rappelHeureOvulation = rappelHeureOvulation;
    }

    public String getRappelHeureFertinite() {
        return rappelHeureFertinite;
    }

    public void setRappelHeureFertinite(String rappelHeureFertinite) {
        this.rappelHeureFertinite = rappelHeureFertinite;
    }

    public String getRappelHeurePilule() {
        return rappelHeurePilule;
    }

    public void setRappelHeurePilule(String rappelHeurePilule) {
        this.rappelHeurePilule = rappelHeurePilule;
    }
}
