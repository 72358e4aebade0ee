/*
 * Builds one zip of recent log files in the app's files/LOG folder, replacing any previous zip
 * there and removing the logs it covered. execute lists the .log files, sorts them newest first by
 * modification time and passes them to archiveLogs. It then deletes them, keeping the current log
 * unless told otherwise. The new archive holds at most seven entries: the newest seven logs, or
 * fewer logs topped up with the newest entries of the previous archive. Errors are logged rather
 * than thrown, and prepare does no work.
 */
package com.pridefen.uem.encryption.log.command;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;

import com.pridefen.uem.encryption.log.ESLogger;
import com.pridefen.uem.encryption.log.ExportLogsTask;
import com.pridefen.uem.encryption.utils.CommandDeviceInfoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ArchiveLogsCommand implements LogManipulationCommand {

    /**
     * Entries are tagged with ExportLogsTask's simple name, so they appear under the export task's
     * tag.
     */
    private static ESLogger log = ESLogger.getLogger(ExportLogsTask.class.getSimpleName());

    private ContextWrapper contextWrapper;
    private String logsDirPath;
    private File logsDir;
    /**
     * Computed once per execute, so the archive from one run carries a single timestamp.
     */
    private String archiveName;
    private boolean deleteCurrentLog;
    private static final String ARCHIVE_DATE_PATTERN = "yyyy-MM-dd";
    private static final String ARCHIVE_TIME_PATTERN = "HH-mm-ss";

    public ArchiveLogsCommand(ContextWrapper contextWrapper, boolean deleteCurrentLog) {
        this.contextWrapper = contextWrapper;
        this.deleteCurrentLog = deleteCurrentLog;
    }

    @Override
    public void prepare() {

    }

    @Override
    public void execute() {
        // These fields are set only here, and archiveLogs reads them, so it must run after this
        // point.
        logsDirPath = contextWrapper.getFilesDir().getPath() + "/LOG";
        archiveName = getLogArchiveName();
        logsDir = new File(logsDirPath);
        // Creating the folder first means listFiles reads an existing directory rather than a
        // missing path.
        if(!logsDir.exists()) {
            logsDir.mkdir();
        }
        ArrayList<File> list = new ArrayList<>(Arrays.asList(logsDir.listFiles(esLogFileFilter)));
        // Sorting newest first means the seven that archiveLogs keeps are the most recent logs.
        Collections.sort(list, logFilesComparator);

        try {
            // archiveLogs trims its own copy to seven, while deleteOldLogs gets the full list, so
            // logs past the seventh are removed without being archived. If archiving throws, the
            // deletion step is skipped and the logs stay on disk.
            archiveLogs(new ArrayList<>(list));
            deleteOldLogs(list, deleteCurrentLog);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("Logs archive error: ",e);
        }

    }

    @SuppressLint("DefaultLocale")
    private String addDateToFilename(String filename, boolean withTime){
        int extensionIndex = filename.lastIndexOf(".");

        StringBuilder sb = new StringBuilder();
        sb.append(filename.substring(0, extensionIndex));
        sb.append("_" + new SimpleDateFormat(ARCHIVE_DATE_PATTERN, Locale.getDefault()).format(new Date()).toUpperCase());
        if(withTime) {
            sb.append("_" + new SimpleDateFormat(ARCHIVE_TIME_PATTERN, Locale.getDefault()).format(new Date()).toUpperCase());
        }
        sb.append(".log");
        return sb.toString();
    }

    @SuppressLint("DefaultLocale")
    private String getLogArchiveName() {
       String manufacturer = deleteSpaces(Build.MANUFACTURER.toUpperCase());
       String model = deleteSpaces("_" + Build.MODEL.toUpperCase());
       String serialNumber = "_" + CommandDeviceInfoUtils.getInfoSerialNumber().toUpperCase();
       String date = "_" + new SimpleDateFormat(ARCHIVE_DATE_PATTERN, Locale.getDefault()).format(new Date()).toUpperCase();
       String time = "_" + new SimpleDateFormat(ARCHIVE_TIME_PATTERN, Locale.getDefault()).format(new Date()).toUpperCase();
       return manufacturer + model + serialNumber + date + time + "_log.zip";
    }

    private void archiveLogs(ArrayList<File> files) throws IOException {
       // Seven is the cap on entries in an archive; files arrives sorted newest first, so the
       // oldest logs are the ones dropped.
       if (files.size() > 7) {
           //sublist - start index inclusive, end index exclusive
           files = new ArrayList<>(files.subList(0, 7));
       }

        // Every zip in the folder is listed, but only the first one listed is read; all of them
        // are deleted below.
        ArrayList<File> oldArchives = new ArrayList<>(Arrays.asList(logsDir.listFiles(esArchFileFilter)));
        // Nothing logged and nothing archived before: no archive, so the export reports that no
        // logs exist instead of handing on an empty one.
        if (files.isEmpty() && oldArchives.isEmpty()) {
            return;
        }
        ArrayList<ZipData> oldLogs = new ArrayList<>();
        if(oldArchives.size() > 0) {
            // The listed archive may be gone by now; creating an empty file lets the read below
            // proceed and find no entries.
            if(!oldArchives.get(0).exists()) {
                oldArchives.get(0).createNewFile();
            }
            FileInputStream fileInputStream = new FileInputStream(oldArchives.get(0));
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            try {
                ZipEntry entry;
                // Each entry is read fully into memory and kept with its ZipEntry, so the old
                // archive can be deleted before the new one is written.
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                    byte[] data = os.toByteArray();
                    oldLogs.add(new ZipData(entry, data));
                }
            } catch (EOFException e) {
                e.printStackTrace();
            }
            finally
            {
                zipInputStream.close();
            }
        }
        //sort from new to old
        Collections.sort(oldLogs, zipDataComparator);
        //delete the old archives
        for(File file: oldArchives) {
            // Old archives are removed before the new zip is created, so only one archive remains;
            // from here on, their entries exist only in oldLogs.
            file.delete();
        }

        // createNewFile leaves an existing file in place, and the FileOutputStream below truncates
        // it before writing.
        File zip = new File(logsDirPath + "/" + archiveName);
        zip.createNewFile();

        // Only the log with this name gets a date in its entry name, so copies of the live log
        // from different days do not collide.
        String currentLogName = ESLogger.getLogFileName(contextWrapper);
            /*
                If there are 7 logs written in app, archive will have all logs written in app.
                Otherwise the entries of the old archive are kept as well.
                Archive rotation.
             */
        if(files.size() == 7) {
            // With a full set of seven new logs there is no room for old entries, so the previous
            // archive's contents are dropped.
            FileOutputStream dest = new FileOutputStream(zip);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            try {
                    for (int i = 0; i < files.size(); i++) {
                        String logName = files.get(i).getName();
                        if (logName.equals(currentLogName)) {
                            // The time part is added only when the live log is being deleted, so a
                            // later run cannot produce the same entry name for it.
                            logName = addDateToFilename(logName, deleteCurrentLog);
                        }
                        // The buffer is sized from the file length; readFully throws EOFException
                        // if the file has become shorter since.
                        byte[] data = new byte[(int) files.get(i).length()];
                        DataInputStream is = new DataInputStream(new FileInputStream(files.get(i)));
                        try {
                            is.readFully(data);
                            out.putNextEntry(new ZipEntry(logName));
                            out.write(data);
                            out.closeEntry();
                        } finally {
                            is.close();
                        }
                    }
                }
            finally {
                out.close();
            }
        } else {
            // With fewer than seven new logs, they are written first and old entries fill the
            // remaining slots.
            FileOutputStream dest = new FileOutputStream(zip);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try {
                for (int i = 0; i < files.size(); i++) {
                    String logName = files.get(i).getName();
                    if (logName.equals(currentLogName)) {
                        logName = addDateToFilename(logName, deleteCurrentLog);
                    }
                    byte[] data = new byte[(int) files.get(i).length()];
                    DataInputStream is = new DataInputStream(new FileInputStream(files.get(i)));
                    try {
                        is.readFully(data);
                        out.putNextEntry(new ZipEntry(logName));
                        out.write(data);
                        out.closeEntry();
                    } finally {
                        is.close();
                    }
                }
                // For example, 3 new logs leave 4 slots, so with 6 old entries only the 4 newest
                // are copied.
                int availableOldLogs = 7 - files.size();
                ArrayList<ZipData> oldFiles;
                if(oldLogs.size() > availableOldLogs) {
                    oldFiles = new ArrayList<>(oldLogs.subList(0, availableOldLogs));
                } else {
                    oldFiles = oldLogs;
                }

                for(int i=0; i < oldFiles.size(); i++) {
                    try {
                        //skip the old copy of the current log
                        if (!oldFiles.get(i).getEntry().getName().equals(addDateToFilename(currentLogName, false))) {
                            // The live log's old entry is matched by its date-only name, so a copy
                            // from today gives way to the fresh one. Copies from other days, or
                            // names with a time suffix, are kept.
                            out.putNextEntry(oldFiles.get(i).getEntry());
                            out.write(oldFiles.get(i).getData());
                            out.closeEntry();
                        }
                    }catch(ZipException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                out.close();

            }
        }
    }

    /**
     * Removes every file passed in except the live log, which is removed only when
     * deleteCurrentLog is true.
     */
    private void deleteOldLogs(ArrayList<File> files, boolean deleteCurrentLog) {
        String currentLogName = ESLogger.getLogFileName(contextWrapper);
        for(File file: files) {
            if(!file.getName().equals(currentLogName)) {
                file.delete();
            }
            else if (deleteCurrentLog){
                file.delete();
            }

        }
    }

    private String deleteSpaces(String from) {
        // Splitting on single spaces yields empty parts for runs of spaces; those are dropped, so
        // "A  B" becomes "AB".
        String[] parts = from.split(" ");

        StringBuilder nameBuilder = new StringBuilder();

        for(String part: parts) {
            if (!TextUtils.isEmpty(part)) {
                nameBuilder.append(part);
            }
        }
        return nameBuilder.toString();
    }

    private FileFilter esLogFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            // Uses the same last-dot rule as the archive filter: "app.log" matches, "app.log.zip"
            // does not.
            String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
            return extension.equals("log");
        }
    };

    private FileFilter esArchFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
            return extension.equals("zip");

        }


    };


    // newest first
    private final Comparator<File> logFilesComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // Compares the values instead of subtracting them, since the long difference of two
            // timestamps could overflow an int result.
            return lhs.lastModified() == rhs.lastModified() ? 0 :
                    lhs.lastModified() > rhs.lastModified() ? -1 : 1;
        }
    };

    /**
     * Pairs an entry read from the old archive with its full uncompressed bytes, so it can be
     * written again after the archive file is deleted.
     */
    private class ZipData {
        private ZipEntry entry;
        private byte[] data;

        public ZipData(ZipEntry entry, byte[] data) {
            this.entry = entry;
            this.data = data;
        }

        public ZipEntry getEntry() {
            return entry;
        }

        public byte[] getData() {
            return data;
        }
    }

    // newest first
    private final Comparator<ZipData> zipDataComparator = new Comparator<ZipData>() {
        @Override
        public int compare(ZipData lhs, ZipData rhs) {
            // Orders entries by modification time; getTime returns -1 when no time is set, so such
            // entries sort last.
            return lhs.getEntry().getTime() == rhs.getEntry().getTime() ? 0 :
                    lhs.getEntry().getTime() > rhs.getEntry().getTime() ? -1 : 1;
        }
    };
}
