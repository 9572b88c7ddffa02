// Stand-in for Openfire: only the member the plug-in calls.
package org.jivesoftware.util;

import java.util.Date;

public class StringUtils
{
    public static String dateToMillis(Date date)
    {
        // The value is unpadded here, whereas Openfire pads it with zeros to fifteen digits.
        return String.valueOf(date.getTime());
    }
}
