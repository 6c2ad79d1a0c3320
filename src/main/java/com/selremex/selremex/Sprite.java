/*
 * Holds a bitmap with its position, scale and rotation, and keeps width and height as the scaled
 * pixel size; loadImage decodes files from the gfx asset folder.
 */
package com.selremex.selremex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Sprite
{
	public Bitmap bmp;
	public int x=0;
	public int y=0;
	public int height;
	public int width;
	
	public float scal_x=1;
	public float scal_y=1;
	public float rotate=0;
	/**
	 * Needs bmp set first; width and height are truncated to int.
	 */
	public void setScale(float sx,float sy) {
		scal_x=sx;scal_y=sy;
		width=(int)(scal_x*bmp.getWidth());
		height=(int)(scal_y*bmp.getHeight());
	}
	public void setSize(int w,int h) 
	{
		setScale(w*1f/bmp.getWidth(),h*1f/bmp.getHeight());
	}
	/**
	 * Scales both axes by one factor, so a 200x100 bitmap sized to width 50 gets scale 0.25 and
	 * height 25.
	 */
	public void setSizeW(int w) 
	{
		float s=w*1f/bmp.getWidth();
		setScale(s,s);
	}

	public void free() { if (bmp!=null&&!bmp.isRecycled()) bmp.recycle();}
	
	public static Bitmap loadImage(AssetManager ass,String filename) {
		Bitmap bitmap=null;
		BitmapFactory.Options opts=new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and drops alpha.
		opts.inPreferredConfig=Bitmap.Config.RGB_565;
		try {
			InputStream input=ass.open("gfx/"+filename);
			BufferedInputStream buffer=new BufferedInputStream(input);
			Bitmap tmp_bmp=BitmapFactory.decodeStream(buffer,null, opts);
			buffer.close();
			bitmap=tmp_bmp;
		}catch (IOException e) {
			// The method then returns null.
			e.printStackTrace();
		}
		return bitmap;
	}
 
}
