/*
 * Supports dictation recording: it names a new AMR file and stores a dictation record, measures
 * durations, cuts a millisecond range out of the recorded AMR file, writes the XML header for a
 * dictation, and sends appointment status to the web service. Most shared state is static: the
 * current audio file name, the delete range, the pause position and the date pieces from the last
 * generated name, so all instances see the same values. generateInitialAudioFileName must run
 * before those date pieces are read, and initializeDictationData keeps that order. The header and
 * database methods need the application and database handler, set by the Activity constructor or
 * by initializeDictationData.
 */
package com.m2.smartdm.dictate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.m2.smartdm.utils.AppointmentsCard;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.webservices.WebServiceCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class Utils {
    /**
     * Static and shared by every instance; getFilename and editAudioFile both resolve it under
     * DICTATIONS_PATH, so it must be set before either runs.
     */
    public static String audioFileName;


    /**
     * The getter is static but the setter is an instance method; both reach the same static field,
     * so a value set through one instance is seen everywhere.
     */
    public static long getDeleteStartPostion() {
        return DeleteStartPostion;
    }

    public void setDeleteStartPostion(long deleteStartPostion) {
        DeleteStartPostion = deleteStartPostion;
    }

    public long getDeleteStopPostion() {
        return DeleteStopPostion;
    }

    public void setDeleteStopPostion(long deleteStopPostion) {
        DeleteStopPostion = deleteStopPostion;
    }

    //Delete start and stop posion
    public static long DeleteStartPostion;
    /**
     * Both delete bounds are milliseconds into the recording; editAudioFile turns them into byte
     * offsets.
     */
    public static long DeleteStopPostion;

    public long currentPlayPostion;


    private SmartDMApplication mApplication;
    private DatabaseHandler mDBHandler;
    /**
     * These four date pieces are written together by generateInitialAudioFileName from one
     * Calendar, so they describe the same instant until the next call overwrites them.
     */
    private static String dictDate;
    private static String dod;
    private static String hms;
    private static String mdy;
    private Activity mActivity;
    /**
     * Held only for callers through its getter and setter; no method here reads it.
     */
    public long TotalDurationOfFile;
    public static long pausePostion;


    /**
     * Caches the application and its database handler, which createDictationHeaderXml and
     * initializeDictationData rely on.
     */
    public Utils(Activity activity) {
        this.mActivity = activity;
        mApplication = (SmartDMApplication) mActivity.getApplication();
        mDBHandler = mApplication.getDBHandler();
    }

    /**
     * Leaves mApplication and mDBHandler null, so only the static helpers, the duration and file
     * helpers, initializeDictationData and updateAppointmentStatus work on an instance built this
     * way.
     */
    public Utils() {
    }

    /**
     * Splits milliseconds into hours, minutes and seconds by successive division and remainder.
     * For example, 3725000 ms gives hour 1, then 125000 ms left gives minute 2, then 5000 ms gives
     * second 5, so "1:02:05". Hours are never padded, and zero minutes print as "00:".
     */
    public String getDurationInTimerFormat(long millis) {
        int hour = (int) (millis / (60 * 60 * 1000));
        millis = millis % (60 * 60 * 1000);
        int min = (int) (millis / (60 * 1000));
        millis = millis % (60 * 1000);
        int sec = (int) (millis / 1000);
        String displayTime = hour + ":";
        if (0 < min && min < 10) {
            displayTime += "0" + min + ":";
        } else if (min >= 10) {
            displayTime += min + ":";
        } else {
            displayTime += "00:";
        }
        if (sec < 10) {
            displayTime += "0" + sec;
        } else {
            displayTime += "" + sec;
        }
        return displayTime;
    }


    /**
     * Joins the dictations directory and the static name, so the result changes whenever any
     * instance calls setFilename.
     */
    public String getFilename() {
        return SmartDMApplication.DICTATIONS_PATH + audioFileName;
    }

    public void setFilename(String filename) {
        audioFileName = filename;
    }

    /**
     * Fills the static date fields as a side effect and embeds only the mdy and hms values in the
     * returned name; the other bracketed slots stay empty. Needs mApplication, so the instance
     * must come from the Activity constructor or have initializeDictationData set it first.
     */
    public String generateInitialAudioFileName() {
        Calendar calendar = Calendar.getInstance();
        dictDate = mApplication.getDeviceDateInSqliteFormat(calendar);
        dod = mApplication.getDeviceDate(calendar);
        hms = mApplication.generateHMS(calendar);
        mdy = mApplication.generateMDY(calendar);

        return "-[]-[]-[]-[]-[" + mdy + "]-[" + hms + "]-[].amr";
    }

    /**
     * Formats the current moment in the device time zone as "MM/dd/yyyy HH:mm:ss".
     */
    public static String getTimeInLocalTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    public boolean fileExists(String filePath) {
        File checkFile = new File(filePath);
        if (checkFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when the file is missing; otherwise asks a freshly prepared MediaPlayer for the
     * length in milliseconds. Preparation errors are printed, not thrown, and the player is
     * released before the method returns.
     */
    public long getFileDuration(String filePath) {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        File file = new File(filePath);
        long duration = 0;
        if (file.exists()) {
            try {
                mp.reset();
                mp.setDataSource(filePath);
                mp.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            duration = mp.getDuration();
        }
        mp.release();
        return duration;
    }

    /**
     * @return the pausePostion
     */
    public static long getPausePostion() {
        return pausePostion;
    }

    /**
     * @param pausePostion the pausePostion to set
     */
    public void setPausePostion(long pausePostion) {
        Utils.pausePostion = pausePostion;
    }

    /**
     * @return the currentPlayPostion
     */
    public long getCurrentPlayPostion() {
        return currentPlayPostion;
    }

    /**
     * @param currentPlayPostion the currentPlayPostion to set
     */
    public void setCurrentPlayPostion(long currentPlayPostion) {
        this.currentPlayPostion = currentPlayPostion;
    }

    public long getTotalDurationOfFile() {
        return TotalDurationOfFile;
    }

    public void setTotalDurationOfFile(long totalDurationOfFile) {
        TotalDurationOfFile = totalDurationOfFile;
    }


    /**
     * Resets the application and handler from the given activity, so this works on an instance
     * built with either constructor. A new record starts as NEW, active, and not from a schedule;
     * a non-null appointment card switches fromSchedule to 1 and copies the patient fields across.
     */
    public DictationCard initializeDictationData(final Activity mActivity, final AppointmentsCard card) {
        mApplication = (SmartDMApplication) mActivity.getApplication();
        mDBHandler = mApplication.getDBHandler();
        DictationCard dictCard;
        // Must come before the date fields are copied, because the name generator is what fills
        // them.
        audioFileName = generateInitialAudioFileName();

        dictCard = new DictationCard();
        dictCard.setAudioFileName(audioFileName);
        dictCard.setDictationDate(dictDate);
        dictCard.setDod(dod);
        dictCard.setStatus(DictationStatus.NEW.getValue());
        dictCard.setActive(1);
        dictCard.setFromSchedule(0);
        dictCard.setMdy(mdy);
        dictCard.setHms(hms);

        if (card != null) {
            dictCard.setFromSchedule(1);
            dictCard.setPatientName(card.getPatientLastName());
            dictCard.setGender(card.getPatientGender());
            dictCard.setVisitNo(card.getPatientVisitNo());
            dictCard.setMrn(card.getPatientMrnNo());
            dictCard.setDob(card.getPatientDob());
            dictCard.setAccountNo(card.getPatientAccountNo());
            dictCard.setDos(card.getPatientAdmitDateTime());
            dictCard.setLocation(card.getPatientLocation());
            dictCard.setScheduleId(card.getPatientUniqueId());
        }
        // The record is inserted before the application's stored appointment card is cleared, so a
        // failed insert still leaves the card cleared only if the insert returns normally.
        mDBHandler.insertDictations(mApplication.getSqliteDb(), dictCard);
        mApplication.setAppointmentCard(null);
        return dictCard;
    }

    /**
     * Overwrites the current audio file in place, keeping bytes before the start offset and, when
     * the stop offset falls inside the file, the whole frames after it. The start offset must not
     * exceed the file length, because the copy loops index the original array up to it.
     */
    public void editAudioFile() {

        try {
            // Asks for garbage collection before allocating a buffer as large as the whole file.
            System.gc();
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file = new File(getFilename());
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream buf = new FileInputStream(file);
            buf.read(bytes);
            buf.close();

            getFileDuration(getFilename());

            // Convert millisecond positions to byte offsets in the AMR file (32-byte frames of 20 ms after a 6-byte header)
            long actualStartPostion = ((this.getDeleteStartPostion() / 20) * 32) + 6;
            long actualEndPostion = ((this.getDeleteStopPostion() / 20) * 32) + 6;

            // Worked example: start 1000 ms gives (1000/20)*32+6 = 1606, stop 3000 ms gives
            // 150*32+6 = 4806. For a 10000-byte file the tail is 5194 bytes, trimmed to 5184, a
            // multiple of 32, so the new file holds 1606+5184 = 6790 bytes.
            if (actualEndPostion < bytes.length) {
                int total_dur2 = (int) (bytes.length - actualEndPostion);
                // Drops a trailing partial frame so the kept tail is made only of whole 32-byte
                // frames.
                total_dur2 = total_dur2 - (total_dur2 % 32);
                byte[] total_bytes2 = new byte[(int) (actualStartPostion + total_dur2)];
                int j = 0;
                for (int i = 0; i < actualStartPostion; i++) {
                    total_bytes2[j] = bytes[i];
                    j++;
                }
                for (int i = (int) actualEndPostion; i < actualEndPostion + total_dur2; i++) {
                    total_bytes2[j] = bytes[i];
                    j++;
                }


                FileOutputStream filterOs = new FileOutputStream(file);
                filterOs.write(total_bytes2);
                filterOs.close();

            } else {
                byte[] total_bytes = new byte[(int) (actualStartPostion)];
                int k = 0;
                for (int i = 0; i < actualStartPostion; i++) {
                    total_bytes[k] = bytes[i];
                    k++;
                }
                FileOutputStream filterOs = new FileOutputStream(file);
                filterOs.write(total_bytes);
                filterOs.close();
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a flat WAVEHEADER XML string from the dictation record and the saved user settings,
     * writes it beside the audio under XML_PATH with the same base name and an .xml extension, and
     * stores the same string in the database keyed by dictation date. Needs mDBHandler and
     * mApplication set.
     */
    public void createDictationHeaderXml(Context context, DictationCard dictCard, int resend) {
        String filename = dictCard.getAudioFileName();
        String duration = dictCard.getDuration();
        long fileSize = new File(SmartDMApplication.DICTATIONS_PATH + filename).length();
        // Pads the sequence number to eleven digits; for example, 42 becomes "00000000042". It
        // serves as both VSWAVEID and the first part of TRACKINGNUMBER.
        String sequenceNo = String.format("%011d", dictCard.getSequenceNo());
        String dictDate = dictCard.getDictationDate();

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // If the stored date fails to parse, the calendar keeps the current time, so the
            // date-derived fields describe now instead of the recording time.
            Date dateObj = curFormater.parse(dictDate);
            calendar.setTime(dateObj);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Keeps the year digits after the first two, so a four-digit year yields two digits for
        // the YYMMDD part.
        String year = Integer.toString(calendar.get(Calendar.YEAR)).substring(2);
        String month = String.format("%02d", (calendar.get(Calendar.MONTH) + 1));
        String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        String mdy = dictCard.getMdy();
        String hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        String second = String.format("%02d", calendar.get(Calendar.SECOND));

        String FORMAT_YYMMDD = year + month + day;
        // Built from the stored mdy plus the hour and second of the dictation date.
        String FORMAT_LOCALWAVEID = mdy + hour + second;

        SharedPreferences settings = context.getSharedPreferences("PREFERENCE_SETTINGS", 0);
        String HOSPITALID = settings.getString("USER_HOSPITALID", "");
        String USER_DOCTORID = settings.getString("USER_DOCTORID", "");
        String CLINICID = settings.getString("USER_CLINICID", "");
        String PROCESSINGLEV = settings.getString("USER_PROCESSINGLEVEL", "");

        String TEMPLATEID = (dictCard.getTemplate() == 0) ? "" : dictCard.getTemplate() + "";
        // The turnaround value is multiplied by 60, so "5" becomes "300"; a value that is not a
        // whole number throws NumberFormatException out of this method.
        int _tempTurnAround = Integer.parseInt(dictCard.getTat()) * 60;
        String TURNAROUND = _tempTurnAround + "";
        String RECORDEDLT = getTimeInLocal(dictDate);
        String RECORDEDGMT = getTimeInGMT(dictDate);
        String WAVEFILESIZE = fileSize + "";
        // Converts the stored "hh:mm:ss" duration to whole seconds; a duration that fails to parse
        // gives 0.
        String PLAYTIME = getDurationInSeconds(duration) + "";
        String TRACKINGNUMBER = sequenceNo + "-" + FORMAT_YYMMDD + "-" + dictCard.getHms();
        String VSWAVEID = sequenceNo;
        String CODEC = "32";
        String RESEND = resend + "";
        // Typed and downloaded text is escaped for XML; a missing value still reads "null".
        String MEDICALRECORDNUMBER = TextUtils.htmlEncode(String.valueOf(dictCard.getMrn()));
        String VISITNUMBER = TextUtils.htmlEncode(String.valueOf(dictCard.getVisitNo()));
        String PATIENTNAME = TextUtils.htmlEncode(String.valueOf(dictCard.getPatientName()));
        String ACCOUNTNUMBER = TextUtils.htmlEncode(String.valueOf(dictCard.getAccountNo()));
        String HOMELOCATION = TextUtils.htmlEncode(String.valueOf(dictCard.getLocation()));
        String EXAMDATE = TextUtils.htmlEncode(String.valueOf(dictCard.getDos()));
        String SEX = TextUtils.htmlEncode(String.valueOf(dictCard.getGender()));
        String DATEOFBIRTH = TextUtils.htmlEncode(String.valueOf(dictCard.getDob()));

        StringBuilder OUTPUTXML = new StringBuilder();

        OUTPUTXML.append("<WAVEHEADER>");

        OUTPUTXML.append("<HOSPITALID>" + HOSPITALID + "</HOSPITALID>");
        OUTPUTXML.append("<VSDOCTORID>" + USER_DOCTORID + "</VSDOCTORID>");
        OUTPUTXML.append("<CLINICID>" + CLINICID + "</CLINICID>");

        OUTPUTXML.append("<TEMPLATEID>" + TEMPLATEID + "</TEMPLATEID>");
        OUTPUTXML.append("<TURNAROUND>" + TURNAROUND + "</TURNAROUND>");

        OUTPUTXML.append("<FILENAME>" + TextUtils.htmlEncode(filename) + "</FILENAME>");
        OUTPUTXML.append("<LOCALWAVEID>" + FORMAT_LOCALWAVEID + "</LOCALWAVEID>");
        OUTPUTXML.append("<DUI>1</DUI>");
        OUTPUTXML.append("<RECORDEDLT>" + RECORDEDLT + "</RECORDEDLT>");
        OUTPUTXML.append("<RECORDEDGMT>" + RECORDEDGMT + "</RECORDEDGMT>");

        OUTPUTXML.append("<WAVEFILESIZE>" + WAVEFILESIZE + "</WAVEFILESIZE>");
        OUTPUTXML.append("<PLAYTIME>" + PLAYTIME + "</PLAYTIME>");

        OUTPUTXML.append("<TRACKINGNUMBER>" + TRACKINGNUMBER + "</TRACKINGNUMBER>");
        OUTPUTXML.append("<VSWAVEID>" + VSWAVEID + "</VSWAVEID>");

        OUTPUTXML.append("<PROCESSINGLEV>" + PROCESSINGLEV + "</PROCESSINGLEV>");

        OUTPUTXML.append("<TRANGROUPID>0</TRANGROUPID>");
        OUTPUTXML.append("<CODEC>" + CODEC + "</CODEC>");
        OUTPUTXML.append("<RESEND>" + RESEND + "</RESEND>");

        OUTPUTXML.append("<DEMOGRAPHIC>");

        OUTPUTXML.append("<MEDICALRECORDNUMBER>" + MEDICALRECORDNUMBER + "</MEDICALRECORDNUMBER>");
        OUTPUTXML.append("<VISITNUMBER>" + VISITNUMBER + "</VISITNUMBER>");
        OUTPUTXML.append("<PATIENTNAME>" + PATIENTNAME + "</PATIENTNAME>");
        OUTPUTXML.append("<ACCOUNTNUMBER>" + ACCOUNTNUMBER + "</ACCOUNTNUMBER>");
        OUTPUTXML.append("<HOMELOCATION>" + HOMELOCATION + "</HOMELOCATION>");
        OUTPUTXML.append("<EXAMDATE>" + EXAMDATE + "</EXAMDATE>");
        OUTPUTXML.append("<SEX>" + SEX + "</SEX>");
        OUTPUTXML.append("<DATEOFBIRTH>" + DATEOFBIRTH + "</DATEOFBIRTH>");

        OUTPUTXML.append("</DEMOGRAPHIC>");
        OUTPUTXML.append("</WAVEHEADER>");

        // Strips only the last extension, and only when the dot is not the first character, so a
        // name with no dot keeps its full text.
        int index = filename.lastIndexOf(".");
        if (index > 0) {
            filename = filename.substring(0, index);
        }

        String trackingNumber = sequenceNo + "1";

        File file = new File(SmartDMApplication.XML_PATH + filename + ".xml");
        try {
            FileOutputStream outputFile = new FileOutputStream(file);
            try {
                // The bytes use the platform default charset; write errors are printed and the
                // database update below still runs.
                outputFile.write(OUTPUTXML.toString().getBytes());
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        mDBHandler.updateXmlString(mApplication.getSqliteDb(), dictCard.getDictationDate(), OUTPUTXML.toString());
    }

    /**
     * Parses an "hh:mm:ss" string and adds up its fields. For example, "00:02:05" gives 0*3600 +
     * 2*60 + 5 = 125. Parse failures print a trace and return 0.
     */
    public long getDurationInSeconds(String duration) {
        long totalSeconds = 0;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat curFormater = new SimpleDateFormat("hh:mm:ss");
        try {
            Date dateObj = curFormater.parse(duration);
            calendar.setTime(dateObj);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            totalSeconds = hours * 60L * 60L + minutes * 60L + seconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return totalSeconds;
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" value in the device time zone and rewrites it as "MM/dd/yyyy
     * HH:mm:ss" in GMT. Returns null for null, empty or unparseable input, so the XML header then
     * holds the text "null".
     */
    public static String getTimeInGMT(String dateTime) {
        if (dateTime != null && !dateTime.equalsIgnoreCase("")) {
            dateTime = dateTime.trim();
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date dateObj = curFormater.parse(dateTime);
                return sdf.format(dateObj);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same conversion as getTimeInGMT but the output stays in the device time zone, so only the
     * layout changes. Null, empty or unparseable input gives null.
     */
    public static String getTimeInLocal(String dateTime) {
        if (dateTime != null && !dateTime.equalsIgnoreCase("")) {
            dateTime = dateTime.trim();
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            try {
                Date dateObj = curFormater.parse(dateTime);
                return sdf.format(dateObj);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Does nothing unless the application reports being online and a doctor ID is saved. It then
     * calls the UpdateAppointmentStatus service with the unique ID, status and token, and updates
     * the local appointment only when the reply is exactly "1".
     */
    public void updateAppointmentStatus(Context ctx, SmartDMApplication application, String sUniqueId, String status) {
        this.mDBHandler = application.getDBHandler();
        SharedPreferences pref_settings = ctx.getSharedPreferences("PREFERENCE_SETTINGS", 0);
        String USER_DOCTORID = pref_settings.getString("USER_DOCTORID", "");
        if (SmartDMApplication.isONLINE() && !USER_DOCTORID.equals("")) {
            String SERVERURL = pref_settings.getString(SmartDMApplication.SERVERURL, "");
            String TOKENSTRING = pref_settings.getString(SmartDMApplication.TOKENSTRING, "");
            String NAME_SPACE = "http://tempuri.org/";
            URI wsURI;
            try {
                wsURI = new URI(SERVERURL);
                // A LinkedHashMap keeps the parameters in insertion order: unique ID, status, then
                // token.
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("sUniqueId", sUniqueId);
                params.put("sFileStatus", status);
                params.put("sTokenString", TOKENSTRING);
                WebServiceCall myServiceCall = new WebServiceCall(ctx, wsURI, NAME_SPACE);
                String returnResponseXML = myServiceCall.getServiceResponse("UpdateAppointmentStatus", params);
                // A "Connection exception" reply, and the replies "0" and "2", all leave the local
                // database unchanged.
                if (!returnResponseXML.equalsIgnoreCase("Connection exception")) {
                    if (returnResponseXML.equals("0")) {
                    } else if (returnResponseXML.equals("1")) {
                        mDBHandler.updateAppointmentStatus(application.getSqliteDb(), sUniqueId, status);
                    } else if (returnResponseXML.equals("2")) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
