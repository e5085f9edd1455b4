package com.melvebex.qqspeak.entity;

/**
 * One picture as the upload service's "picinfo" describes it; Gson fills the fields by name.
 */
public class PicInfo
{
	private String albumid;
	private String lloc;
	private String sloc;
	private String type;
	private String height;
	private String width;

	public String getAlbumid()
	{
		return albumid;
	}

	public String getLloc()
	{
		return lloc;
	}

	public String getSloc()
	{
		return sloc;
	}

	public String getType()
	{
		return type;
	}

	public String getHeight()
	{
		return height;
	}

	public String getWidth()
	{
		return width;
	}
}
