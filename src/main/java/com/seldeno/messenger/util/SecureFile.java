/*
 * Stores a byte stream in a file under the app's no-backup directory, either as plain bytes or
 * encrypted with AES/GCM under a caller-supplied key. Encrypted files begin with a 16-byte IV in
 * the clear, followed by the cipher output, and decryptAndLoad reads that prefix back to set up
 * the cipher. Each save deletes the old file first. Every method reports failure by logging and
 * returning false instead of throwing.
 */
package com.seldeno.messenger.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class SecureFile
{
    private static final String LOGTAG = "HCSecureFile";
    private final File file;

    /**
     * The subdirectory is created if missing. The mkdirs result is not checked, so a failure shows
     * up later as an error on read or write.
     */
    public SecureFile(Context context, String path, String filename)
    {
        File noBackupFilesDir = new File(context.getNoBackupFilesDir(), path);
        noBackupFilesDir.mkdirs();
        file = new File(noBackupFilesDir, filename);
    }

    /**
     * Takes the IV from the file's first bytes, then streams the rest through the cipher into os.
     * Any exception is logged and yields false.
     */
    public boolean decryptAndLoad(OutputStream os, SecretKey key)
    {
        CipherInputStream cipherStream;

        FileInputStream fileInputStream = null;
        cipherStream = null;
        try{
            fileInputStream = new FileInputStream(file);
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            fileInputStream.read(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            cipherStream = new CipherInputStream(fileInputStream, cipher);
            AppInfo.copyStream(cipherStream, os);
            return true;
        }catch (Exception e) {
            LogHelper.logError(LOGTAG, "error decrypting and loading data", e);
            return false;
        } finally {
            // The cipher stream is closed first. Closing it also closes the file stream it wraps,
            // so the second close has no further effect.
            try {
                if (cipherStream != null) {
                    cipherStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                LogHelper.logError(LOGTAG, "error closing on decrypt and load", e);
            }
        }
    }

    /**
     * A missing file counts as success. Otherwise the result is whatever File.delete reports.
     */
    public boolean delete()
    {
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Draws a fresh random IV for each save and writes it before any ciphertext, so each save uses
     * its own IV.
     */
    public boolean encryptAndSave(InputStream is, SecretKey key)
    {
        CipherOutputStream cipherStream;

        FileOutputStream fileOutputStream = null;
        cipherStream = null;

        // The old file is removed before writing, so after a failed save the earlier content is
        // gone, not kept. The delete result is not checked.
        delete();
        try{
            fileOutputStream = new FileOutputStream(file);
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            // The IV goes first and unencrypted, because decryptAndLoad reads it back from the
            // first 16 bytes.
            fileOutputStream.write(iv);
            fileOutputStream.flush();
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            cipherStream = new CipherOutputStream(fileOutputStream, cipher);
            AppInfo.copyStream(is, cipherStream);
            return true;
        }catch (Exception e) {
            LogHelper.logError(LOGTAG, "error encrypting and saving data", e);
            return false;
        } finally {
            try {
                // Closing the cipher stream runs the final cipher step, which for GCM writes the
                // authentication tag, before the file is closed. Without that step the file would
                // lack its tag.
                if (cipherStream != null) {
                    cipherStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                LogHelper.logError(LOGTAG, "error closing on encrypt and save", e);
            }
        }
    }

    /**
     * Copies the file's raw bytes to os without decrypting. A missing file is logged and returns
     * false.
     */
    public boolean load(OutputStream os)
    {
        FileInputStream fileInputStream;

        fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            AppInfo.copyStream(fileInputStream, os);
            return true;
        }catch (Exception e) {
            LogHelper.logError(LOGTAG, "error loading data", e);
            return false;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                LogHelper.logError(LOGTAG, "error closing on load", e);
            }
        }
    }

    /**
     * Plain counterpart of encryptAndSave: deletes the old file, then writes the input bytes
     * unchanged with no IV prefix.
     */
    public boolean save(InputStream is)
    {
        FileOutputStream fileOutputStream;

        fileOutputStream = null;
        delete();
        try {
            fileOutputStream = new FileOutputStream(file);
            AppInfo.copyStream(is, fileOutputStream);
            return true;
        } catch (Exception e) {
            LogHelper.logError(LOGTAG, "error saving data", e);
            return false;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                LogHelper.logError(LOGTAG, "error closing on save", e);
            }
        }
    }

    public boolean exists()
    {
        return file.exists();
    }
}
