/*
 * Holds a file's length and MD5, both as strings, in public fields.
 */
package com.melvebex.qqspeak.entity;

public class FileInfo
{
	public String filelen;
	public String filemd5;
}
