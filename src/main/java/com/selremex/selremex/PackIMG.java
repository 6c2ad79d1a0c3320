/*
 * Reads a packed asset that holds many images behind one header table, and decodes chosen images
 * into bitmaps by name. The constructor parses the table of names and offsets, works out each
 * image's byte size and, if asked, keeps all image bytes in memory. getImages maps the wanted
 * names to table entries, then decodes either from that buffer or by reading the asset again in
 * one forward pass.
 */
package com.selremex.selremex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackIMG {

	public PackIMG(AssetManager ass, String fn,boolean in_memory) {
		try {
			assets=ass;
			filename=fn;
			InputStream inputStream = assets.open(filename);
			DataInputStream bis=new DataInputStream(inputStream);
			// The stream length, taken before any header is read, serves as the file size when
			// sizing the last entry.
			int total=bis.available();
			//читаем все заголовки
			colIMG=bis.readUnsignedShort();
			names=new String[colIMG];
			offsets=new int[colIMG];
			sizes=new int[colIMG];
			
			//заголовки
			byte[] buf=new byte[256];
			// Each entry's size is the gap to the next entry's offset, so offsets must ascend;
			// offsets 40 and 1040 give the first entry 1000 bytes.
			for (int i=0;i<colIMG;i++) {
				int len=bis.readUnsignedByte();
				bis.readFully(buf, 0, len);
				names[i]=new String(buf,0, len,"Cp1251");
				bis.readFully(buf, 0, 4);
				//смещение
				offsets[i]=bytesToInt(buf,0);
				//размер предыдущего
				if (i>0) sizes[i-1]=offsets[i]-offsets[i-1];
			}
			
			// The last entry runs to the end of the file: a total of 5000 with a last offset of
			// 4200 gives it 800 bytes.
			sizes[colIMG-1]=total-offsets[colIMG-1];
			
			if (in_memory) {
				//читаем все картинки в буфер
				raw_data=new byte[total-offsets[0]];
				// Reading resumes right after the header table, so raw_data index 0 stands for
				// file position offsets[0].
				bis.readFully(raw_data);
			} 
			bis.close();
			
			} catch (IOException e) {			
			e.printStackTrace();
			return;
		}
	}
	
	private String filename;
	private String[] names;
	/**
	 * Static, so every instance opens its file through the AssetManager given to the most recently
	 * constructed one.
	 */
	private static AssetManager assets;
	private int[] offsets;
	private int[] sizes;
	
	private byte[] raw_data=null;
	private int colIMG;
	
	/**
	 * Returns an array parallel to wanted, with each name resolved to a table index or -1; names
	 * not in the table leave a null slot.
	 */
	public Bitmap[] getImages(String[] wanted, boolean mutable) {
		int len=wanted.length;
		int[] noms=new int[len];
		
		for (int i=0;i<len;i++) noms[i]=-1;
		
		int tmp=0;
		for (int i=0;i<colIMG;i++) {
			for (int j=0;j<len;j++) {
				if (names[i].equals(wanted[j])) 
				{
					noms[j]=i;
					tmp++;
				}
				if (tmp==len) break;
			}
		}
		if (raw_data==null)
			return getImagesFromFile(noms, mutable);
		else 
			return getImagesFromMemory(noms, mutable);
	}
	  
	private Bitmap[] getImagesFromMemory(int[] noms, boolean mutable) {
		int len=noms.length;
		Bitmap[] res=new Bitmap[len];
		BitmapFactory.Options opts=null;
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB&&mutable) {
			opts=new BitmapFactory.Options();
			opts.inMutable=mutable;
		}
		for (int i=0;i<len;i++) {
			int tmp=noms[i];
			if (tmp<0) continue;
			//если такая же уже загружена, берём её
			for (int j=0;j<i;j++) {
				if (tmp==noms[j]) { res[i]=res[j];break;}
			}
			if (res[i]!=null) continue;
			
			Bitmap tbmp;
			// Table offsets count from the start of the file, so subtracting offsets[0] turns them
			// into positions in raw_data.
			int offset=offsets[tmp]-offsets[0];
			int size=sizes[tmp];
			if (opts!=null) tbmp=BitmapFactory.decodeByteArray(raw_data,offset , size,opts);
			else tbmp=BitmapFactory.decodeByteArray(raw_data, offset, size);
			
			// Before Honeycomb there is no inMutable option, so a mutable result is made by
			// copying to ARGB_8888 and recycling the decoded original.
			if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB&&mutable) {
				res[i]=tbmp.copy(Bitmap.Config.ARGB_8888, true);
				tbmp.recycle();
			}
			else res[i]=tbmp;

		}
		return res;
	}
	  

	private Bitmap[] getImagesFromFile(int[] noms, boolean mutable) {
		int len=noms.length;
		int max_size=0;
		// The two arrays are parallel: the file offset and the result slot, with -1 in both for
		// names not found.
		int[] mass_offsets=new int[len];
		int[] mass_offsets_ndx=new int[len];
		for (int i=0;i<len;i++) {
			if (noms[i]>-1) {
				mass_offsets[i]=offsets[noms[i]];
				mass_offsets_ndx[i]=i;
				if (max_size<sizes[noms[i]]) max_size=sizes[noms[i]];
			} else {
				mass_offsets_ndx[i]=-1;
				mass_offsets[i]=-1;
			}
		}
		
		// One buffer, sized for the largest wanted image, is reused for every read.
		byte[] chunk=new byte[max_size+1];
		//отсортируем по смещению
		try {
			// Bubble sort by offset lets the file be read front to back using only skips; the -1
			// entries sort to the front and are passed over later.
			for (int j=0;j<len;j++)
			{
				boolean sorted=true;	
				for (int i=0;i<len-1;i++) {
					if (mass_offsets[i]>mass_offsets[i+1]) {
						int tmp=mass_offsets[i];
						mass_offsets[i]=mass_offsets[i+1];
						mass_offsets[i+1]=tmp;
						tmp=mass_offsets_ndx[i];
						mass_offsets_ndx[i]=mass_offsets_ndx[i+1];
						mass_offsets_ndx[i+1]=tmp;
						sorted=false;
					}
				}
				if (sorted) break;
			}

			Bitmap[] res=new Bitmap[len];
			BitmapFactory.Options opts=null;
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB&&mutable) {
				opts=new BitmapFactory.Options();
				opts.inMutable=mutable;
			}	
			DataInputStream input=new DataInputStream(assets.open(filename));
			int size = 0;
			for (int i=0;i<len;i++) {
				int nm=mass_offsets_ndx[i];
				if (nm<0) continue;
				
				// The first image read skips its whole offset, and later ones skip only the gap
				// after the previous image; a previous image at 100 with size 40 and a next one at
				// 180 gives a skip of 40.
				int col_skip=mass_offsets[i];
				if (i>0) {
					// Two slots that want the same entry sort next to each other, so the second
					// shares the bitmap just decoded.
					if (mass_offsets[i]==mass_offsets[i-1]) {
						res[nm]=res[mass_offsets_ndx[i-1]];
						continue;
					} 
					else if (mass_offsets[i-1]>-1)
						col_skip-=(mass_offsets[i-1]+size);
				}
				
				input.skipBytes( col_skip );
				size=sizes[noms[nm]];
				input.readFully(chunk, 0, size);
				
			
				Bitmap tbmp;
				if (opts!=null) tbmp=BitmapFactory.decodeByteArray(chunk, 0, size,opts);
				else tbmp=BitmapFactory.decodeByteArray(chunk, 0, size);
				
				if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB&&mutable) {
					res[nm]=tbmp.copy(Bitmap.Config.ARGB_8888, true);
					tbmp.recycle();
				}
				else res[nm]=tbmp;

				
			}
			input.close();
			return res;
			
		} catch (IOException e) {		
			e.printStackTrace();
			// Any read failure discards all results and returns null.
			return null;
		}
	  }
	  
	/**
	 * Builds an int from four big-endian bytes, masking each byte to its own 8 bits so sign
	 * extension does not spill; 0x00,0x00,0x01,0x80 gives 384.
	 */
	public static int bytesToInt(byte[] bytes,int offset) {
	     int result = bytes[offset] << 24 & 0xff<<24;
	            result+=bytes[offset+1] << 16 & 0xff<<16;
	            result+=bytes[offset+2] << 8 & 0xff<<8;
	           result+=bytes[offset+3] & 0xff;
	 return result;
	}
}
