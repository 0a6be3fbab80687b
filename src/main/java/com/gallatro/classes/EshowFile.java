/*
 * Plain data holder for one record as MyDB stores it in either the eshow_file or the playlist
 * table, with a getter and setter per field. The constructors fill different subsets of fields.
 * The ten-argument one matches an eshow_file row without its id. The eight-argument one matches a
 * playlist row in column order. The shorter ones set only id and name, optionally with bin number
 * and tag. Fields a constructor leaves unset keep Java defaults: null strings, zero ints and false
 * booleans.
 */
package com.gallatro.classes;

public class EshowFile {

    int id;

	String binNo,tag,name,productId,gmt80,gmt160;
	int playback,gmtNo;
	boolean isPurchased,isSent;

public boolean isSent() {
	return isSent;
}
public void setSent(boolean isSent) {
	this.isSent = isSent;
}
public int getGmtNo() {
	return gmtNo;
}
public void setGmtNo(int gmtNo) {
	this.gmtNo = gmtNo;
}
public int getPlayback() {
	return playback;
}
public void setPlayback(int playback) {
	this.playback = playback;
}
public EshowFile() {
		super();
	}
	/**
	 * Sets every field except id, so id stays 0 until setId is called or the row is read back from
	 * the database.
	 */
	public EshowFile(String binNo, String tag, String name, String productId,
			boolean isPurchased, int playback, int gmtNo, Boolean isSent,String gmt80,String gmt160) {
		super();
		this.binNo = binNo;
		this.name = name;
		this.tag = tag;
		this.productId = productId;
		this.isPurchased = isPurchased;
		this.playback = playback;
		this.gmtNo = gmtNo;
		// The Boolean parameter is unboxed into the primitive field here, so passing null throws
		// NullPointerException.
		this.isSent = isSent;
this.gmt80=gmt80;
this.gmt160=gmt160;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public boolean isPurchased() {
		return isPurchased;
	}
	public void setPurchased(boolean isPurchased) {
		this.isPurchased = isPurchased;
	}
	public EshowFile(int id, String binNo, String tag, String name) {
		super();
		this.id = id;
		this.binNo = binNo;
		this.name = name;
		this.tag = tag;
	}

	public EshowFile(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	/**
	 * MyDB.getPlaylist passes cursor columns 0 to 7 to this constructor by position, so its
	 * parameter order must stay id, name, tag, gmtNo, isSent, playback, gmt80, gmt160.
	 */
	public EshowFile(int id, String name, String tag, int gmtNo,
			boolean isSent, int playback,String gmt80,String gmt160) {
		super();
		this.id = id;
		this.name = name;
		this.tag = tag;
		this.gmtNo = gmtNo;
		this.isSent = isSent;
		this.playback = playback;
this.gmt80=gmt80;
this.gmt160=gmt160;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBinNo() {
		return binNo;
	}

	public void setBinNo(String binNo) {
		this.binNo = binNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getGmt80() {
		return gmt80;
	}

	public void setGmt80(String gmt80) {
		this.gmt80 = gmt80;
	}

	public String getGmt160() {
		return gmt160;
	}

	public void setGmt160(String gmt160) {
		this.gmt160 = gmt160;
	}
}
