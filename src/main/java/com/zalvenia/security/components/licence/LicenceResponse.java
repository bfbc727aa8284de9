/*
 * Wraps a licence check result as a status flag, a message, a test flag and three date strings,
 * built either from a local ZLicence object, from a server JSON reply with "error"/"success" keys,
 * or from a caller-given status plus a JSON body. Callers read the values through the getters, and
 * updateTexts replaces one known server message with a localized string.
 */
package com.zalvenia.security.components.licence;

import android.content.Context;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.ZLicence;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenceResponse {
  /**
   * These defaults stay in place when a JSON constructor cannot parse the reply or finds neither
   * flag, so such a response reports OK and not test.
   */
  private boolean testLicence = false;
  private boolean status = true; //ok
  private String message;
  private String dateString;
  private String dateStartString;
  private String ctime;
  private String raw;

  public LicenceResponse(ZLicence licence) {
    testLicence = licence.isTestLicense();
    status = licence.isActive();
    message = "trust interval";
    // Local time with no zone or milliseconds; ctime and a missing start date both use the current
    // time.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    dateString = sdf.format(licence.dateEnd);
    if (licence.dateStart == null)
      dateStartString = sdf.format(new Date());
    else
      dateStartString = sdf.format(licence.dateStart);
    ctime = sdf.format(new Date());
  }

  public LicenceResponse (String resp) {
    // Kept before parsing so toString can show the reply even when it is not valid JSON.
    this.raw = resp;
    JSONObject json;

    try {
      json = new JSONObject(resp);
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    // getInt throws when "error" is absent or not a number; the empty catch makes the key
    // optional.
    try {
      if (json.getInt("error") == 1) {
        status = false;
        message = json.getString("errorMessage");
      }
    } catch (JSONException e) {
    }

    // Checked after the error block, so a reply with both flags set to 1 ends with status true and
    // the success message. If a later success key is missing, the fields set before it keep their
    // values and the rest stay null.
    try {
      if (json.getInt("success") == 1) {
        status = true;
        message = json.getString("successMessage");
        dateString = json.getString("expires");
        ctime = json.getString("time");
        dateStartString = json.getString("activate");
        testLicence = json.optBoolean("test_license", false);
      }
    } catch (JSONException e) {
    }
  }

  public LicenceResponse(boolean status, String resp) {
    this.status = status;
    this.raw = resp;

    try {
      JSONObject json = new JSONObject(resp);
      if (status == true) {
        dateString = json.getString("expires");
        dateStartString = json.getString("activate");
        ctime = json.getString("time");
      } else {
        // A failed status stores the epoch's Date.toString text, a different format from the one
        // the success path and the first constructor use.
        dateString = new Date(0).toString();
        dateStartString = new Date(0).toString();
        ctime = new Date(0).toString();
      }
      // Read for both statuses; if parsing throws earlier, it keeps its false default.
      testLicence = json.optBoolean("test_license", false);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public void updateTexts(Context ctx) {
    // Only this exact text is swapped.
    if (message.equals("License has expired")) {
      message = ctx.getString(R.string.licence_expired_msg);
    }
  }

  public boolean isOK() {
    return status;
  }

  public boolean isTestLicence() {
    return testLicence;
  }

  @Override
  public String toString() {
    return String.format("LicenceResponse: %s", raw);
  }

  public String getMessage(){
    return message;
  }

  public String getExpiration(){
    return dateString;
  }

  public String getStartDate(){
    return dateStartString;
  }

  public String getTime(){
    return ctime;
  }
}
