/*
 * Static helpers used across the SDK: three methods turn embedded Base64 text into Bitmaps, one
 * reads a stream into a string, two format dates, one checks the network and one builds a prefixed
 * key. The class keeps no state and needs no call order; each method builds its own decoder,
 * reader or SimpleDateFormat for the call.
 */
package com.privinex.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SdkUtils {
    public static Bitmap getBitmapOne() {
        // The text is decoded again on every call, so each call returns a new Bitmap;
        // decodeByteArray returns null rather than throwing when the bytes are not a decodable
        // image.
        byte[] decodedByte = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAFoAAABaCAMAAAAPdrEwAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAELUExURQAAAP////////////////39/f///0xpcRwcHN/f3wICAv///+zs7AEBAbW1tVVVVXZ2dv///ygoKLOzs/////b29v///w4ODhYWFv///+jo6L+/v////////+fn5////////3d3d////0ZGRv///6ioqP///xQUFOLi4u/v7////4WFhf///////2tra93d3XFxcf///8XFxfT09FBQUP////n5+f///6Kiov///3x8fP///////////+Hh4f///1JSUmRkZP///zs7OysrK////xoaGv///wgICP///////////wsLCyYmJj8/P9/f3////4eHh////+Xl5R4eHv///////2VlZf///zaPXQYAAABYdFJOU7PCLAbd/QIAufKzgPez48bPbbvir/rFtbfu9ebvXPXKUc+JwwPe+7fz917UZuTM8M586PrFqfwp3VDRIyEF83fGyp7AvJO40rTf7Pm1u8HxK9SU9LkkIMtDqaRZAAADR0lEQVRYw82Z51YiQRCFmzQoQREQlCBBsgooiOQkQUDFsOG+/5PsyKo7CMN0D9Y5e395nOrPdqa7qvsWs5KJccRIN7VO3zCeTGez6WRs6HdqN9J3oJ8OvMdY0bH34Gk7dMNufgMFrqr17u1gdHc3Gtx269WrwNtvzfaGXnQi7JMBjj2Xm63I7dpzyA994YQOtOlcnvChZ9/JVOTc9xzKUz83iaJzF0Am5mcb5Y9lgIucENpoAAp5G9OULV8ADEZudCueQrbI+OQsZpGKt/jQzQgsyTTjVjppQeQXDzoawskpE9LpCUJRbfQlEDxigjoKApcaaOkFljOmQ2cWDKVNaNM1Kj2mS70Krk3qaOkapTLTqXIJ15IqeojSI9OtxxKGauhLVMpsC5UrS99SgY7C0mNb6bcF0XXoZghnbEudIdRcRbciCOol7jx8/BREpLWCjuNEsVPuRcg/dl8/2EcniH9FG1MWxe5+nu+IkLH7GX5qSRm/oA1IKuY8VwRrvo3dpeAkDMvoHLJp9XABMktnkVOiTRcobhzATWasiAuTAn2OguYQTjJjBZz/QyfMyDM97LVBeZgTn+gwMjamg70+xJZB+BPtQ4x7IEdADL4PdAOHfibOVn3sP0TjHW2HR3CwxkMP7O9oM/bFh2/6s/sw/0Ub4XAKT23jP2RzwLhAH2BP+IVqfIY9HCzQXrhEl4HW4nHB+4aWjuEWXGKay9KNY0lG3yAguDE4NlMANzK6hiux7cyTAq5Qk9EdVIVSBVdyqaIjo/uoiyQ4vpRYR19GG9AVSJ6cybYr1xpmHeOWP+XzlohbjGX0BAPucsJdfAaYyOgpRrxFsN3mLZkjTGX0DHecBbYNtDmL8R1mtGjCF0L4GQkXH+GWIdzohOmJMKkSlgLCAkZYdikPC99/xHE68ER9MKM8ThIeggmP7pQXDsJrEuHljvJKSniR/nL9FyAvguf3G67/S6aFEFkOnz8rjMpV00JptTy8ipCXfJl1VsuSQfQgRFZqrUFEaGt9hxnXUzHjKC1Eq/WFzPiktGsJTWZ53kMqa5zS0CdtQ+hsnjT5Wj4mkZYPE2n5UDaqSNtrpE1BylbmQj+JGrDvX1StbWz8n5vd+vUH8x4RfiSbdvcAAAAASUVORK5CYII=",
                Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public static String readStreamToString(InputStream inputStream) {
        StringBuffer buff = new StringBuffer();
        String line;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(inputStream));
            // readLine strips line terminators and none are added back, so a stream holding "a\nb"
            // comes back as "ab".
            while ((line = in.readLine()) != null) {
                buff.append(line);
            }
        } catch (IOException e) {
            // On a read error the lines gathered so far are still returned, so the caller cannot
            // tell a partial string from a complete one.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    // Closing the BufferedReader also closes inputStream, so the caller cannot
                    // read from it afterwards.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buff.toString();
    }

    /**
     * For example, "key" becomes "PriviNex_key".
     */
    public static String withAdscendPrefix(String param) {
        return "PriviNex_" + param;
    }

    public static String formatDateWithAmPm(String unformattedDate, String nextDate, String outputPattern) {
        try {
            // The last five characters are cut before parsing, so the input must carry exactly
            // five extra characters after the seconds field; input shorter than five characters
            // throws StringIndexOutOfBoundsException and null throws NullPointerException, neither
            // of which is caught here.
            String trimmedDate = unformattedDate.substring(0, unformattedDate.length() - 5);
            // Parsing uses the default time zone and locale, and parse(String) ignores any text
            // left after the seconds field.
            Date date = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(trimmedDate);
            // The suffix is appended with no space, so pattern "h:mm" on a time of 17:30 gives
            // "5:30PM".
            String validUntil = new SimpleDateFormat(outputPattern).format(date);
            // The hour of the day is read from the parsed date, whatever the output pattern shows.
            // Hours 12 to 23 get "PM" and 0 to 11 get "AM".
            int validUntilHours = Integer.parseInt(new SimpleDateFormat("HH").format(date));
            if (validUntilHours > 11) {
                validUntil = validUntil + "PM";
            } else {
                validUntil = validUntil + "AM";
            }
            return validUntil;
        } catch (ParseException unparsedError) {
            // On a ParseException the input comes back unchanged, trailing five characters
            // included.
            return unformattedDate;
        }
    }

    public static String formatDate(String outputPattern, Date date) {
        // Locale.US fixes month and day names to English whatever the device language; the time
        // zone is still the device default.
        return new SimpleDateFormat(outputPattern, Locale.US).format(date);
    }

    public static boolean isNetworkConnected(Context context) {
        // A null context is reported as offline instead of failing.
        if (context == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when no default network is active.
            if (activeInfo == null) {
                return false;
            }
            NetworkInfo.DetailedState state = activeInfo.getDetailedState();
            // Only CONNECTED counts; CONNECTING, SUSPENDED and every other detailed state fall
            // through to false.
            if (state == NetworkInfo.DetailedState.CONNECTED)
                return true;
        } catch (Exception e) {
            // Any exception, for example from a null ConnectivityManager or a missing
            // network-state permission, is logged at debug level and the method reports offline.
            Log.d(SdkUtils.class.getSimpleName(), "" + e);
        }
        return false;
    }

    public static Bitmap getBitmapTwo() {
        // The literal contains \n line breaks; the Base64 decoder skips them, so they do not
        // change the decoded bytes.
        byte[] decodedByteTwo = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAACEAAAAhCAYAAABX5MJvAAAAAXNSR0IArs4c6QAAA6hJREFUWAnF\nlluIjVEUx//bneQ2LiWSaEIyg0iR6wNRKNSEByleZoy7PHpDyd0DkZTLuJVyfXSnRBm3hyl3T0y5\n5DbMbL+9z2zOnPnOfMd3Jr46Z397r7X+67/X2mvtT8rzsTs1JE8ItcgHwEpGLXXAj3kA5UVCuzUa\n32MYx+TBIb9I4HhOvfMwJuKSXySMJ3GApPwfEnaPimXVUzVaw/YL7A6NTBQGjJJHwvrdXzAr9R6c\ncxzQxNFITiKVgtN+93Vy478lUd8b+uurznsS1brIuehDSob6+V/+JYtEKvSXzFp9dv7MBn1huKRW\nyaKRjIQ7D6kU/Nmzm6fOyZ+1HN/+mgSpGAD2YGJwtoEPy+GUCu1uFTZYz2FiMJpCPjej2zYHfafS\nmd9DU6rpmfpgnQWriPUPmbLIudU31WqdcUJ2V0SJHeO1N2FeD9DLSKOwWKsqs1xVYRpGesdAUhIX\niX7ob+L3Gt0Ss0wPPAkHYjeog7prBwRcvpcgTJWfEzbTY3dpHvj7gDtBk1thVlFfPL9JBD9pisdR\nXBkUgzzJ6DdYoO20xrlRG2xEwjkht/2gd5RwdQkhS+LcY23XMLVWBTjV5H8BaWyU6sjqMGV6ocsa\nj+FpyNyCVGkSEpyRMgjcAuekrmhiFAGHGxmJdIcc2gmE8TBr9/gthmB1ujzqHdIFIB9E5i65hdhc\njdILa5GRCEI3mnL2UEP1GG5Jq/npsibeS5CN0HcVxxFwGLEkvKM69Kx6QeaMn8f9OT2nX0sjz+HJ\njUQ7zQbrrlmtVzlgiop6g94dtfd2sSa5kUhd05F9g5IeFOnF+D4zN1KWsRhLwm6jTKXJ+tGwebna\n5/TvJ1FP3Oh7QTp4ja+siXajuqYvR73HkqCdz8TwMV9QTwOAb/PddZd5oX5qrB+ZQ6Y46KD/nPdK\nddKssJZtjCfRgjZudSoAUH7lELtJtVTQSyZR+zfd6OfSDS//rUw0crjem+wT7KwjeG9ptcMpt3dq\nR+27W9J1vnJdC77CiP44nB5B5wG3wiL0uyGrxL4n+h+DXubYdCTqNANQl4beAN4HvAaooigCDpjr\n/bo++Qb1jcqoZKkvNlVEboaTZ3viInECEi7nnQFbjZO92YAy10nLUta28vuA7W1ss34IZyVht7KX\nNqTC6BlESuh8jzIdxc05wEOongowBoDUo/5btJFZ9nS01lSMD2E8KgkB54m0PeYkjWYTBzkd0xp5\nj1uwW/jEacanufGakVoK6hcLTwQ8Zbj/IgAAAABJRU5ErkJggg==",
                Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByteTwo, 0, decodedByteTwo.length);
    }

    public static Bitmap getBitmapThree() {
        byte[] decodedByteThree = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAACEAAAAhCAYAAABX5MJvAAAAAXNSR0IArs4c6QAAAvpJREFUWAnN\nV02IjlEUfu58mHyYwviJQgkbYuajkYlYjKFGfpOFsLEyvwt9KzU15W8U82GnaEpDtpMNCyspC81O\nysKKsFB+ig/Hc19zZ97vvvf9N7j19p57zrnnPPece8+9F8jZ5AoW5TSBurwGUMCAnMPcPHZygZB+\nTIPCQTRg7z8DgUbsIIh5EALJ0XJFgn6N8za5gDlZcWQGwVTUMQr7PccK9ZiNjr8OgknYSqcLfY4P\n+ehUZOZIMA4mFcbhLkanaDpp/plACJgIhQOWoyLmY7fFS9TNBAIVtND60oCHYHQCKi5GNhCFQCqM\n7Q6pcJGmbNlAhNcFvU13psQAJUNYxtJ7lgOT7vN6rof2UEeCF5Q9D5XbAoU7SvMYwpUEMkJyk60z\nZX3BZ1baLtWFm146VDdeYgytZA5qTFPmeNLwM3xHSQPQLC8SkzIiuIY29ocpWezn/yFaOMUhvEdZ\n9eObsRkAoQUyyEpYxC2Smfa9thFognfknVCduG/LnCC0kleQrqOXxHlGZYY9MGX/Ied9TPXhtWtc\nKAijzPQ0kx4hkNWGl+Jf5STOoBMX6Sh0rcWC0A6ZnlmYiVEC2Z4CgOAHtnDRP4kbk6hYqdPcTipx\nHTE+FeeeyH4iJbmMFbRcMtYT/8PLe42JRCAwPXBi1hiJ6NjHvVM1GQgg24VFYblcxUanZx8zFgSN\nLOF62Owb4yff4ieOMPejfqZFx0YjFgSXlr68BHeR4AH561l677IA7SGQHn5fLQBw3MAcKgGWxQge\n21XOvsy9365O4Y3RJpAK+S0EYp+gqxjNdUbP9Y+MBE/XBYyBvtD+bsKDropWzt5ZfFgTxngulAjk\nhhky/o9MSSQIhlJf6QueIcFtVosm1YunloOaLg+mL4zKSUblMMF88IQx175oEPqJJ/jEynecho+q\nMj7WeIzoMFr3KN7A7zG/tXw4rwlTDwUx/shtIIBmhnk4zEAUn8Bf4RG2MSoDfLXui9J1yuQSGvmO\nyHt6Ttj2tvpE7z8kfgEBE5opJcR8YQAAAABJRU5ErkJggg==",
                Base64.DEFAULT);
        // As in the other two getters, a new Bitmap is built per call, or null if the bytes cannot
        // be decoded.
        return BitmapFactory.decodeByteArray(decodedByteThree, 0, decodedByteThree.length);
    }

}
