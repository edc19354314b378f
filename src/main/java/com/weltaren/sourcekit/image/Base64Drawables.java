/*
 * Turns a Base64 string of image bytes into a Drawable that wraps the decoded Bitmap.
 */
package com.weltaren.sourcekit.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

public class Base64Drawables {

	public static Drawable decodeDrawable(Resources resources, String encodedString) {
		byte[] imageData = Base64.decode(encodedString, Base64.DEFAULT);
		// BitmapFactory returns null for bytes it cannot decode, and that null goes straight into
		// the BitmapDrawable.
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		return new BitmapDrawable(resources, bitmap);
	}
	
}
