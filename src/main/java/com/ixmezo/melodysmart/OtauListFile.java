/*
 * Holds the parsed OTAU release list for Gson: a default keyfile name plus lists of regular and
 * test releases. Each field has a plain setter and a with-method that sets it and returns this
 * object for chained building.
 */
package com.ixmezo.melodysmart;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class OtauListFile {

    @SerializedName("default_keyfile")
    @Expose
    private String defaultKeyfile;
    /**
     * With no serialized name, the JSON key is the field name releases; the empty list stays if
     * that key is absent.
     */
    @Expose
    private List<OtauRelease> releases = new ArrayList<OtauRelease>();
    @SerializedName("test_releases")
    @Expose
    private List<OtauTestRelease> testReleases = new ArrayList<OtauTestRelease>();

    /**
     * 
     * @return
     *     The defaultKeyfile
     */
    public String getDefaultKeyfile() {
        return defaultKeyfile;
    }

    /**
     * 
     * @param defaultKeyfile
     *     The default_keyfile
     */
    public void setDefaultKeyfile(String defaultKeyfile) {
        this.defaultKeyfile = defaultKeyfile;
    }

    public OtauListFile withDefaultKeyfile(String defaultKeyfile) {
        this.defaultKeyfile = defaultKeyfile;
        return this;
    }

    /**
     * 
     * @return
     *     The releases
     */
    public List<OtauRelease> getReleases() {
        // Returns the stored list itself, so changes made by callers alter this object.
        return releases;
    }

    /**
     * 
     * @param releases
     *     The releases
     */
    public void setReleases(List<OtauRelease> releases) {
        this.releases = releases;
    }

    public OtauListFile withReleases(List<OtauRelease> releases) {
        this.releases = releases;
        return this;
    }

    /**
     * 
     * @return
     *     The testReleases
     */
    public List<OtauTestRelease> getTestReleases() {
        return testReleases;
    }

    /**
     * 
     * @param testReleases
     *     The test_releases
     */
    public void setTestReleases(List<OtauTestRelease> testReleases) {
        this.testReleases = testReleases;
    }

    public OtauListFile withTestReleases(List<OtauTestRelease> testReleases) {
        this.testReleases = testReleases;
        return this;
    }

}
