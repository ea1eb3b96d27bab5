/*
 * Models a country of a service, identified by ISO code, with a display name worked out when the
 * object is built. Rows from CountryDbAdapter go through getCountries(Cursor), which reads an
 * optional per-country newspaper count and sorts the result by name. Newspaper lookups go through
 * the newspapers-to-countries adapter. getFlag keeps flag images in a cache directory and
 * downloads a flag only when its file is missing.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Country {
    private final long mServiceId;
    private final String mISOCode;
    private String mName;
    /**
     * -1 means not loaded; it is set from a "news_count" column when the cursor has one, or on
     * first use of getNewspapersCount otherwise.
     */
    private int mNewspaperCount = -1;

    public Country(long serviceId, String name, String ISOCode) {
        mServiceId = serviceId;
        mName = name;
        mISOCode = ISOCode;

        // The name passed in survives only for an empty ISO code or for "ks"; "_i" takes the
        // international string resource, and any other code takes the Locale display name in the
        // device language, for example "de" shown as "Germany" on an English device.
        if (!TextUtils.isEmpty(mISOCode)) {
            if (!"ks".equalsIgnoreCase(mISOCode)) {
                if ("_i".equalsIgnoreCase(mISOCode)) {
                    mName = GApp.sInstance.getResources().getString(R.string.international);
                } else {
                    try {
                        mName = new Locale(Locale.getDefault().getLanguage(), mISOCode).getDisplayCountry();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public long getServiceId() {
        return mServiceId;
    }

    public String getISOCode() {
        return mISOCode;
    }

    public String getName() {
        return mName;
    }

    public int getNewspapersCount() {
        if(mNewspaperCount == -1) {
            mNewspaperCount = GApp.sInstance.getNewspapersToCountriesDbAdapter().getNewspapersCount(mServiceId, mISOCode);
        }
        return mNewspaperCount;
    }

    public List<Newspaper> getNewspapers() {
        return Newspaper.getNewspapers(GApp.sInstance.getNewspapersToCountriesDbAdapter().
                getNewspapers(mServiceId, mISOCode));
    }

    public static List<Country> getCountries(long serviceId) {
        return getCountries(CountryDbAdapter.getCountries(serviceId));
    }

    public static Country getCountry(long serviceId, String ISOCode) {
        // Returns null both when the adapter gives no cursor and when no country has that ISO
        // code.
        List<Country> result = getCountries(CountryDbAdapter.getCountry(serviceId, ISOCode));
        if(result == null || result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    public static List<Country> getCountries(Cursor cursor) {
        List<Country> result;

        if(cursor == null) {
            result = null;
        } else {
            result = new ArrayList<>();
            try {
                int serviceIdColumn = cursor.getColumnIndex("service_id");
                int isoColumn = cursor.getColumnIndex("iso_code");
                int nameColumn = cursor.getColumnIndex("name");
                int newspaperCountColumn = cursor.getColumnIndex("news_count");

                while(cursor.moveToNext()) {
                    Country country = new Country(cursor.getLong(serviceIdColumn),
                            cursor.getString(nameColumn), cursor.getString(isoColumn));

                    // getColumnIndex gives -1 for a missing column; only a column at an index
                    // above 0 is read here, and otherwise the count is left for the lazy lookup.
                    if (newspaperCountColumn > 0) {
                        country.mNewspaperCount = cursor.getInt(newspaperCountColumn);
                    }

                    result.add(country);
                }
            } finally {
                cursor.close();
                DatabaseHelper.closeDatabase();
            }

            final Collator collator = Collator.getInstance();
            // At SECONDARY strength, letters that differ only in case compare equal, but accents
            // still count, so "Peru" and "Perú" are kept in a fixed order.
            collator.setStrength(Collator.SECONDARY);
            Collections.sort(result, new Comparator<Country>() {
                @Override
                public int compare(Country lhs, Country rhs) {
                    return collator.compare(lhs.getName(), rhs.getName());
                }
            });
        }

        return result;
    }

    public static Country create(long serviceId, Attributes attributes) {
        // The pattern removes one whitespace character at the start and one at the end, so "
        // France  " becomes "France "; for a non-empty ISO code, the constructor replaces the name
        // anyway.
        return new Country(serviceId, attributes.getValue("name").replaceAll("(^\\s)|(\\s$)", ""),
                attributes.getValue("ISOCode"));
    }

    /**
     * Returns null when the service or its images URL cannot be found; otherwise it decodes the
     * cached file and downloads it only when the file is absent.
     */
    public static Bitmap getFlag(Context ctx, Country country) {
        String isoCode = country.getISOCode();

        Service service = Service.getById(country.getServiceId());
        if (service == null)
            return null;
        Service.ImagesUrl imagesUrl = service.getImagesUrl();

        if (imagesUrl == null)
            return null;

        String size = imagesUrl != null ? imagesUrl.getVersion() : "480";
        // The file name includes the images version, so a different version makes a new cache
        // entry, for example "flag_fr_480".
        String flagFileName = "flag_" + isoCode + "_" + size;

        File flag = new File(DataStorageHelper.getCacheDir("store_country"), flagFileName);
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        // RGB_565 uses two bytes per pixel instead of four, which halves memory for these small
        // flags.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (flag.exists()) {
            bitmap = BitmapFactory.decodeFile(flag.getAbsolutePath(), options);
        } else {
            InputStream is = null;
            OutputStream os = null;

            try {
                String baseUrl = imagesUrl != null ? imagesUrl.getUrl() : "http://cache-styles.example/res/v480/images/";
                is = (InputStream) new URL(baseUrl + "flags/countries/32/" + isoCode + ".png").getContent();

                os = new FileOutputStream(flag);
                int len;
                byte[] buf = new byte[8192];

                // Copies in 8 KB chunks until read returns 0 or less.
                while ((len = is.read(buf)) > 0)
                    os.write(buf, 0, len);
            } catch (OutOfMemoryError e) {
                // whatever was written is still checked below
            } catch (Exception ex) {
                // whatever was written is still checked below
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Whatever was written, possibly a partial file, is decoded; decodeFile returns null
            // when the data cannot be decoded.
            if (flag.exists())
                bitmap = BitmapFactory.decodeFile(flag.getAbsolutePath(), options);
        }

        return bitmap;
    }
}
