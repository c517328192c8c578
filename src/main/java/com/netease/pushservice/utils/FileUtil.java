/*
 * The push service's data files (local_ip.dat, uninstall.dat, register_domain.dat). They lie in
 * one folder of external storage, so every app's copy of the service sees the same ones. A file
 * holds either properties or a set of values, one a line.
 */
package com.netease.pushservice.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class FileUtil {
    private static final String LOGTAG = LogUtil.makeLogTag(FileUtil.class);

    private static File dataFile(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "netease/pushservice");
        dir.mkdirs();
        return new File(dir, name);
    }

    public static boolean dataFileExists(String name) {
        return dataFile(name).exists();
    }

    public static void deleteFile(String name) {
        dataFile(name).delete();
    }

    /** The file's properties, or null when it cannot be read. */
    public static Properties getAllProperties(String name) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(dataFile(name))) {
            p.load(in);
            return p;
        } catch (IOException e) {
            LogUtil.d(LOGTAG, "cannot read " + name);
            return null;
        }
    }

    /** The value of key, or null when the file or the key is missing. */
    public static String getProperty(String name, String key) {
        Properties p = getAllProperties(name);
        return p == null ? null : p.getProperty(key);
    }

    public static void writeProperty(String name, String key, String value) {
        Properties p = getAllProperties(name);
        if (p == null)
            p = new Properties();
        p.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(dataFile(name))) {
            p.store(out, null);
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "cannot write " + name, e);
        }
    }

    /** Adds value to the set kept in the file. */
    public static void writeValue(String name, String value) {
        try (FileWriter w = new FileWriter(dataFile(name), true)) {
            w.write(value + "\n");
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "cannot write " + name, e);
        }
    }

    /** The set of values kept in the file, empty when there is none. */
    public static Set<String> getValues(String name) {
        Set<String> values = new HashSet<String>();
        try (BufferedReader r = new BufferedReader(new FileReader(dataFile(name)))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.equals(""))
                    values.add(line);
            }
        } catch (IOException e) {
            LogUtil.d(LOGTAG, "cannot read " + name);
        }
        return values;
    }

    /**
     * Decodes text stored as binary: each group of 0s and 1s, groups split by spaces, is one
     * character code, so "1100001 1100010" gives "ab". An empty string gives "".
     */
    public static String binary2str(String binary) {
        StringBuilder sb = new StringBuilder();
        for (String code : binary.trim().split(" +")) {
            if (!code.equals(""))
                sb.append((char) Integer.parseInt(code, 2));
        }
        return sb.toString();
    }
}
