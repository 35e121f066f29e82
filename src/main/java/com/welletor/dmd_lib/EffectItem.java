/*
 * Holds one selectable camera setting: an ID, a key string, display text, an icon, a larger image
 * and a priority. ID, key and image are fixed at construction, while text, icon and priority can
 * be replaced through setters.
 */
package com.welletor.dmd_lib;

import android.graphics.drawable.Drawable;

public class EffectItem 
{
	private int mID;
	private Drawable mIcon;
	private Drawable mImage;
	private String mText;
	private String mKey;
	private int mPriority;
	
	public EffectItem(int id, String key, String text, Drawable icon, Drawable image, int priority)
	{
		mID = id;
		mKey = key;
		mText = text;
		mIcon = icon;
		mImage = image;
		mPriority = priority;
	}
	
	public int getID()
	{
		return mID;
	}
	
	public Drawable getIcon()
	{
		return mIcon;
	}
	
	public Drawable getImage()
	{
		return mImage;
	}
	
	public void setIcon(Drawable icon)
	{
		mIcon = icon;
	}
	
	public String getKey()
	{
		return mKey;
	}
	
	public String getText()
	{
		return mText;
	}
	
	public void setText(String text)
	{
		mText = text;
	}
	
	public int getPriority()
	{
		return mPriority;
	}
	
	public void setPriority(int priority)
	{
		mPriority = priority;
	}

}
