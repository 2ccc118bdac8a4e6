// Replacement for the OUYA SDK's date parser, which no registry serves: it reads a receipt's date,
// ISO 8601 in UTC.
package tv.ouya.console.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OuyaDateParser
{
    private final SimpleDateFormat mFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );

    public OuyaDateParser()
    {
        mFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    }

    public Date parse( String date ) throws ParseException
    {
        return mFormat.parse( date );
    }
}
