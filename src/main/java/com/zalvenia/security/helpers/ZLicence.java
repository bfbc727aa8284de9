package com.zalvenia.security.helpers;

import java.util.Date;

/**
 * The stored licence. With no stored licence it is neither active nor expired.
 */
public class ZLicence {
    public boolean status;
    public boolean testLicense;
    public Date dateEnd;
    public Date dateStart;

    /** The server granted it and its end date is ahead. */
    public boolean isActive() {
        return status && dateEnd != null && dateEnd.after(new Date());
    }

    public boolean isExpired() {
        return dateEnd != null && !dateEnd.after(new Date());
    }

    public boolean isTestLicense() {
        return testLicense;
    }
}
