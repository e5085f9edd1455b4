/*
 * A picture kept by its path, with the pixel width and height turned into strings at construction,
 * so the getters return text rather than numbers.
 */
package com.melvebex.qqspeak.entity;

public class ImageItem
{
	private String imagePath;
	private String imageWidth;
	private String imageHeight;

	public ImageItem(String imagePath, int imageWidth, int imageHeight)
	{
		this.imagePath = imagePath;
		this.imageWidth = String.valueOf(imageWidth);
		this.imageHeight = String.valueOf(imageHeight);
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public String getImageWidth()
	{
		return imageWidth;
	}

	public String getImageHeight()
	{
		return imageHeight;
	}
}
