/*
 * Gson model of one firmware release: four strings, with file_name and release_date mapped from
 * snake_case keys and only exposed fields used when Gson requires the annotation. Setters and
 * with-methods both assign; the with-forms return this for chaining.
 */
package com.ixmezo.melodysmart;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OtauRelease {
	@Expose
	private String version;
	@SerializedName("file_name")
	@Expose
	private String fileName;
	@SerializedName("release_date")
	@Expose
	private String releaseDate;
	@Expose
	private String keyfile;

	/**
	 * @return The version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            The version
	 */
	protected OtauRelease withVersion(String version) {
		this.version = version;
		return this;
	}

	/**
	 * @return The fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return The releaseDate
	 */
	public String getReleaseDate() {
		return releaseDate;
	}

	/**
	 * @return The keyfile
	 */
	public String getKeyfile() {
		return keyfile;
	}
	
	public String toItemString(){
		
		// Concatenation prints a missing field as "null", e.g. version 1.2 with no date gives "1.2
		// @ null".
		return ""+version+" @ "+releaseDate;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param fileName
	 *            The file_name
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public OtauRelease withFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	/**
	 * @param releaseDate
	 *            The release_date
	 */
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public OtauRelease withReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
		return this;
	}

	/**
	 * @param keyfile
	 *            The keyfile
	 */
	public void setKeyfile(String keyfile) {
		this.keyfile = keyfile;
	}

	public OtauRelease withKeyfile(String keyfile) {
		this.keyfile = keyfile;
		return this;
	}

}
