/*
 * Holds a licence read from SP or built from a server's LicenceResponse; isActive needs both a
 * granted status and a future end date, while isExpired looks only at the end date.
 */
package com.zalvenia.security.helpers;

import com.zalvenia.security.components.licence.LicenceResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The stored licence. With no stored licence it is neither active nor expired.
 */
public class ZLicence {
    public boolean status;
    public boolean testLicense;
    public Date dateEnd;
    public Date dateStart;

    public ZLicence() {
    }

    /** The licence that a check's answer grants; dates the server did not send stay null. */
    public ZLicence(LicenceResponse resp) {
        status = resp.isOK();
        testLicense = resp.isTestLicence();
        dateEnd = parse(resp.getExpiration());
        dateStart = parse(resp.getStartDate());
    }

    private static Date parse(String date) {
        try {
            // Parses in the device's default time zone; text that does not fit the pattern gives
            // null, as a missing value does.
            return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The server granted it and its end date is ahead. */
    public boolean isActive() {
        return status && dateEnd != null && dateEnd.after(new Date());
    }

    public boolean isExpired() {
        // A null end date is neither expired nor active; an end equal to now counts as expired.
        return dateEnd != null && !dateEnd.after(new Date());
    }

    public boolean isTestLicense() {
        return testLicense;
    }
}
