/*
 * Robolectric tests for three helpers: SHA-1 hex hashing, decoding a Base64 image into a Drawable,
 * and a shared media player holder.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;

import com.weltaren.appdown.Crypto;
import com.weltaren.sourcekit.image.Base64Drawables;
import com.weltaren.sourcekit.vast.PlayerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeltarenUtilsTest {
    /** A 3 x 2 red PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==";

    @Test
    public void sha1KeepsLeadingZerosAndAnswersEmptyOnNull() {
        // This is the standard SHA-1 vector for "abc", written as all 40 lowercase hex digits.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypto.sha1("abc"));
        // This digest begins with two zero digits, so a hex conversion that drops leading zeros
        // would give 38 characters and fail here.
        assertEquals("008451a05e1e7aa32c75119df950d405265e0904", Crypto.sha1("127"));
        // Null input yields an empty string, not an exception.
        assertEquals("", Crypto.sha1(null));
    }

    @Test
    public void decodesBase64Image() {
        Drawable drawable = Base64Drawables.decodeDrawable(RuntimeEnvironment.getApplication().getResources(), PNG);
        assertEquals(3, drawable.getIntrinsicWidth());
        assertEquals(2, drawable.getIntrinsicHeight());
    }

    @Test
    public void playerIsSharedUntilReleased() {
        PlayerHolder holder = PlayerHolder.getInstance();
        // getInstance hands back one shared holder.
        assertSame(holder, PlayerHolder.getInstance());
        android.media.MediaPlayer player = holder.getPlayer();
        assertSame(player, holder.getPlayer());
        holder.release();
        // After release, getPlayer makes a fresh player instead of returning the released one.
        assertNotSame(player, holder.getPlayer());
    }
}
